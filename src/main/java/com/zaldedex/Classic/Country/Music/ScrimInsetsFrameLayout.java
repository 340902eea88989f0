/*
 * Draws a drawable, the scrim, over the strips of this FrameLayout that the system window insets
 * cover. The drawable comes from the insetForeground styled attribute. fitSystemWindows stores the
 * insets, turns drawing on only when a scrim exists and schedules a redraw. draw then paints the
 * top, bottom, left and right strips above the children. Attaching and detaching register and
 * clear the drawable's callback to this view.
 */
package com.zaldedex.Classic.Country.Music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrim;
	private Rect insets;

	private Rect scrimBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
		initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
		initFromAttributes(context, attrs, style);
    }

	private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a =
				context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null){
			return;
		}
		// insetForeground is the scrim drawable; the scrim stays null when it is unset.
		scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();
		// Drawing stays off until fitSystemWindows supplies insets, so draw is skipped before
		// then.
		setWillNotDraw(true);
	}

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips pinned to the visible area when the
            // content is scrolled; restoreToCount undoes the shift.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Super is not called, so no padding is applied from the insets; returning true marks them
        // as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(scrim != null){
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }
    
	public interface OnInsetsCallback {
    }
    
    private OnInsetsCallback insetsCallback;

	public void setOnInsetsCallback(OnInsetsCallback callback){
		this.insetsCallback = callback;
    }
}
