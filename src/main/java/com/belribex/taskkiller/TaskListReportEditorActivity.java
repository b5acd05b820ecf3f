/*
 * Lets the user review and mail a task-list report: the title and body come from intent extras,
 * and the recipient comes from the saved "email_reciever" preference. All three are shown in
 * editable fields. Pressing send first requires a network connection. It then sends straight away
 * or, when the address is empty or malformed, asks for one in a dialog, saves it back to the same
 * preference and sends. SendEmailTask sends in the background using the fields' current text, and
 * closes the screen only after a successful send.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import com.belribex.utils.NetworkUtils;
import com.belribex.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskListReportEditorActivity extends ActionBarActivity {
	/**
	 * Prefilled from preferences; its text at click time is the address used, unless the dialog
	 * replaces it.
	 */
	EditText email; // 收件人邮件地址
	EditText title; // 邮件名称
	EditText content; // 邮件内容
	/**
	 * Created in SendEmailTask.onPreExecute and dismissed in onPostExecute, so it is shown only
	 * while a send is running.
	 */
	ProgressDialog myProgressDialog = null; // 进度显示条对象
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_list_report_editor);
		
		String emailTitle = getIntent().getStringExtra("EMAIL_TITLE");
		String emailContent = getIntent().getStringExtra("EMAIL_CONTENT");
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String emailAddress = settings.getString("email_reciever", "");
		
		email = (EditText)this.findViewById(R.id.edt_task_list_email);
		title = (EditText)this.findViewById(R.id.edt_task_list_title);
		content = (EditText)this.findViewById(R.id.edt_list_report_content);
		
		email.setText(emailAddress);
		title.setText(emailTitle);
		content.setText(emailContent);
		
		Button sendEmail = (Button)this.findViewById(R.id.btn_send_tasklist_by_email);
		sendEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 没有联网	
				if(!NetworkUtils.isNetworkConnected(TaskListReportEditorActivity.this)) {
					Toast.makeText(TaskListReportEditorActivity.this, "发邮件需要网络,赶紧打开吧!",
							Toast.LENGTH_LONG).show();
					return;
				}
				
				// Concatenating with "" turns the field's Editable into a String; an empty field
				// gives "", which the check below sends to the dialog.
				String emailAddress = "" + email.getText();
				// 如果没有邮箱或者邮箱格式不对
				if(StrUtils.isEmpty(emailAddress) || 
				   !MailUtils.isValidMailAddress(emailAddress)) {
					// The dialog's field starts with the rejected address so the user can correct
					// it instead of retyping it.
					final EditText txtEmail = new EditText(TaskListReportEditorActivity.this);	
					txtEmail.setText(emailAddress);
					txtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					new AlertDialog.Builder(TaskListReportEditorActivity.this)
					.setTitle("填写邮件地址")
					.setView(txtEmail)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("发送", new DialogInterface.OnClickListener(){
						@SuppressLint("CommitPrefEdits")
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String address = txtEmail.getText().toString(); 
							// Same two checks as the outer click; a bad address shows a toast and
							// cancels the dialog without saving or sending.
							if(StrUtils.isNotEmpty(address) && MailUtils.isValidMailAddress(address)) {
								// 保存到Share Preference
								SharedPreferences.Editor edit = settings.edit();	
								edit.putString("email_reciever", address);
								// commit writes synchronously before the task starts, so the
								// entered address is stored whether or not the send later
								// succeeds.
								edit.commit();
								// The argument to execute is never read by doInBackground; the
								// address reaches the task through its constructor.
								new SendEmailTask(address).execute("");
								dialog.dismiss();
							} else {
								Toast.makeText(TaskListReportEditorActivity.this, "请输入正确的邮件地址", Toast.LENGTH_LONG).show();
								dialog.cancel();
							}
						}
					})
					.setNegativeButton("取消", null)
					.show();
				} else {
					new SendEmailTask(emailAddress).execute("");
				}
			}
		});
		
		// The Up arrow arrives in onOptionsItemSelected as android.R.id.home, which finishes the
		// activity.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	
	/**
	 * Sends the mail off the main thread, showing a progress dialog while it runs and closing the
	 * activity once the mail is sent.
	 */
	private class SendEmailTask extends AsyncTask<String, Integer, String> {
		/**
		 * Recipient for this run, also shown in the success toast.
		 */
		String email = "";
		
		public SendEmailTask(String email) {
			this.email = email;
		}
		
		@Override
		protected void onPreExecute() {
			// 显示无进度条的进度条
			myProgressDialog = ProgressDialog.show(
							TaskListReportEditorActivity.this,
							"发送邮件",
							"正在给邮箱发送待办,请稍侯...", true);
		}
		@Override
		protected String doInBackground(String... arg0) {
			// Checked again because the address arrives from either path; an invalid one skips
			// sending and reaches onPostExecute as not sent (null).
			if (MailUtils.isValidMailAddress(email)) {
				// Nothing is added to this list before it is passed to sendMail.
				List<String> fileList = new ArrayList<String>();
				if (MailUtils.sendMail(email, title.getText() + "", content.getText() + "",
						fileList, true)) {
					// Returning the address instead of null is what onPostExecute treats as
					// success.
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
			Toast.makeText(TaskListReportEditorActivity.this, result != null ?
					"总结已发送到" + email + "邮箱!" : "总结发送失败,请稍后再试!", Toast.LENGTH_LONG).show();
			myProgressDialog.dismiss();
			if (result != null) {
				TaskListReportEditorActivity.this.finish();
			}
		}

		@Override
		protected void onCancelled() {}
	}
}
