package com.zaldedex.Classic.Country.Music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through {@link #setContentView()}, titles the
 * action bar and, when the parent screen named by {@link #getParentClassNamesArray()} is
 * reachable, offers "up" to it.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen's parent, named by its getParentClassNamesArray, can be opened.
	 */
	public static class ParentChecker
	{
		/**
		 * The theme plays no part: reachable means getParentClass found a class.
		 */
		public boolean isReachable(AndromoActivity activity, String theme)
		{
			return activity.getParentClass() != null;
		}
	}

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	/**
	 * Called with the colours taken from the toolbar image; -1 means none.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
	}

	/**
	 * Called when ads may load after the screen has shown.
	 */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs right after super.onCreate, so the layout and any toolbar in it exist before the
		// action bar is read.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// Null when the theme and layout give no action bar.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * Ends the options menu set-up of a screen whose menu is already inflated.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchEnabled)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = getParentClass();
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP with SINGLE_TOP brings a running parent back to the front instead of
				// stacking a new copy of it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			// Finishes even when no parent class is found, so "up" always leaves this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first name that loads, is an Activity and is not this screen's own class. Null when none
	 * qualifies or the array is null.
	 */
	Class<?> getParentClass()
	{
		String[] names = getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					Class<?> parent = Class.forName(name);
					if (Activity.class.isAssignableFrom(parent) && parent != getClass()) {
						return parent;
					}
				} catch (ClassNotFoundException e) {
					// not in this build; try the next name
				}
			}
		}
		return null;
	}
}
