/*
 * Compound time picker: up and down arrows change an hour (0–23) and a minute moved by a step,
 * each shown zero-padded in its label. Minute arrows carry into the hour by triggering the hour
 * arrows' click handlers, so wrapping past 59 or below 0 also changes the hour. Setters update
 * fields and labels together, while getTime and getFullTime read the labels. Only the two-argument
 * constructor inflates and binds the views that every other method needs.
 */
package com.belribex.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belribex.taskkiller.R;

public class TimeSelector extends LinearLayout {

	ImageView imgHourUp;
	ImageView imgHourDown;
	ImageView imgMinuteUp;
	ImageView imgMinuteDown;
	TextView txtHour;
	TextView txtMinute;
	int hour;
	int minute;
	/**
	 * Minutes added or removed per minute-arrow click; 5 unless setStep changes it.
	 */
	int step;
	Context ctx;

	public TimeSelector(Context context) {
		super(context);
		hour = 0;
		step = 5;
		minute = 0;
		ctx = context;

	}

	/**
	 * Runs when the view is inflated from XML; labels keep the layout's text until a setter or
	 * arrow click updates them.
	 */
	public TimeSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		hour = 0;
		step = 5;
		minute = 0;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.time_selector, this);
		txtHour = (TextView) findViewById(R.id.txt_hour);
		txtMinute = (TextView) findViewById(R.id.txt_minute);
		imgHourUp = (ImageView) findViewById(R.id.img_hour_up);
		imgHourUp.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				hour++;
				// Wraps 23 forward to 0.
				if (hour == 24) {
					hour = 0;
				}
				// Pads to two digits, e.g. 7 shows as "07".
				if (hour < 10) {
					txtHour.setText("0" + hour);
				} else {
					txtHour.setText("" + hour);
				}
			}
		});
		imgHourDown = (ImageView) findViewById(R.id.img_hour_down);
		imgHourDown.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				hour--;
				if (hour == -1) {
					hour = 23;
				}
				if (hour < 10) {
					txtHour.setText("0" + hour);
				} else {
					txtHour.setText("" + hour);
				}
			}
		});
		imgMinuteUp = (ImageView) findViewById(R.id.img_minute_up);
		imgMinuteUp.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				minute += step;
				// Carry: at 23:55 with step 5, minute reaches 60, resets to 0, and the hour-up
				// click turns 23 into 0, giving 00:00.
				if (minute >= 60) {
					minute = 0;
					imgHourUp.performClick();
				}
				if (minute < 10) {
					txtMinute.setText("0" + minute);
				} else {
					txtMinute.setText("" + minute);
				}
			}
		});
		imgMinuteDown = (ImageView) findViewById(R.id.img_minute_down);
		imgMinuteDown.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				minute -= step;
				if (minute < 0) {
					// Borrow: at 10:00 with step 5, minute becomes -5, is set to 55, and the
					// hour-down click gives 09:55.
					minute = 60 - step;
					imgHourDown.performClick();
				}
				if (minute < 10) {
					txtMinute.setText("0" + minute);
				} else {
					txtMinute.setText("" + minute);
				}
			}
		});
	}

	/**
	 * Expects an "H:M" string; a non-numeric part makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void setTimeStr(String time) {
		String[] tmp = StrUtils.stringToArray(time, ":");
		int h = Integer.parseInt(tmp[0]);
		int m = Integer.parseInt(tmp[1]);
		setHour(h);
		setMinute(m);
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
		if (hour < 10) {
			txtHour.setText("0" + hour);
		} else {
			txtHour.setText("" + hour);
		}
	}

	public int getMinute() {
		return minute;
	}
	/**
	 * Disabled arrows switch to their _d drawables and labels turn light gray; enabled ones get
	 * the normal images and black text.
	 */
	public void setEnable(boolean enable) {
		imgHourUp.setEnabled(enable);
		imgHourDown.setEnabled(enable);
		imgMinuteUp.setEnabled(enable);
		imgMinuteDown.setEnabled(enable);
		if (imgHourUp.isEnabled()) {
			imgHourUp.setImageResource(R.drawable.time_up);
		} else {
			imgHourUp.setImageResource(R.drawable.time_up_d);
		}
		if (imgHourDown.isEnabled()) {
			imgHourDown.setImageResource(R.drawable.time_down);
		} else {
			imgHourDown.setImageResource(R.drawable.time_down_d);
		}
		if (imgMinuteUp.isEnabled()) {
			imgMinuteUp.setImageResource(R.drawable.time_up);
		} else {
			imgMinuteUp.setImageResource(R.drawable.time_up_d);
		}
		if (imgMinuteDown.isEnabled()) {
			imgMinuteDown.setImageResource(R.drawable.time_down);
		} else {
			imgMinuteDown.setImageResource(R.drawable.time_down_d);
		}
		txtHour.setEnabled(enable);
		txtMinute.setEnabled(enable);
		if (txtHour.isEnabled()) {
			txtHour.setTextColor(Color.BLACK);
		} else {
			txtHour.setTextColor(Color.LTGRAY);
		}
		if (txtMinute.isEnabled()) {
			txtMinute.setTextColor(Color.BLACK);
		} else {
			txtMinute.setTextColor(Color.LTGRAY);
		}
	}
	public void setMinute(int minute) {
		this.minute = minute;
		if (minute < 10) {
			txtMinute.setText("0" + minute);
		} else {
			txtMinute.setText("" + minute);
		}
	}
	/**
	 * Reads the labels, not the fields, e.g. "09:55"; getFullTime adds ":00" seconds.
	 */
	public String getTime() {
		return txtHour.getText() + ":" + txtMinute.getText();
	}
	public String getFullTime(){
		return txtHour.getText()+":"+txtMinute.getText()+":00";
	}
	public void setStep(int step) {
		this.step = step;
	}
}
