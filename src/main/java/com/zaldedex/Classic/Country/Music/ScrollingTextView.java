/*
 * TextView that always reports itself focused and ignores focus losses, so behaviour TextView ties
 * to focus, such as marquee scrolling, keeps running.
 */
package com.zaldedex.Classic.Country.Music;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return true - text view will be always focused.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}

	/**
	 * Disables focus lost.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only gains reach super, so TextView never handles a loss of focus here.
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	/**
	 * Disables focus lost.
	 */
	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Likewise, only window focus gains reach super.
		if (focused) {
			super.onWindowFocusChanged(focused);
		}
	}
	
}
