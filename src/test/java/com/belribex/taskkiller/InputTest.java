package com.belribex.taskkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.belribex.Zxing.qrc.CaptureActivity;
import com.belribex.utils.DBHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Voice input, QR scanning (single and batch), SMS picking and SMS sending, through the screens that use them.
 */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

	@Test
	public void spokenPhraseLandsInTaskText() {
		MantainActivity mantain = Robolectric.buildActivity(MantainActivity.class, addTaskIntent()).setup().get();
		// A press then a release on the voice control; after it, the latest recognizer is the one
		// the results are fed to.
		mantain.findViewById(R.id.txt_task_voice).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		mantain.findViewById(R.id.txt_task_voice).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Bundle results = new Bundle();
		// Two candidates in order; only the first is expected in the task text.
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("下午三点开会", "下午三点开")));
		ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		recognizer.triggerOnResults(results);
		assertEquals("下午三点开会", text(mantain));
	}

	@Test
	public void singleScanReturnsTextToReport() throws Exception {
		Intent reportIntent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class);
		reportIntent.putExtra("type", "ADD");
		reportIntent.putExtra("id", "1");
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, reportIntent).setup().get();
		report.findViewById(R.id.txt_scan_input).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(report).getNextStartedActivityForResult();
		// The scan is started for a result with the single-scan request code, which routes its
		// answer back to the text field.
		assertEquals(Constant.SINGLE_SCAN_REQUEST, scan.requestCode);

		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
		showQrCode(capture, "客户回访已完成");
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		// The scanner's result intent is handed back as the platform would.
		shadowOf(report).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
		assertEquals("客户回访已完成", text(report));
	}

	@Test
	public void batchScanOfTwoLinesImportsTwoTasks() throws Exception {
		// The nanoTime suffixes keep both contents unique, so the count below matches only the
		// imported rows.
		String first = "买打印纸" + System.nanoTime();
		String second = "交周报" + System.nanoTime();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_batch_scan);
		Intent scanIntent = shadowOf(main).getNextStartedActivity();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scanIntent).setup().get();
		// lines are separated by a literal \n, as ScanListActivity splits them
		showQrCode(capture, first + "\\n" + second);

		// A batch scan starts the list screen with a plain start, not for a result.
		Intent listIntent = shadowOf(capture).getNextStartedActivity();
		ScanListActivity list = Robolectric.buildActivity(ScanListActivity.class, listIntent).setup().get();
		list.findViewById(R.id.btn_import_ok).performClick();

		DBHelper dbHelper = new DBHelper(RuntimeEnvironment.getApplication());
		dbHelper.open();
		// Both contents in one query, expecting two matching rows with status '0'.
		Cursor cursor = dbHelper.rawQuery("SELECT id FROM tasks WHERE content IN (?,?) AND status='0'", new String[] { first, second });
		assertEquals(2, cursor.getCount());
		cursor.close();
		dbHelper.closeclose();
	}

	@Test
	public void chosenSmsFillsTaskText() {
		// Registers SmsInbox for the sms authority, so the picker's queries land on its two fixed
		// rows.
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		MantainActivity mantain = Robolectric.buildActivity(MantainActivity.class, addTaskIntent()).setup().get();
		mantain.findViewById(R.id.img_sms).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(mantain).getNextStartedActivityForResult();
		assertEquals(Constant.SELECT_SMS_REQUEST, pick.requestCode);

		ReadSMSActivity read = Robolectric.buildActivity(ReadSMSActivity.class, pick.intent).setup().get();
		ListView lstSms = (ListView) read.findViewById(R.id.lst_sms);
		assertEquals(2, lstSms.getAdapter().getCount());
		// Item 1 is the older message, whose body must reach the task field.
		shadowOf(lstSms).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(read).getResultCode());
		shadowOf(mantain).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(read).getResultIntent());
		assertEquals("快递已放在门卫室", text(mantain));
	}

	@Test
	public void registerSendsCheckCodeBySms() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.edt_reg_phone)).setText("13800138000");
		register.findViewById(R.id.btn_get_check_sms).performClick();
		// The shadow records the last text sent rather than sending it.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13800138000", sms.getDestinationAddress());
		// Exactly four digits are required; in this regex, \\n matches a newline and \\[ a literal
		// bracket, while the bare dots match any character.
		assertTrue(sms.getText().matches("短信验证码为:\\d{4},请将该数字输入到短信校验码栏中.\\n\\[idodo待办\\]"));
	}

	/** The phone's SMS inbox: two messages, newest first. */
	public static class SmsInbox extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the uri, projection, selection and sort order: every query returns the same two
		 * rows, in the columns address, person, body, date.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "address", "person", "body", "date" });
			cursor.addRow(new Object[] { "10086", null, "您的话费余额为20元", System.currentTimeMillis() });
			// 3 * 86400000 ms is three days, so this row is older than the first and comes second.
			cursor.addRow(new Object[] { "13900001111", null, "快递已放在门卫室", System.currentTimeMillis() - 3 * 86400000L });
			return cursor;
		}

		/**
		 * The provider is read-only: type, insert, delete and update change nothing and return
		 * null or 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private static Intent addTaskIntent() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MantainActivity.class);
		intent.putExtra("OPERATE_TYPE", "ADD");
		intent.putExtra("DATE", "今天");
		return intent;
	}

	private static String text(Activity activity) {
		return ((EditText) activity.findViewById(R.id.edt_taskContent)).getText().toString();
	}

	/** Hands the scanner's camera one NV21 preview frame whose Y plane holds a QR code of the text. */
	private static void showQrCode(CaptureActivity capture, String content) throws Exception {
		// The scanner's private camera field gives the preview size the frame must match.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A square code whose side equals the preview height, encoded as UTF-8 so non-ASCII text
		// survives.
		BitMatrix qr = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size.height, size.height,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		// NV21 is a full Y plane plus a VU plane at half width and half height, so a 640x480
		// preview needs 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma for the VU bytes; the Y bytes are overwritten below.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Dark modules get luminance 0 and all else 255, so pixels right of or below the
				// code form a white margin.
				frame[y * size.width + x] = x < qr.getWidth() && y < qr.getHeight() && qr.get(x, y) ? 0 : (byte) 255;
			}
		}
		// Delivers the frame to the preview callback the scanner registered.
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
