/*
 * Lets a dialog button handler either dismiss the dialog or keep it on screen by showing it again
 * on the main looper. The dialog passed in must be a Dialog.
 */
package com.belribex.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * 对话框按钮点击后是否关闭对话框
 */
public class DialogHelper {
	/**
	 * @param close false时保持对话框打开（如输入校验不通过）
	 */
	public static void close(final DialogInterface dialog, boolean close) {
		if (close) {
			dialog.dismiss();
			return;
		}
		// 按钮点击后对话框会被关闭，随后再显示出来
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				((Dialog) dialog).show();
			}
		});
	}
}
