// Stand-in for the ProgressWheel view library (see README.md, "Stand-ins").
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ProgressWheel view library (not served in a usable form): a circle filled with
 * circleColor inside a rim ring, and over the rim a bar arc from the top, clockwise, of `progress`
 * degrees (0..360 is the full circle). The colour fields are public because the app assigns them.
 */
public class ProgressWheel extends View {
	public int rimColor = 0xAADDDDDD;
	public int barColor = 0xAA000000;
	public int circleColor = 0x00000000;

	private int rimWidth = 20;
	private int barWidth = 20;
	private volatile int progress = 0;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRimWidth(int width) {
		rimWidth = width;
	}

	public void setBarWidth(int width) {
		barWidth = width;
	}

	/** As in the library, the circle fills the inside of the rim whatever radius is set here. */
	public void setCircleRadius(int radius) {
	}

	/** Callable from any thread: the redraw is posted to the view's thread. */
	public void setProgress(int degrees) {
		progress = degrees;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float stroke = Math.max(rimWidth, barWidth);
		float radius = (Math.min(width, height) - stroke) / 2f;
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(circleColor);
		canvas.drawCircle(cx, cy, radius - rimWidth / 2f, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(rimWidth);
		paint.setColor(rimColor);
		canvas.drawCircle(cx, cy, radius, paint);

		paint.setStrokeWidth(barWidth);
		paint.setColor(barColor);
		canvas.drawArc(bounds, -90, Math.min(progress, 360), false, paint);
	}
}
