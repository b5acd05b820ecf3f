/*
 * Decodes image files in two passes: getOptions reads only the image size, and getBitmapByPath
 * reuses those options to decode a downsampled bitmap.
 */
package com.belribex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 图片解码
 */
public class BitmapUtil {
	/**
	 * 只读取图片尺寸的解码参数
	 */
	public static BitmapFactory.Options getOptions(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return opts;
	}

	/**
	 * 按w×h缩小解码图片，文件不存在时抛出FileNotFoundException
	 */
	public static Bitmap getBitmapByPath(String path, BitmapFactory.Options opts, int w, int h)
			throws FileNotFoundException {
		FileInputStream in = new FileInputStream(new File(path));
		if (opts != null) {
			// The smaller ratio keeps both sides at or above the target: 4000×3000 at 800×600
			// gives min(5, 5) = 5, while an image smaller than the target gives 0, clamped to 1
			// below.
			int sample = Math.min(opts.outWidth / w, opts.outHeight / h);
			opts.inSampleSize = sample < 1 ? 1 : sample;
			// Without clearing this flag the decode would again read only the bounds and return no
			// bitmap.
			opts.inJustDecodeBounds = false;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
		try {
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
