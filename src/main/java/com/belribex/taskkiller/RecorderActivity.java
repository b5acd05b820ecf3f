/*
 * Records microphone audio for one task into files named from the task id and a timestamp, lists
 * those files, and lets the user play or delete them from a long-press menu. The record button
 * toggles between startRecording and stopRecording; isRecording and mRecorder hold the shared
 * state, and mRecorder being null right after startRecording means the start failed. The files
 * array keeps the last listing, and context-menu positions index into it, so loadFileList is
 * called again after every recording or deletion. onDestroy stops a recording that is still
 * running.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.support.v7.app.ActionBar;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.FileUtils;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecorderActivity extends ActionBarActivity {


	String taskId;
	ListView lstvFiles;
	Chronometer timer;
	Button imgBtnRecord;
	/**
	 * True only between a successful start and the next stop, so onDestroy knows whether mRecorder
	 * needs stopping.
	 */
	boolean isRecording = false;
	/**
	 * The list rows are built from this array in the same order, so a row position is also an
	 * index here.
	 */
	File[] files;

	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recorder);

		taskId = this.getIntent().getStringExtra("id");
		String content = this.getIntent().getStringExtra("content");
		TextView txtContent = ((TextView) findViewById(R.id.txtv_category_name));
		txtContent.setText(content);

		timer = (Chronometer) findViewById(R.id.timer);
		imgBtnRecord = (Button) findViewById(R.id.imgBtn_record_voice);
		imgBtnRecord.setBackgroundColor(0xff458b00);
		imgBtnRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isRecording) {
					startRecording();
					// startRecording nulls mRecorder when prepare or start fails, so returning
					// here leaves the button and timer in their idle state.
					if (mRecorder == null) {
						return;
					}
					isRecording = true;
					// Resetting the base makes the chronometer count from zero for each new
					// recording.
					timer.setBase(SystemClock.elapsedRealtime());
					timer.start();
					imgBtnRecord.setBackgroundColor(0xffcd2626);
					imgBtnRecord.setText("停止录音");
				} else {
					stopRecording();
					isRecording = false;
					timer.stop();
					imgBtnRecord.setText("开始录音");
					imgBtnRecord.setBackgroundColor(0xff458b00);
					// Reloading makes the file that was just closed appear in the list.
					loadFileList();
				}

			}
		});

		lstvFiles = (ListView) findViewById(R.id.lstv_files);
		// A long press on a row then calls onCreateContextMenu.
		registerForContextMenu(lstvFiles);
		loadFileList();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = this.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		PushAgent.getInstance(this).onAppStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.meeting_recorder, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = false;
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			bReturn = true;
		} else
			bReturn = super.onOptionsItemSelected(item);
		return bReturn;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add("播放录音");
		menu.add("删除录音");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		boolean bReturn = false;
		try {
			// The menu info is an AdapterContextMenuInfo only for menus opened from an
			// AdapterView; for anything else the method returns false.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return bReturn;
		}
		// The full path is rebuilt from the record directory, because only the file name is shown
		// in the list.
		String recordName = FileUtils.getRecordDir() + File.separator + files[info.position].getName();
		{
			// The items have no ids, so the titles are matched against the same literal strings
			// that onCreateContextMenu adds.
			if ("播放录音".equals(item.getTitle())) {
				Intent intent = FileUtils.openFile(recordName);
				startActivity(intent);

			}
			if ("删除录音".equals(item.getTitle())) {
				FileUtils.deleteFile(recordName);
				loadFileList();
			}
		}

		bReturn = super.onContextItemSelected(item);
		return bReturn;

	}

	/**
	 * Non-null only while a recording is running; both startRecording on failure and stopRecording
	 * set it back to null.
	 */
	MediaRecorder mRecorder;

	private void startRecording() {
		// MediaRecorder needs the source, then the format, then the encoder to be set before the
		// output file and prepare.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			mRecorder.setOutputFile(getRecordFileName());
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// Releasing frees the recorder's native resources, and the null tells the click
			// handler that the start failed.
			mRecorder.release();
			mRecorder = null;
			Toast.makeText(this, "录音失败", Toast.LENGTH_SHORT).show();
		}

	}

	private void stopRecording() {
		try {
			// stop can throw, for example when almost no audio was captured; the finally block
			// still releases the recorder.
			mRecorder.stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			mRecorder.release();
			mRecorder = null;
		}

	}

	private String getRecordFileName() {
		// Removes spaces, dashes and colons from the date-time text so the file name contains none
		// of them.
		String datetime = DateTimeUtils.getCurrentDateTime().replace(" ", "").replace("-", "").replace(":", "");
		// A taskId of "42" gives task_42_<stamp>.3gp, which is the prefix that loadFileList
		// filters on.
		String mFileName = FileUtils.getRecordDir() + File.separator + "task_" + taskId + "_" + datetime + ".3gp";
		return mFileName;
	}

	private void loadFileList() {
		// The pattern uses the same "task_" + taskId + "_" prefix, so only this task's recordings
		// are listed; a null result leaves the list empty.
		files = FileUtils.getRecordFilesByPatten("task_" + taskId + "_*");
		List<String> data = new ArrayList<String>();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				data.add(files[i].getName());
			}
		}

		lstvFiles.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, data));

	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking is paired: onPageStart here and onPageEnd in onPause, both using the same
		// class name.
		com.umeng.analytics.MobclickAgent.onPageStart(this.getLocalClassName());
		com.umeng.analytics.MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd(this.getLocalClassName());
		com.umeng.analytics.MobclickAgent.onPause(this);

	}

	@Override
	protected void onDestroy() {
		// 离开界面时结束正在进行的录音,已录的部分留在文件里
		if (isRecording) {
			stopRecording();
		}
		super.onDestroy();
	}

}
