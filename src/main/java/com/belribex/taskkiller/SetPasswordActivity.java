package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

/**
 * 设置手势密码：画两次，相同则保存到默认SharedPreferences的"password"
 */
public class SetPasswordActivity extends ActionBarActivity {

	private LocusPassWordView lpwv;
	private TextView txtTips;
	/** 第一次画的密码，为null时等待第一次 */
	private String firstPassword;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_password_activity);
		txtTips = (TextView) findViewById(R.id.txt_set_password_tips);
		lpwv = (LocusPassWordView) findViewById(R.id.lpwv_set_password);
		lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String password) {
				lpwv.clearPassword();
				if (firstPassword == null) {
					firstPassword = password;
					txtTips.setText("请再画一次确认");
				} else if (firstPassword.equals(password)) {
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(SetPasswordActivity.this).edit();
					editor.putString("password", password);
					editor.commit();
					Toast.makeText(SetPasswordActivity.this, "手势密码设置成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					firstPassword = null;
					txtTips.setText("请画出手势密码");
					Toast.makeText(SetPasswordActivity.this, "两次画的不一样哦,请重新设置",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}
}
