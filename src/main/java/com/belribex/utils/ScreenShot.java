/*
 * Draws the activity's whole window into a bitmap and saves it to the given file as PNG; any
 * failure is only printed.
 */
package com.belribex.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 截屏
 */
public class ScreenShot {
	/**
	 * 把当前界面保存为PNG文件
	 */
	public static void shoot(Activity a, File out) {
		try {
			View view = a.getWindow().getDecorView();
			// A view that is not yet laid out has width or height 0, which createBitmap rejects,
			// hence the minimum of 1 pixel.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1),
					Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			FileOutputStream fos = new FileOutputStream(out);
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
