/*
 * Custom view that shows a percentage as a bar growing from the bottom. setProgress stores a
 * clamped value and requests a redraw. onDraw then paints a light grey background and the green
 * filled part over it.
 */
package com.belribex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 竖向进度条，进度0-100，从下往上填充
 */
public class VerticalProgressBar extends View {

	private int progress = 0;
	private Paint paint = new Paint();

	public VerticalProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		// Values outside 0-100 are clamped, so 150 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		paint.setColor(Color.LTGRAY);
		canvas.drawRect(0, 0, w, h, paint);
		paint.setColor(Color.rgb(0x33, 0x99, 0x33));
		// The top edge is h minus the filled height, so h = 200 with progress 30 gives 200 - 60 =
		// 140. h*progress is multiplied before the division, so integer rounding happens only
		// once.
		canvas.drawRect(0, h - h * progress / 100, w, h, paint);
	}
}
