/*
 * Extends GridLayoutManager so that, when the theme asks for an adaptive grid, the column count is
 * chosen from the RecyclerView's measured width. The view is held weakly from onAttachedToWindow
 * until onDetachedFromWindow, and attaching computes the span count. If the view has no width yet,
 * a one-shot global layout listener recomputes the count after layout. In every other case the
 * last span count set is kept.
 */
package com.zaldedex.Classic.Country.Music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Mirrors the last value passed to setSpanCount and is returned whenever no adaptive count can
	 * be computed.
	 */
	protected int spanCount;
	/**
	 * The constructor's count; the adaptive search starts from it, and it divides the reference
	 * width into the target column width.
	 */
	private final int baseSpanCount;
	/**
	 * Weak so the manager does not keep a view alive; while it is empty, computeSpanCount returns
	 * its argument unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		public ColumnLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}
		@SuppressWarnings("deprecation")
		@Override
		@SuppressLint("NewApi")
		public final void onGlobalLayout()
		{
			// The listener removes itself first so it fires only once; the removal method was
			// renamed at JELLY_BEAN.
			final View trackingView = recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				trackingView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				trackingView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
	}

	public ColumnGridLayoutManager(final Context context, final int spanCount)
	{
		super(context, spanCount);
		this.baseSpanCount = spanCount;
	}

	/**
	 * Returns the given count when no view is attached or the grid is not adaptive; with zero
	 * width it defers to the layout listener.
	 */
	protected final int computeSpanCount(final int spanCount)
	{
		final RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) return spanCount;
		if (recyclerView.getWidth() == 0)
		{
			// width not known yet; recompute once laid out
			final ColumnLayoutListener columnLayoutListener = new ColumnLayoutListener(recyclerView);
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(columnLayoutListener);
			return spanCount;
		}
		final Context context = recyclerView.getContext();
		if (ThemeUtils.isAdaptiveGrid(context))
		{
			// pick the span count whose column width is closest to the reference column width
			final int width = recyclerView.getWidth(), columnWidth = 
				ThemeUtils.getGridReferenceWidth(context) / baseSpanCount;
			int bestSpanCount = baseSpanCount;
			// Both start at MAX_VALUE, so the first candidate always becomes the best.
			int last = Integer.MAX_VALUE, best = Integer.MAX_VALUE;
			// Tries counts baseSpanCount..baseSpanCount+8 and stops once the error starts to grow. For
			// example, with width 1000, target 400 and baseSpanCount 2: 2 gives 100, 3 gives 67, 4
			// gives 150, so 3 is chosen.
			for (int extra = 0; extra < 9; ++extra)
			{
				final int candidate = baseSpanCount + extra,
					current = Math.abs(width / candidate - columnWidth);
				if (current < best)
				{
					bestSpanCount = candidate;
					best = current;
				} else
					if (current > last)
						break;
				last = current;
			}
			return bestSpanCount;
		}
		recyclerView.getWidth();
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<RecyclerView>(view);
		// Runs after recyclerRef is set, so computeSpanCount can measure this view.
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);
		// Clearing the reference makes later computeSpanCount calls fall back to the given count.
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Keeps a copy of the count so computeSpanCount keeps the last value set when not adaptive.
	 */
	@Override
	public void setSpanCount(final int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
