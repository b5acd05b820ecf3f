package com.belribex.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类：应用文件都放在存储卡的idodo目录下
 */
public class FileUtils {

	/**
	 * Asking for a path creates the missing folder and its parents, so callers can write into the
	 * returned path straight away.
	 */
	private static String getDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "idodo" + File.separator + name);
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath();
	}

	// 临时目录
	public static String getTempDir() {
		return getDir("temp");
	}

	// 录音目录
	public static String getRecordDir() {
		return getDir("record");
	}

	// 图片目录
	public static String getPicDir() {
		return getDir("pic");
	}

	// 邮件缓存目录
	public static String getMailBufferDir() {
		return getDir("mail");
	}

	// 待办附件目录
	public static String getTaskDirFromDataDir(String taskId) {
		return getDir("data" + File.separator + taskId);
	}

	/**
	 * listFiles gives null when the folder cannot be listed, which deleteFiles accepts.
	 */
	public static File[] getAllFilesInData(String taskId) {
		return new File(getTaskDirFromDataDir(taskId)).listFiles();
	}

	/**
	 * 按通配符(*)查找目录中的文件
	 */
	private static File[] getFilesByPatten(String dir, String patten) {
		// The pattern is quoted literally, and each * ends the quote, inserts .* and reopens it.
		// For example task_7_* becomes \Qtask_7_\E.*\Q\E, which matches task_7_a.amr but not
		// task_70.amr, because matches needs the whole name.
		final String regex = "\\Q" + patten.replace("*", "\\E.*\\Q") + "\\E";
		return new File(dir).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File d, String name) {
				return name.matches(regex);
			}
		});
	}

	public static File[] getRecordFilesByPatten(String patten) {
		return getFilesByPatten(getRecordDir(), patten);
	}

	public static File[] getPicFilesByPatten(String patten) {
		return getFilesByPatten(getPicDir(), patten);
	}

	public static File[] getTempPicFilesByPatten(String patten) {
		return getFilesByPatten(getTempDir(), patten);
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		// Returns false both when nothing exists at the path and when the delete itself fails.
		return file.exists() && file.delete();
	}

	/**
	 * A null array, as listFiles returns for a folder it cannot list, is ignored; the result of
	 * each single delete is not checked.
	 */
	private static void deleteFiles(File[] files) {
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * 删除待办的附件、录音和图片
	 */
	public static void deleteTaskFiles(String taskId) {
		deleteFiles(getRecordFilesByPatten("task_" + taskId + "_*"));
		deleteFiles(getPicFilesByPatten("task_" + taskId + "*"));
		deleteFiles(getAllFilesInData(taskId));
		// The attachment folder is removed last, after its files, because File.delete only removes
		// an empty directory.
		new File(getTaskDirFromDataDir(taskId)).delete();
	}

	public static void clearTempDirectory() {
		// Entries directly inside the temp folder are deleted; a subfolder goes only if it is
		// already empty.
		deleteFiles(new File(getTempDir()).listFiles());
	}

	private static boolean copy(InputStream in, File dest) {
		try {
			OutputStream out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int len;
			// read returns -1 at the end of the stream, which ends the loop; each pass writes up
			// to 8192 bytes.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			// On success both streams are closed here, including the input stream the caller
			// passed in.
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Opening the source throws when the file is missing or unreadable, and that case also returns
	 * false.
	 */
	public static boolean Copy(File src, File dest) {
		try {
			return copy(new FileInputStream(src), dest);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 取选中文件的路径：content://的文件先复制到临时目录
	 */
	public static String getPath(Context ctx, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		// The last path segment is the fallback name, used when the provider gives no display name
		// or the query throws.
		String name = uri.getLastPathSegment();
		try {
			Cursor c = ctx.getContentResolver().query(uri,
					new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (c != null) {
				if (c.moveToFirst() && c.getString(0) != null)
					name = c.getString(0);
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// new File(name).getName() keeps only the final part of the name, so a name with slashes
		// still lands directly in the temp folder; a file of the same name there is overwritten.
		File file = new File(getTempDir(), new File(name).getName());
		try {
			copy(ctx.getContentResolver().openInputStream(uri), file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file.getAbsolutePath();
	}

	/**
	 * 打开文件的Intent，按扩展名取MIME类型
	 */
	public static Intent openFile(String path) {
		// 允许file://地址传给其他应用
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		File file = new File(path);
		// The extension is the text after the last dot, lowercased, so /sdcard/a.PDF gives pdf;
		// with no dot, lastIndexOf gives -1 and the whole path is looked up.
		String ext = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the intent be started from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		return intent;
	}
}
