/*
 * A form for sending a cooperation request to a fixed mailbox. The button handler sends nothing
 * for empty text or when there is no network, and shows a toast instead. Otherwise it starts
 * MyTask. MyTask shows a progress dialog on the UI thread, sends the mail in the background, and
 * then shows a success or failure toast and dismisses the dialog. The activity also does analytics
 * page tracking in onResume and onPause.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belribex.mail.MailUtils;
import com.belribex.utils.NetworkUtils;
import com.belribex.utils.StrUtils;
import com.umeng.analytics.MobclickAgent;

public class CooperateActivity extends ActionBarActivity {
	/**
	 * Set in MyTask.onPreExecute and dismissed in onPostExecute; the activity field links the two
	 * callbacks.
	 */
	ProgressDialog myProgressDialog;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cooperate);
		final EditText edtCooperator = (EditText) this
				.findViewById(R.id.edt_cooperator_content);
		Button btnCooperator = (Button) this
				.findViewById(R.id.btn_send_mail_to_us);

		btnCooperator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Appending "" turns the Editable into a String for the emptiness check.
				String content = edtCooperator.getText() + "";
				if (StrUtils.isEmpty(content)) {
					Toast.makeText(CooperateActivity.this, "请您输入合作的内容哦~",
							Toast.LENGTH_LONG).show();
				} else {
					if (NetworkUtils.isNetworkConnected(CooperateActivity.this)) {
						// The recipient is fixed here; the "" argument is passed to doInBackground
						// but never read.
						new MyTask("contact@taskapp.example", content).execute("");
					} else {
						Toast.makeText(CooperateActivity.this,
								"发送合作内容需要网络,请连接网络", Toast.LENGTH_LONG).show();
					}

				}
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated, so the options menu stays empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}

	// 采用AsyncTask发送邮件
	private class MyTask extends AsyncTask<String, Integer, String> {
		/**
		 * Set once by the constructor and read on the background thread by doInBackground.
		 */
		String email = "";
		String content = "";

		public MyTask(String email, String content) {
			this.email = email;
			this.content = content;
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background work starts; the final true makes the
			// dialog indeterminate, with no progress value.
			myProgressDialog = ProgressDialog.show(CooperateActivity.this,
					"正在发送...", "请稍侯...", true);
		}

		@Override
		protected String doInBackground(String... params) {
			// An invalid address skips sending; null unless the mail was sent.
			if (MailUtils.isValidMailAddress(email) && MailUtils.sendMail(email, "idodo待办寻求合作", content, null, false))
				return "1";
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		@Override
		protected void onPostExecute(String result) {
			// A non-null result, "1", means the mail was sent; null covers both an invalid address
			// and a failed send.
			Toast.makeText(CooperateActivity.this, result != null ? "发送成功,我们会尽快联系您~" : "发送失败,请稍后再试~",
					Toast.LENGTH_LONG).show();
			myProgressDialog.dismiss();
		}

		@Override
		protected void onCancelled() {
		}
	}
}
