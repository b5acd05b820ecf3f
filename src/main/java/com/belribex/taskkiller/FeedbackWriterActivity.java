/*
 * Collects a feedback text and posts it over HTTP from a background task, then closes the screen
 * once a reply arrives. The send button and the back-key prompt both start SubmitFeedback, which
 * reads the text field itself and shows the window's progress spinner while it runs. When the
 * launching intent carries an "id" extra, a quick-input row offers preset replies that fill the
 * text field, and the same id is added to the request. MobclickAgent page timing starts in
 * onResume and ends in onPause.
 */
package com.belribex.taskkiller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.utils.NetworkUtils;
import com.belribex.utils.PhoneUtils;
import com.belribex.utils.StrUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FeedbackWriterActivity extends ActionBarActivity {
	EditText edtFeedbackContent;
	String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features can't be requested once content
		// is set; it enables the spinner that SubmitFeedback switches on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_feedback_writer);

		edtFeedbackContent = (EditText) findViewById(R.id.edt_feedback_content);

		// May be null when the extra is absent; this one value controls both the quick-input row
		// here and the extra "&id=" parameter in the request.
		id = getIntent().getStringExtra("id");

		Button btnPushFeedback = (Button) findViewById(R.id.btn_feedback_save);
		btnPushFeedback.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prefixing "" turns the Editable into a String; blank text only shows a toast and
				// starts no task.
				if (StrUtils.isEmpty("" + edtFeedbackContent.getText())) {
					Toast.makeText(FeedbackWriterActivity.this, "请输入吐槽内容！",
							Toast.LENGTH_LONG).show();
				} else {
					new SubmitFeedback("" + edtFeedbackContent.getText())
							.execute("");
				}
			}
		});

		TextView txtQuickInput = (TextView) findViewById(R.id.txt_quick_input);
		if (StrUtils.isNotEmpty(id)) {
			txtQuickInput.setVisibility(View.VISIBLE);
			txtQuickInput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String[] items = new String[] { "我支持，顶一下！", "我反对，没有啥用处。",
							"飘过~~" };
					new AlertDialog.Builder(FeedbackWriterActivity.this)
							.setItems(items, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// Choosing a preset replaces whatever the user had
											// typed.
											edtFeedbackContent.setText(items[which]);
										}
									}).setTitle("您的意见")
							.setIcon(android.R.drawable.ic_dialog_info).show();
				}
			});
		} else {
			txtQuickInput.setVisibility(View.GONE);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu, so the only action bar item is the home-up
		// arrow handled below.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key is always consumed here; with unsent text the user chooses between
		// submitting and discarding, and discarding closes the screen without sending anything.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (StrUtils.isNotEmpty("" + edtFeedbackContent.getText())) {
				new AlertDialog.Builder(this)
					.setTitle("提醒")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage("您的金玉良言还没有提交，要提交吗？")
					.setPositiveButton("提交", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							// Submitting also closes the screen once the feedback is sent, because
							// onPostExecute calls finish.
							new SubmitFeedback("" + edtFeedbackContent.getText()).execute("");
						}
					})
					.setNegativeButton("放弃", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							finish();
						}
					}).show();
			} else {
				finish();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so each visit is timed as one page view.
		MobclickAgent.onPageStart(getLocalClassName()); // 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName()); // 统计页面
		MobclickAgent.onPause(this);
	}

	private class SubmitFeedback extends AsyncTask<String, Integer, String> {
		public SubmitFeedback(String content) {
		}

		@Override
		protected void onPreExecute() {
			FeedbackWriterActivity.this.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected String doInBackground(String... params) {

			boolean dateTimeHasPast = true;

			if (NetworkUtils.isNetworkConnected(FeedbackWriterActivity.this)
					&& dateTimeHasPast) {

				String phoneid = PhoneUtils.getUID(FeedbackWriterActivity.this);

				try {
					// Each value is URL-encoded as GB2312 so Chinese text survives in the query
					// string; the id at the end is appended without encoding.
					String url = "http://www.feedback-server.example/servlet/FeedbackServlet?action=add&content="
							+ URLEncoder.encode(
									"" + edtFeedbackContent.getText(), "GB2312")
							+ "&device="
							+ URLEncoder.encode(PhoneUtils.getDevice(),
									"GB2312")
							+ "&phoneid="
							+ URLEncoder.encode(phoneid, "GB2312");
					if (StrUtils.isNotEmpty(id)) {
						url += "&id=" + id;
					}
					// "" when the request failed ("null" for an empty reply, which was still sent)
					return "" + NetworkUtils.request(url);

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

			}
			// Offline or encoding failed: nothing was sent.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			if (StrUtils.isEmpty(result)) {
				// 没发出去：留下文字，用户可以联网后再提交
				Toast.makeText(FeedbackWriterActivity.this, "提交失败,请检查网络后再试", Toast.LENGTH_LONG).show();
				FeedbackWriterActivity.this.setProgressBarIndeterminateVisibility(false);
				return;
			}
			// Success path: the field is cleared, the spinner hidden, then the screen closes.
			edtFeedbackContent.setText("");
			Toast.makeText(FeedbackWriterActivity.this, "还真是不吐不快啊，嘿嘿!",
					Toast.LENGTH_LONG).show();
			FeedbackWriterActivity.this.setProgressBarIndeterminateVisibility(false);
			FeedbackWriterActivity.this.finish();
		}

		@Override
		protected void onCancelled(String result) {
		}
	}
}
