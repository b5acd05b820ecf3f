/*
 * Registers a user with a phone number and password after the user confirms an SMS code. The
 * get-code button stores a random number in checkNumber and sends it through SMSCore. The register
 * button checks both fields and compares the typed code with checkNumber before it starts MyTask.
 * MyTask posts the URL-encoded credentials on a background thread, saves the username to the
 * default shared preferences when the reply is "1", and then shows a toast and finishes the
 * activity with result code 1. The myProgressDialog field is how the dialog shown in onPreExecute
 * is reached again in onPostExecute.
 */
package com.belribex.taskkiller;

import android.support.v7.app.ActionBar;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belribex.taskkiller.sms.SMSCore;
import com.belribex.utils.NetworkUtils;
import com.belribex.utils.NumUtils;
import com.belribex.utils.StrUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RegisterActivity extends ActionBarActivity {
	EditText edtPhone;
	EditText edtPwd;
	EditText edtCheckcode;
	ProgressDialog myProgressDialog;
	String servlet = "http://www.taskapp.example/servlet/UserServlet";
	/**
	 * 0 means no code has been generated yet. The value is not saved to the Bundle, so a recreated
	 * activity starts again at 0.
	 */
	private int checkNumber = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		edtPhone = (EditText) findViewById(R.id.edt_reg_phone);
		
		edtPhone.requestFocus();
		
		edtPwd = (EditText) findViewById(R.id.edt_logon_pwd);
		edtCheckcode = (EditText) findViewById(R.id.edt_reg_checkcode);
		Button btnGetCheckSMS = (Button) findViewById(R.id.btn_get_check_sms);
		btnGetCheckSMS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (StrUtils.isEmpty("" + edtPhone.getText())) {
					Toast.makeText(getApplicationContext(), "请输入电话号码哦~", Toast.LENGTH_LONG).show();
					edtPhone.setFocusable(true);
					edtPhone.setFocusableInTouchMode(true);
					edtPhone.requestFocus();
				} else {
					String phone = "" + edtPhone.getText();
					SMSCore smscore = new SMSCore();
					// Each request replaces the earlier code, so only the most recent SMS will
					// match.
					checkNumber = NumUtils.getRandom(1000, 9999);
					smscore.SendSMS2(phone,
							"短信验证码为:" + checkNumber + ",请将该数字输入到短信校验码栏中.\n[idodo待办]", RegisterActivity.this);
					Toast.makeText(getApplicationContext(), "已发出请求，请稍候", Toast.LENGTH_LONG).show();
				}
			}
		});

		Button btnReg = (Button) findViewById(R.id.btn_reg_register);
		btnReg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The comparison is exact string equality with no trimming: with checkNumber 4821,
				// "4821" passes but " 4821" fails.
				String checkcode = "" + edtCheckcode.getText();
				if (StrUtils.isEmpty("" + edtPhone.getText())) {
					Toast.makeText(getApplicationContext(), "请输入电话号码哦~", Toast.LENGTH_LONG).show();
					edtPhone.setFocusable(true);
					edtPhone.setFocusableInTouchMode(true);
					edtPhone.requestFocus();
				} else if (StrUtils.isEmpty("" + edtPwd.getText())) {
					Toast.makeText(getApplicationContext(), "请输入密码哦~", Toast.LENGTH_LONG).show();
					edtPwd.setFocusable(true);
					edtPwd.setFocusableInTouchMode(true);
					edtPwd.requestFocus();
				} else if (checkNumber == 0 || !checkcode.equals("" + checkNumber)) {
					// no code has been sent yet while checkNumber is still 0
					Toast.makeText(getApplicationContext(), "短信验证码不正确,请重新获取~", Toast.LENGTH_LONG).show();
				} else {
					(new MyTask()).execute("");
				}
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = this.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated, so the options menu has no items; the home arrow is still handled
		// in onOptionsItemSelected.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean bReturn = false;
		if (menuItem.getItemId() == android.R.id.home) {
			this.finish();
			bReturn = true;
		} else
			bReturn = super.onOptionsItemSelected(menuItem);

		return bReturn;

	}

	@Override
	public void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onPageStart(this.getLocalClassName());
		com.umeng.analytics.MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd(this.getLocalClassName());
		com.umeng.analytics.MobclickAgent.onPause(this);

	}

	private class MyTask extends AsyncTask<String, Integer, String> {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
		 * visible to the UI thread.
		 */
		String remoteRequestResult = "";

		@Override
		protected void onPreExecute() {
			// 任务执行之前调用，显示进度对话框
			myProgressDialog = ProgressDialog.show(RegisterActivity.this, "用户注册", "正在注册中,请稍候...", true);
		}

		@Override
		protected String doInBackground(String... params) {
			String strUsername = "" + edtPhone.getText();
			String strPassword = "" + edtPwd.getText();
			String encodedUsername = strUsername;
			String encodedPassword = strPassword;
			try {
				// Encoding keeps '&' and '=' in user input from splitting the form fields: for
				// example "a&b" becomes "a%26b".
				encodedUsername = URLEncoder.encode(strUsername, "UTF-8");
				encodedPassword = URLEncoder.encode(strPassword, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// 密码放在POST的请求体里，不进url
			remoteRequestResult = NetworkUtils.request(servlet, "action=register&username=" + encodedUsername
					+ "&password=" + encodedPassword);
			// Only the exact reply "1" counts as success; any other reply, including an empty one,
			// leaves the preferences unchanged.
			if ("1".equals(remoteRequestResult)) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this
						.getApplicationContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("user_logon_username", strUsername);
				// commit writes synchronously, which does not block the UI here because this runs
				// on the background thread.
				editor.commit();
			}
			// The return value is unused; the outcome reaches onPostExecute through
			// remoteRequestResult.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		@Override
		protected void onPostExecute(String result) {
			// 任务完成……
			if (remoteRequestResult.equals("1")) {
				Toast.makeText(getApplicationContext(), "注册成功,已自动登录", Toast.LENGTH_LONG).show();
			} else {
				// Every reply other than "1" shows this same message.
				Toast.makeText(getApplicationContext(), "该手机号已被注册，试着登录吧", Toast.LENGTH_LONG).show();
			}
			myProgressDialog.dismiss();
			// Result code 1 is set on both branches, so the caller gets the same code whether or
			// not registration succeeded.
			RegisterActivity.this.setResult(1);
			RegisterActivity.this.finish();
		}

		@Override
		protected void onCancelled() {
			// 当任务取消时，这里会被调用
		}
	}

}
