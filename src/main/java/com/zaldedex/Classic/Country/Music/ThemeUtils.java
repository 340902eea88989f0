package com.zaldedex.Classic.Country.Music;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme look-ups for the toolbar colours and the grid of the start screen.
 */
public class ThemeUtils
{
	/**
	 * The resource id that a theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Passing true follows references, so the id is that of the final resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The context wrapped in the given theme (for example the toolbar theme).
	 */
	public static Context getThemedContext(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The primary text colour of the context's theme.
	 */
	public static int getTextColor(Context themed)
	{
		// The fallback applies when the theme sets no primary text colour.
		return getColor(themed, android.R.attr.textColorPrimary, 0xdfffffff);
	}

	/**
	 * The secondary text colour of the context's theme, or the given colour when it has none.
	 */
	public static int getTintColor(Context themed, int color)
	{
		return getColor(themed, android.R.attr.textColorSecondary, color);
	}

	public static boolean isAdaptiveGrid(Context context)
	{
		return true;
	}

	/**
	 * The width, in pixels, that one column of a grid aims at: 180dp.
	 */
	public static int getGridReferenceWidth(Context context)
	{
		// Truncated to whole pixels: density 2.625 gives 472.5, so 472.
		return (int) (180 * context.getResources().getDisplayMetrics().density);
	}

	private static int getColor(Context themed, int attr, int fallback)
	{
		TypedArray a = themed.obtainStyledAttributes(new int[]{ attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			// Recycled in finally so the TypedArray is given back even when getColor throws.
			a.recycle();
		}
	}
}
