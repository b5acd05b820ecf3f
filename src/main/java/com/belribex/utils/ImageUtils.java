/*
 * Shows a bitmap, or the system agenda icon when there is none, as a fixed-size left drawable of a
 * TextView, and clears the text.
 */
package com.belribex.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * 图片显示
 */
public class ImageUtils {
	/**
	 * 把图片缩放为w×h显示在TextView左侧，没有图片时显示文件图标
	 */
	public static void showImage(TextView tv, String path, Bitmap bmp, int w, int h) {
		Drawable img;
		if (bmp != null) {
			img = new BitmapDrawable(tv.getResources(), bmp);
		} else {
			img = tv.getResources().getDrawable(android.R.drawable.ic_menu_agenda);
		}
		// setCompoundDrawables draws with the drawable's own bounds, so they must be set to w×h
		// first.
		img.setBounds(0, 0, w, h);
		tv.setCompoundDrawables(img, null, null, null);
		tv.setText("");
	}
}
