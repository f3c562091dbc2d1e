/*
 * Turns the stock horizontal SeekBar on its side: it measures and sizes the bar with width and
 * height swapped and rotates the canvas before drawing. Touch handling is replaced, so vertical
 * position maps directly to progress; each down, move or up sets the progress, places the thumb
 * again and then notifies the throttle listener.
 */
package com.zenlatec.vfsclite;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar that stands and slides vertically, 0 at the bottom. Every move the user makes is
 * reported to its OnThrottleListener with the new progress.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnThrottleListener {
		void onThrottleChange(int throttle);
	}

	private OnThrottleListener throttleListener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnThrottleChangeListener(OnThrottleListener listener) {
		throttleListener = listener;
	}

	// The horizontal bar is measured, sized and drawn with width and height swapped, then turned.
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// SeekBar takes the view's height as its track length, so after rotation the track runs
		// the full height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Turning -90 degrees puts the drawing above the origin; shifting it by -height brings it
		// back into the view.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar consumes nothing and never notifies the listener.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// setProgress clips to 0..max; the thumb is then placed again in the turned frame.
			setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
			// Calling onSizeChanged with the current size makes SeekBar lay out its thumb again at
			// the new progress.
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			if (throttleListener != null) {
				throttleListener.onThrottleChange(getProgress());
			}
			break;
		}
		// Returns true for every action, so the gesture keeps coming to this view.
		return true;
	}
}
