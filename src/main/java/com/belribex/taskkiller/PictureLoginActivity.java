/*
 * Gates entry to MainActivity behind a gesture pattern. When the "pref_security_switch" preference
 * is off, it forwards to MainActivity at once. Otherwise LocusPassWordView reports each finished
 * pattern through OnCompleteListener: a match opens MainActivity and closes this screen, and a
 * mismatch shows a toast and clears the drawing. Each time the screen becomes visible, onStart
 * offers a link to SetPasswordActivity while no pattern is stored. The onResume/onPause pair
 * reports page start, end and duration through MobclickAgent.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class PictureLoginActivity extends ActionBarActivity {

	/**
	 * 手势密码
	 */
	private LocusPassWordView lpwv;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView below, otherwise the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.login_activity);

		// 获取SharePreference
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference defaults to false, so a fresh install skips the pattern check.
		boolean isProtected = sp.getBoolean("pref_security_switch", false);
		if (!isProtected) {
			// 未开启手势密码保护时直接进入主界面
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			// finish() only schedules closing and onCreate keeps running, so the layout must still
			// provide the pattern view and the forgot-password text looked up below.
			finish();
		}

		lpwv = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
		lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
			@Override
			public void onComplete(String mPassword) {
				// On a match this screen finishes, so Back from MainActivity does not land on the
				// pattern screen again.
				if (lpwv.verifyPassword(mPassword)) {
					Intent intent = new Intent(PictureLoginActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(PictureLoginActivity.this, "密码好像不对哦,请重新输入",
							Toast.LENGTH_SHORT).show();
					// Clearing the pattern lets the user draw again from an empty grid after a
					// wrong attempt.
					lpwv.clearPassword();
				}
			}
		});

		// 设置忘记密码
		TextView txtForgetPwd = (TextView) findViewById(R.id.txt_forget_pwd);
		txtForgetPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// 未设置手势密码时显示
		final View noSetPassword = findViewById(R.id.tvNoSetPassword);
		// The check is in onStart rather than onCreate because onStart runs again after returning
		// from SetPasswordActivity, so the link hides once a pattern has been saved.
		if (this.lpwv.isPasswordEmpty()) {
			noSetPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PictureLoginActivity.this, SetPasswordActivity.class);
					startActivity(intent);
				}
			});
			noSetPassword.setVisibility(View.VISIBLE);
		} else {
			noSetPassword.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getLocalClassName()); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName()); // 保证 onPageEnd
														// 在onPause
														// 之前调用,因为 onPause
														// 中会保存信息
		MobclickAgent.onPause(this);
	}
}
