/*
 * Builds one tooltip bubble as a vertical LinearLayout by inflating the tooltip layout into it. It
 * fills in the text, colours the content and both pointer images, and starts out invisible.
 * ToolTipRelativeLayout calls place once sizes are known. place chooses below or above the target,
 * keeps the bubble inside the parent's width, lines the pointer up under the target's centre and
 * then shows the bubble. A click removes the bubble from its parent before the listener is told,
 * so the listener always sees it already detached.
 */
package com.zenlatec.tooltips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bubble of one ToolTip, inflated from layout tooltip. A tap removes it and tells the
 * listener.
 */
public class ToolTipView extends LinearLayout implements View.OnClickListener {

	public interface OnToolTipViewClickedListener {
		void onToolTipViewClicked(ToolTipView toolTipView);
	}

	private final boolean showPointer;
	private final ImageView pointerUp, pointerDown;
	private OnToolTipViewClickedListener listener;

	ToolTipView(Context context, ToolTip toolTip) {
		super(context);
		showPointer = toolTip.showPointer;
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.tooltip, this, true);

		TextView content = (TextView) findViewById(R.id.tooltip_contenttv);
		// text takes precedence, so a resource id set with withText(int) is ignored once a title
		// and text were given.
		if (toolTip.text != null) {
			content.setText(toolTip.text);
		} else {
			content.setText(toolTip.textResId);
		}
		content.setBackgroundColor(toolTip.color);
		pointerUp = (ImageView) findViewById(R.id.tooltip_pointer_up);
		pointerDown = (ImageView) findViewById(R.id.tooltip_pointer_down);
		pointerUp.setColorFilter(toolTip.color);
		pointerDown.setColorFilter(toolTip.color);
		// Only the up pointer may show before placing; place swaps it for the down one when the
		// bubble has to go above the target.
		pointerUp.setVisibility(showPointer ? VISIBLE : GONE);
		pointerDown.setVisibility(GONE);
		findViewById(R.id.tooltip_shadow).setVisibility(toolTip.shadow ? VISIBLE : GONE);

		setOnClickListener(this);
		// Shown once place(View) has put it next to its target.
		setVisibility(INVISIBLE);
	}

	public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener) {
		this.listener = listener;
	}

	/**
	 * Puts the bubble below its target, or above it when there is no room below, with the pointer
	 * under the target's centre. False while the target or the bubble is not laid out yet.
	 */
	boolean place(View target) {
		// The parent is the layout the bubble was added to; the listener checks for a parent
		// before calling this.
		View parent = (View) getParent();
		if (target.getWidth() == 0 || getWidth() == 0) {
			return false;
		}
		int[] targetAt = new int[2], parentAt = new int[2];
		target.getLocationInWindow(targetAt);
		parent.getLocationInWindow(parentAt);
		int top = targetAt[1] - parentAt[1];
		int centreX = targetAt[0] - parentAt[0] + target.getWidth() / 2;
		// Example: target top 100 and height 40, bubble height 60, parent height 180 gives 100 +
		// 40 + 60 = 200 > 180, so the bubble goes above, at y = 100 - 60 = 40.
		boolean below = top + target.getHeight() + getHeight() <= parent.getHeight();

		if (showPointer) {
			pointerUp.setVisibility(below ? VISIBLE : GONE);
			pointerDown.setVisibility(below ? GONE : VISIBLE);
		}
		// Centres the bubble on the target, then clamps it to 0..parent width minus bubble width.
		// Example: centreX 20, bubble width 100 gives 20 - 50 = -30, so x becomes 0.
		float x = Math.max(0, Math.min(centreX - getWidth() / 2, parent.getWidth() - getWidth()));
		setX(x);
		setY(below ? top + target.getHeight() : top - getHeight());
		// Both pointers use the up pointer's width. Continuing the example, x 0 and a 20-pixel
		// pointer give pointerX = 20 - 0 - 10 = 10, which keeps the tip under the target's centre
		// even when the bubble was clamped.
		float pointerX = centreX - x - pointerUp.getWidth() / 2f;
		pointerUp.setX(pointerX);
		pointerDown.setX(pointerX);
		setVisibility(VISIBLE);
		return true;
	}

	@Override
	public void onClick(View view) {
		((ViewGroup) getParent()).removeView(this);
		// A listener is optional; without one, a click only removes the bubble.
		if (listener != null) {
			listener.onToolTipViewClicked(this);
		}
	}
}
