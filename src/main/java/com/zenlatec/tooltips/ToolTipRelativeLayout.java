/*
 * Adds tooltip bubbles as wrap-content children and moves each one next to its target once layout
 * has given sizes. showToolTipForView adds the ToolTipView at once, then registers a global-layout
 * listener that calls place on every layout pass. The listener removes itself when place succeeds,
 * or when the bubble has already been taken off the layout.
 */
package com.zenlatec.tooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

/**
 * Layout over the whole screen that holds the ToolTipViews.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

	public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds a ToolTipView for the tip, placed next to the view once the layout is measured.
	 */
	public ToolTipView showToolTipForView(ToolTip toolTip, final View view) {
		final ToolTipView toolTipView = new ToolTipView(getContext(), toolTip);
		addView(toolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// place returns false while either view still has width 0, so the listener stays
				// for the next pass. A bubble with no parent was dismissed before it was placed,
				// and it drops the listener so the listener isn't kept forever.
				if (toolTipView.getParent() == null || toolTipView.place(view)) {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			}
		});
		return toolTipView;
	}
}
