/*
 * Covers the screens reached from a task's detail menu: sub-tasks, the attachment list and the
 * voice recorder. fromDetail clicks a detail menu item and captures the intent it starts, so each
 * screen opens with exactly the extras the detail screen sends. Files that the camera, recorder or
 * file chooser would create are written by the test, and results are delivered back with
 * receiveResult. Lists are checked through row, which searches only laid-out children. Main-looper
 * idles after clicks let posted work and list refreshes finish before the checks.
 */
package com.belribex.taskkiller;

import static com.belribex.taskkiller.UserSteps.query;
import static com.belribex.taskkiller.UserSteps.content;
import static com.belribex.taskkiller.UserSteps.addTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.utils.FileUtils;

/**
 * What hangs off a task's detail screen: its sub-tasks, its attachment folder and its voice notes.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskExtrasTest {

	@Test
	public void subTaskAddedTickedAndDeleted() {
		String id = addTask("搬家" + System.nanoTime());
		SubTaskActivity sub = Robolectric.buildActivity(SubTaskActivity.class, fromDetail(id, R.id.menu_sub_task)).setup().get();
		ListView list = (ListView) sub.findViewById(R.id.lst_subtask);

		shadowOf(sub).clickMenuItem(R.id.menu_add_subtask);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("订搬家公司");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View row = row(list, R.id.txt_sub_task_content, "订搬家公司");
		assertNotNull(row);
		// A new, unfinished sub-task hides its finish time.
		assertEquals(View.GONE, row.findViewById(R.id.txt_subtask_finishtime).getVisibility());

		((CheckBox) row.findViewById(R.id.chk_finish_it)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The test assumes this task has only the one sub-task, so the first row is it.
		Cursor c = query("SELECT status,finish_time FROM sub_task WHERE task_id=" + id);
		assertTrue(c.moveToNext());
		assertEquals(1, c.getInt(0));
		String finishTime = c.getString(1);
		c.close();
		// The row is looked up again after the refresh. It must show the checkbox ticked and the
		// stored finish_time exactly.
		row = row(list, R.id.txt_sub_task_content, "订搬家公司");
		assertTrue(((CheckBox) row.findViewById(R.id.chk_finish_it)).isChecked());
		assertEquals(finishTime, ((TextView) row.findViewById(R.id.txt_subtask_finishtime)).getText().toString());

		row.findViewById(R.id.img_delete_subtask).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Delete with confirmation must remove both the list row and the database record.
		assertNull(row(list, R.id.txt_sub_task_content, "订搬家公司"));
		assertFalse(query("SELECT id FROM sub_task WHERE task_id=" + id).moveToNext());
	}

	@Test
	public void photoRecordingAndFileAttachedListedAndDeleted() throws Exception {
		String id = addTask("报销差旅费" + System.nanoTime());
		AttachmentListActivity attachments = Robolectric.buildActivity(AttachmentListActivity.class, fromDetail(id, R.id.menu_attachment)).setup().get();
		ListView list = (ListView) attachments.findViewById(R.id.lst_attachment);

		// the camera answers with a picture written where it was asked to
		shadowOf(attachments).clickMenuItem(R.id.menu_takephoto);
		Intent camera = shadowOf(attachments).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's EXTRA_OUTPUT uri names where the picture is expected. Its path is used as a
		// file path, and an 80×60 JPEG is written there before RESULT_OK.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(attachments).receiveResult(camera, Activity.RESULT_OK, null);

		// the recorder's shadow writes no sound, so the test fills the file it records to
		shadowOf(attachments).clickMenuItem(R.id.menu_recording);
		// The output path is read from the recorder's shadow, so the test writes to the exact file
		// the screen will list.
		File sound = new File(shadowOf(attachments.mRecorder).getOutputPath());
		write(sound, "amr");
		// The recording dialog's negative button is pressed only after the file holds data.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// the file chooser answers with a file the test made
		File receipt = new File(RuntimeEnvironment.getApplication().getCacheDir(), "发票" + id + ".txt");
		write(receipt, "机票 1280元");
		shadowOf(attachments).clickMenuItem(R.id.menu_addfiles);
		Intent chooser = shadowOf(attachments).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser result carries a file uri of a cache file, and the screen must add that file
		// to the task's attachments.
		shadowOf(attachments).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(receipt)));
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(row(list, R.id.txt_filename, photo.getName()));
		assertNotNull(row(list, R.id.txt_filename, sound.getName()));
		assertNotNull(row(list, R.id.txt_filename, receipt.getName()));

		// Position and id are passed as 0 whatever the row's real place. Opening must start
		// ACTION_VIEW on that file.
		list.performItemClick(row(list, R.id.txt_filename, receipt.getName()), 0, 0);
		Intent view = shadowOf(attachments).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(receipt.getName(), view.getData().getLastPathSegment());

		// Deleting the photo must remove the file and its row, and must leave the receipt listed.
		row(list, R.id.txt_filename, photo.getName()).findViewById(R.id.img_delete_attachment).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(photo.exists());
		assertNull(row(list, R.id.txt_filename, photo.getName()));
		assertNotNull(row(list, R.id.txt_filename, receipt.getName()));
	}

	@Test
	public void photoTakenWhileTheScreenWasRecreatedIsListed() throws Exception {
		String id = addTask("拍收据" + System.nanoTime());
		ActivityController<AttachmentListActivity> controller = Robolectric.buildActivity(AttachmentListActivity.class, fromDetail(id, R.id.menu_attachment)).setup();
		shadowOf(controller.get()).clickMenuItem(R.id.menu_takephoto);
		Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// The path is captured before recreation, and the file is written where the first instance
		// asked.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		write(photo, "jpg");

		controller.recreate(); // e.g. turned while the camera was in front
		// The result reaches the new instance, which must still know the pending photo's path to
		// list it.
		shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(row((ListView) controller.get().findViewById(R.id.lst_attachment), R.id.txt_filename, photo.getName()));
	}

	@Test
	public void attachmentNoAppOpensSaysSo() throws Exception {
		String id = addTask("看合同" + System.nanoTime());
		// A pdf is placed directly in the task's data folder, so the list shows it without any
		// picker.
		write(new File(FileUtils.getTaskDirFromDataDir(id), "合同.pdf"), "pdf");
		AttachmentListActivity attachments = Robolectric.buildActivity(AttachmentListActivity.class, fromDetail(id, R.id.menu_attachment)).setup().get();
		// With checkActivities on, the shadow application throws ActivityNotFoundException for
		// intents no activity resolves. The click therefore finds no viewer, and the screen must
		// answer with a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ListView list = (ListView) attachments.findViewById(R.id.lst_attachment);
		shadowOf(Looper.getMainLooper()).idle();

		list.performItemClick(row(list, R.id.txt_filename, "合同.pdf"), 0, 0);
		assertEquals("没有能打开这个附件的应用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingWhileRecordingStopsTheRecorder() {
		String id = addTask("访谈" + System.nanoTime());
		ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class, fromDetail(id, R.id.menu_record)).setup();
		controller.get().findViewById(R.id.imgBtn_record_voice).performClick();
		// The recorder reference is kept, so its state can be read after the activity is gone.
		MediaRecorder recorder = controller.get().mRecorder;
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());

		// Pausing, stopping and destroying mid-recording must release the recorder.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

		ActivityController<AttachmentListActivity> attachments = Robolectric.buildActivity(AttachmentListActivity.class, fromDetail(id, R.id.menu_attachment)).setup();
		shadowOf(attachments.get()).clickMenuItem(R.id.menu_recording);
		// The attachment list's recorder is captured before recreate, so the old instance's
		// recorder is the one checked.
		recorder = attachments.get().mRecorder;
		attachments.recreate(); // turned while the recording dialog shows
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}

	@Test
	public void recordingMadeIsListedPlayedAndDeleted() throws Exception {
		String id = addTask("周例会" + System.nanoTime());
		RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class, fromDetail(id, R.id.menu_record)).setup().get();
		// The recorder screen titles itself with the task's content.
		assertEquals(content(id), ((TextView) recorder.findViewById(R.id.txtv_category_name)).getText().toString());
		ListView list = (ListView) recorder.findViewById(R.id.lstv_files);
		Button record = (Button) recorder.findViewById(R.id.imgBtn_record_voice);

		record.performClick();
		assertEquals("停止录音", record.getText().toString());
		File sound = new File(shadowOf(recorder.mRecorder).getOutputPath());
		write(sound, "amr");
		// A second click stops recording. The button label flips back, and the list must hold
		// exactly that file's name.
		record.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("开始录音", record.getText().toString());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(sound.getName(), list.getAdapter().getItem(0));

		// Play must start ACTION_VIEW on the recorded file.
		contextMenu(list, 0, "播放录音");
		Intent play = shadowOf(recorder).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(sound.getName(), play.getData().getLastPathSegment());

		contextMenu(list, 0, "删除录音");
		// Delete must empty the list and remove the file from disk.
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(sound.exists());
	}

	/** Long-presses a row and picks an item of the context menu that opens. */
	private static void contextMenu(ListView list, int position, String title) {
		// Idling first lays out the rows. getChildAt then uses position as a child index, which
		// holds only while the list is unscrolled.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(position).performLongClick();
		// The context menu is read as the latest AlertDialog, and each item whose text equals
		// title is clicked. A title that is absent clicks nothing.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent TaskDetailActivity sends for one of its menu items. */
	private static Intent fromDetail(String id, int menuItem) {
		// Each call builds a full detail activity just to capture the intent its menu item starts.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class);
		intent.putExtra("id", id);
		TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class, intent).setup().get();
		shadowOf(detail).clickMenuItem(menuItem);
		return shadowOf(detail).getNextStartedActivity();
	}

	private static void write(File file, String text) throws Exception {
		// Writes the text as UTF-8, replacing any earlier contents of the file.
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** The row of the list whose text view textId shows text, or null. */
	private static View row(ListView list, int textId, String text) {
		// Only laid-out children are searched, and the text is compared exactly, untrimmed.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView view = (TextView) list.getChildAt(i).findViewById(textId);
			if (view != null && text.equals(view.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
