/*
 * Holds the settings for one tooltip bubble: text given as a resource id or as a title-and-text
 * string, colour, shadow, pointer and target view. Each setter returns the same object so calls
 * can be chained, and ToolTipView reads the package-private fields when it builds the bubble.
 */
package com.zenlatec.tooltips;

import android.view.View;

/**
 * One tip, built by chained calls and shown by ToolTipRelativeLayout.showToolTipForView.
 */
public class ToolTip {

	final boolean showPointer;
	int textResId;
	/**
	 * When this is non-null, ToolTipView shows it instead of textResId, whichever withText was
	 * called last.
	 */
	CharSequence text;
	/**
	 * Stays 0, an int colour with zero alpha, until withColor is called; it tints both the content
	 * background and the pointers.
	 */
	int color;
	boolean shadow = true;
	private View targetView;

	public ToolTip() {
		this(true);
	}

	/**
	 * showPointer tells whether the bubble shows its pointer toward the target.
	 */
	public ToolTip(boolean showPointer) {
		this.showPointer = showPointer;
	}

	public ToolTip withText(int resId) {
		textResId = resId;
		return this;
	}

	// The title stands on its own line above the text.
	public ToolTip withText(String title, String text) {
		this.text = title + "\n" + text;
		return this;
	}

	public ToolTip withColor(int color) {
		this.color = color;
		return this;
	}

	public ToolTip withShadow(boolean shadow) {
		this.shadow = shadow;
		return this;
	}

	public ToolTip forTargetView(View view) {
		targetView = view;
		return this;
	}

	public View getTargetView() {
		return targetView;
	}
}
