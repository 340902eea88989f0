package com.zaldedex.Classic.Country.Music;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad, and the ad
 * layout stays empty.
 */
public class AdManager
{
	/**
	 * Does nothing and loads no ad into adLayout.
	 */
	public static void loadBanner(Context context, LinearLayout adLayout)
	{
	}

	/**
	 * Does nothing, so it may be called at any time.
	 */
	public static void refresh()
	{
	}
}
