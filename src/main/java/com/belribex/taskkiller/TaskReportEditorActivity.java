/*
 * Builds an editable email report for one task and sends it in the background. onCreate pre-fills
 * the recipient from the default shared preference "email_reciever" and opens a non-cancelable
 * dialog if that address is empty or invalid. It fills the title from the task and the body from
 * its progress entries, followed by the names of the files in the task's data folder. The send
 * button checks the network, asks for an address again if the field holds no valid one, then runs
 * SendEmailTask. SendEmailTask shows a progress dialog, mails the text with those files attached,
 * reports the outcome and closes the screen on success. onResume and onPause report page start and
 * end to analytics.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belribex.mail.MailUtils;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.FileUtils;
import com.belribex.utils.NetworkUtils;
import com.belribex.utils.StrUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class TaskReportEditorActivity extends ActionBarActivity {

	/**
	 * Filled once in onCreate from the task's data folder. The same array gives the file names
	 * listed in the body and the absolute paths attached in SendEmailTask, so the listed names and
	 * the attachments match.
	 */
	File[] files;
	EditText edtTitle;
	EditText edtContent;
	EditText edtEmail;
	Task task;
	String title;
	String content;
	String taskId;
	/**
	 * Shared with the inner SendEmailTask: onPreExecute assigns it and onPostExecute dismisses it.
	 */
	ProgressDialog myProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_report_editor);
		
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The empty default means the first run, with nothing stored yet, goes into the address
		// dialog below.
		String emailAddress = settings.getString("email_reciever", "");
		edtEmail=(EditText) findViewById(R.id.edt_email);
		edtEmail.setText(emailAddress);
		if (StrUtils.isEmpty(emailAddress)
				|| !MailUtils.isValidMailAddress(emailAddress)) {

			final EditText txtEmail = new EditText(this);
			txtEmail.setText(emailAddress);
			txtEmail.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			// A valid address is saved to the preference and copied into the email field. An
			// invalid one only shows a toast. setCancelable(false) stops the back key from closing
			// the dialog, so only its buttons can close it.
			Dialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("填写邮件地址").setView(txtEmail)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
								@SuppressLint("CommitPrefEdits")
								public void onClick(DialogInterface dialog,int which) {
									String address = txtEmail.getText().toString();
									if (StrUtils.isNotEmpty(address)
											&& MailUtils.isValidMailAddress(address)) {
										SharedPreferences.Editor editor = settings.edit();
										editor.putString("email_reciever", address);
										editor.commit();
										edtEmail.setText(address);										
										dialog.dismiss();
									} else {
										Toast.makeText(TaskReportEditorActivity.this, "请输入正确的邮件地址", Toast.LENGTH_LONG).show();
										dialog.cancel();
									}
								}
							})
					.setNegativeButton("取消",null).create();
			alertDialog.setCancelable(false);
			alertDialog.show();
		}

		// The "id" extra keys both the Task record and the data-folder lookup for attachments.
		taskId = getIntent().getStringExtra("id");
		task = new Task(this, taskId);
		title = getTaskTitle();
		content = getTaskContent();

		edtTitle = (EditText) findViewById(R.id.edt_title);
		edtTitle.setText(title);
		edtContent = (EditText) findViewById(R.id.edt_report_content);
		boolean hasAddTips = false;
		files = FileUtils.getAllFilesInData(taskId);
		// Appends a heading line and then one file name per line. For example, files a.jpg and
		// b.txt add the heading, then "a.jpg\n" and "b.txt\n" after the progress text.
		if (files != null && files.length > 0) {
			if (!hasAddTips) {
				content += "\n附件:\n";
			}
			for (int i = 0; i < files.length; i++) {
				content += files[i].getName() + "\n";
			}
		}
		edtContent.setText(content);

		Button btnSendEmail = (Button) findViewById(R.id.btn_send_by_email);
		btnSendEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!NetworkUtils.isNetworkConnected(TaskReportEditorActivity.this)) {
					Toast.makeText(getApplicationContext(), "用邮件发送任务需要联网哦~", Toast.LENGTH_LONG).show();
				} else {
					// The address is read from the field at click time. A valid address typed here
					// is sent to directly but is not written back to the preference.
					String emailAddress = "" + edtEmail.getText();
					// Only an empty or invalid address reaches this dialog. A valid entry is saved
					// and sending starts at once; an invalid one shows a toast and nothing is
					// sent.
					if (StrUtils.isEmpty(emailAddress) || !MailUtils.isValidMailAddress(emailAddress)) {
						final EditText txtEmail = new EditText(TaskReportEditorActivity.this);
						txtEmail.setText(emailAddress);	
						txtEmail.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						new AlertDialog.Builder(TaskReportEditorActivity.this)
								.setTitle("填写邮件地址").setView(txtEmail)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton("发送",new android.content.DialogInterface.OnClickListener() {
									@SuppressLint("CommitPrefEdits")
									public void onClick(DialogInterface dialog,int which) {
										String address = txtEmail.getText().toString();
										if (StrUtils.isNotEmpty(address)
												&& MailUtils.isValidMailAddress(address)) {
											SharedPreferences.Editor editor = settings.edit();
											editor.putString("email_reciever",address);
											editor.commit();
											// The execute argument is never read by
											// doInBackground; the address reaches the task through
											// its constructor.
											new SendEmailTask(address).execute("");
											dialog.dismiss();
										} else {
											Toast.makeText(TaskReportEditorActivity.this, "请输入正确的邮件地址",Toast.LENGTH_LONG).show();
											dialog.cancel();
										}
									}
								})
								.setNegativeButton("取消", null).show();
					} else {
						new SendEmailTask(emailAddress).execute("");
					}
				}
			}
		});
		// Shows the up arrow; onOptionsItemSelected handles its android.R.id.home click by
		// finishing the activity.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		}
		PushAgent.getInstance(this).onAppStart();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.task_report_editor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}		
	    return super.onOptionsItemSelected(item);
			
	}

	/**
	 * The title is the task's own content text.
	 */
	private String getTaskTitle() {
		return task.getContent();
	}

	/**
	 * With progress entries, returns a heading line followed by one "date:report" line per entry,
	 * the date cut from reporttime by DateTimeUtils.getOnlyDate. Two entries give the heading plus
	 * two lines. Without progress it returns the task content, so the title and body start out the
	 * same.
	 */
	private String getTaskContent() {
		String content = "";
		List<Map<String, String>> progress = task.getProgress();
		if (progress.size() > 0) {
			content = "进展:\n";
			if (progress.size() > 0) {
				for (int i = 0; i < progress.size(); i++) {
					Map<String, String> item = progress.get(i);
					content += DateTimeUtils.getOnlyDate(item.get("reporttime")
							+ "") + ":" + item.get("reportcontent") + "\n";
				}
			}
		} else {
			content += task.getContent();
		}
		return content;
	}

	/**
	 * Runs the mail send off the UI thread. The result is the address on success and null when the
	 * address is invalid or sending fails.
	 */
	private class SendEmailTask extends AsyncTask<String, Integer, String> {
		String email = "";

		public SendEmailTask(String email) {
			this.email = email;
		}

		@Override
		protected void onPreExecute() {

			myProgressDialog = ProgressDialog.show(TaskReportEditorActivity.this,
					"发送邮件",
					"正在给邮箱发送待办,请稍侯...",
					true);								// 是否是不确定的，true
		}

		@Override
		protected String doInBackground(String... params) {

			// The address is checked again here. An invalid address skips sending and reaches
			// onPostExecute as not sent (null).
			if (MailUtils.isValidMailAddress(email)) {

				// The list stays empty when the data folder has no files, and the mail is then
				// sent without attachments.
				List<String> fileList = new ArrayList<String>();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						fileList.add(files[i].getAbsolutePath());
					}
				}
				// The subject is the title field. The body is a fixed heading, then the title,
				// then the edited content, then a fixed signature, so edits made on screen are
				// what get sent.
				if (MailUtils.sendMail(email, edtTitle.getText()+"", 	"待办:\n"+edtTitle.getText()+"\n"+edtContent.getText()+"\n\nidodo待办提醒" + "--能写工作总结的待办提醒" + "  http://www.taskapp.example", fileList, true)) {
					return email;
				}

							
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {

		}

		@Override
		protected void onPostExecute(String result) {
			// A null result means the mail was not sent: the screen stays open to send again.
			Toast.makeText(TaskReportEditorActivity.this, result != null ?
					"待办已发送到您的邮箱,请查收!" : "待办发送失败,请稍后再试!", Toast.LENGTH_LONG).show();
			myProgressDialog.dismiss();
			if (result != null) {
				finish();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Pairs with onPause. Both use the local class name as the analytics page name.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}

}
