/*
 * Draws one month as a row of weekday titles over six rows of seven square cells, starting on the
 * Monday on or before the 1st. State is two Calendars: selected, the chosen day drawn in a filled
 * circle, and month, the 1st of the shown month, whose days are black while the rest are light
 * gray. A tap on a day cell selects it, moves the display to its month and notifies the listener;
 * clickLeftMonth and clickRightMonth page months without changing the selection.
 */
package com.belribex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 月历：一屏显示一个月(周一开头的6行7列)，点击某天选中该天并通知监听器
 */
public class CalendarView extends View {

	public interface OnItemClickListener {
		void OnItemClick(Date date);
	}

	private static final String[] WEEK_TITLES = { "一", "二", "三", "四", "五", "六", "日" };

	private Calendar selected = Calendar.getInstance(); // 选中的日期
	private Calendar month = Calendar.getInstance(); // 显示的月份(该月1日)
	/**
	 * Fraction of the screen width used for both the view's width and height.
	 */
	private double widthFactor = 1;
	private OnItemClickListener onItemClickListener;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CalendarView(Context context) {
		super(context);
		showMonthOf(selected);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		showMonthOf(selected);
	}

	public void setWidthFactor(double widthFactor) {
		this.widthFactor = widthFactor;
		requestLayout();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	public void setDate(Date date) {
		selected.setTime(date);
		showMonthOf(selected);
		invalidate();
	}

	/** 选中的日期 yyyy-MM-dd */
	public String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(selected.getTime());
	}

	/** 显示的年月 yyyy-MM */
	public String getYearAndmonth() {
		return new SimpleDateFormat("yyyy-MM").format(month.getTime());
	}

	public void clickLeftMonth() {
		month.add(Calendar.MONTH, -1);
		invalidate();
	}

	public void clickRightMonth() {
		month.add(Calendar.MONTH, 1);
		invalidate();
	}

	private void showMonthOf(Calendar cal) {
		month.setTime(cal.getTime());
		month.set(Calendar.DAY_OF_MONTH, 1);
	}

	/** 第一格(周一)的日期 */
	private Calendar firstCell() {
		Calendar c = (Calendar) month.clone();
		// DAY_OF_WEEK runs Sunday 1 to Saturday 7, so (+5) % 7 maps Monday to 0 and Sunday to 6;
		// if the 1st is a Wednesday (4), (4 + 5) % 7 = 2 and the grid starts two days earlier.
		int dow = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7; // 周一为0
		c.add(Calendar.DAY_OF_MONTH, -dow);
		return c;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (getResources().getDisplayMetrics().widthPixels * widthFactor);
		// 标题一行加6行日期，每格为正方形
		setMeasuredDimension(width, width);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = getWidth() / 7f;
		paint.setTextSize(cell / 3);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < 7; i++) {
			paint.setColor(Color.GRAY);
			canvas.drawText(WEEK_TITLES[i], cell * i + cell / 2, cell * 0.6f, paint);
		}
		Calendar c = firstCell();
		for (int row = 1; row <= 6; row++) {
			for (int col = 0; col < 7; col++) {
				float x = cell * col + cell / 2;
				float y = cell * row + cell / 2;
				// The selection is tested first, so a selected day outside the shown month still
				// gets its circle.
				if (sameDay(c, selected)) {
					paint.setColor(Color.rgb(0x33, 0x99, 0xcc));
					canvas.drawCircle(x, y, cell * 0.4f, paint);
					paint.setColor(Color.WHITE);
				} else if (c.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
					paint.setColor(Color.BLACK);
				} else {
					paint.setColor(Color.LTGRAY);
				}
				canvas.drawText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), x,
						y + cell / 8, paint);
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}

	private boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float cell = getWidth() / 7f;
			// Example: width 700 gives 100 px cells, and a tap at (250, 320) is column 2, row 3,
			// so the day is 16 days after the first cell; row 0 is the title row and is ignored.
			int col = (int) (event.getX() / cell);
			int row = (int) (event.getY() / cell);
			if (row >= 1 && row <= 6 && col >= 0 && col < 7) {
				Calendar c = firstCell();
				c.add(Calendar.DAY_OF_MONTH, (row - 1) * 7 + col);
				selected = c;
				// Recomputing month means tapping a gray day of a neighbouring month switches the
				// display to that month.
				showMonthOf(selected);
				invalidate();
				if (onItemClickListener != null) {
					onItemClickListener.OnItemClick(selected.getTime());
				}
			}
		}
		return true;
	}
}
