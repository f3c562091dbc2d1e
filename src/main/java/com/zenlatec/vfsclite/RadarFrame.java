/*
 * Draws a green circle outline, 3 pixels wide, and tests whether a touch point falls inside it.
 * Centre and radius start at 0 and are set from outside; the setters don't invalidate, so a
 * changed circle shows on the next draw.
 */
package com.zenlatec.vfsclite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The circular frame around the four indicator bars. MainActivity sets its centre and radius from
 * the yoke image; a touch inside the circle is on target.
 */
public class RadarFrame extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int centerX, centerY, radius;

	public RadarFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(Color.GREEN);
	}

	public void setCenter(int x, int y) {
		centerX = x;
		centerY = y;
	}

	public void setRadius(int r) {
		radius = r;
	}

	public boolean isOnTarget(float x, float y) {
		float dx = x - centerX, dy = y - centerY;
		// Squared distances avoid a square root, and the float cast keeps radius times radius out
		// of int arithmetic. Example: centre (100,100), radius 50, point (130,140) gives 900 +
		// 1600 = 2500 <= 2500, so a point on the edge counts.
		return dx * dx + dy * dy <= (float) radius * radius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(centerX, centerY, radius, paint);
	}
}
