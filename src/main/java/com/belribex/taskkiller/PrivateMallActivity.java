/*
 * Builds one tab per configured site, each a LinearLayout holding a JavaScript-enabled WebView
 * created lazily through the TabContentFactory callback. The site list comes from the MALL_LIST
 * preference. If no tab can be added, the user gets a toast and the activity finishes. The action
 * bar's home item closes the screen, and the refresh item reloads the visible tab. Back first
 * walks the visible tab's history. Opening the screen also stores the current time under
 * "READING_TIME" and starts the push agent.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.FileUtils;
import com.belribex.utils.SPUtils;
import com.belribex.utils.ScreenShot;
import com.belribex.utils.StrUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;

/**
 * Tabbed in-app browser; each tab's tag carries "name,url" and one shared WebView field points
 * at the most recently created tab content until refresh or Back sets it to the visible tab's.
 */
public class PrivateMallActivity extends TabActivity implements TabHost.TabContentFactory {

	/**
	 * Key in the default SharedPreferences whose value holds one "name,url" row per line.
	 */
	public static String MALL_LIST = "MALL_LIST";
	Store[] stores;
	private TabHost tabHost;
	/**
	 * Reassigned by createTabContent, by refresh and by Back, so it is only guaranteed to be the
	 * visible tab's browser right after those two handlers set it.
	 */
	WebView webBrowser;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enables the title-bar spinner that the WebViewClient toggles in onPageStarted and
		// onPageFinished; it must be requested before any content is created.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		tabHost = getTabHost();
		// loadTabs fails only when the stored text yields no rows; a malformed row still becomes a
		// tab with default values.
		if (!loadTabs()) {
			Toast.makeText(this, "网络不畅通哦,再试试吧~", Toast.LENGTH_LONG).show();
			// finish() does not return from onCreate, so the action bar and time-recording steps
			// below still run.
			finish();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// getActionBar exists only from Honeycomb on; the resulting home item arrives in
			// onOptionsItemSelected as android.R.id.home.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// 记录最近访问时间
		SPUtils.putString(getApplicationContext(), "READING_TIME", DateTimeUtils.getCurrentDateTime());

		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.private_mall, menu);

		for (int i = 0; i < menu.size(); i++) {
			// Forces every inflated item into the action bar instead of the overflow menu.
			MenuItemCompat.setShowAsAction(menu.getItem(i), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == android.R.id.home) {// ActionBar 的 返回
			this.finish();
		} else if (id == R.id.menu_private_mall_refresh) {
			// Reloads the visible tab's WebView.
			webBrowser = (WebView) ((LinearLayout) tabHost.getCurrentView()).getChildAt(0);
			// The cast relies on createTabContent returning a LinearLayout whose first child is
			// the WebView.
			webBrowser.reload();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back navigates the visible tab's browser history first and only leaves the activity when
		// there is no page to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For keys other than Back the field is not refreshed, but the canGoBack check below
			// only runs for Back.
			webBrowser = (WebView) ((LinearLayout) tabHost.getCurrentView()).getChildAt(0);
		}
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webBrowser.canGoBack()) {
			webBrowser.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public View createTabContent(String tag) {
		LinearLayout ll = new LinearLayout(this);

		webBrowser = new WebView(this);
		WebSettings settings = webBrowser.getSettings();
		settings.setJavaScriptEnabled(true);

		webBrowser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				setProgressBarIndeterminateVisibility(true);
			}

			// Loading the link here and returning true keeps every navigation inside this WebView
			// instead of handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				setProgressBarIndeterminateVisibility(false);
				super.onPageFinished(view, url);
			}
		});
		// 标签格式为 "名称,网址"
		String[] array = StrUtils.stringToArray(tag, ",");
		// loadTabs builds the tag as name + "," + url, so the second element is the page to load.
		webBrowser.loadUrl(array[1]);
		ll.addView(webBrowser);
		return ll;
	}

	private boolean loadTabs() {
		boolean returnbool = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// When the preference is absent, the single built-in "name,url" row is used, giving one
		// tab.
		String spstring = sp.getString(MALL_LIST, "idodo待办,http://www.mall.example");
		String[] arrayRow = StrUtils.stringToArray(spstring, "\n");
		if (arrayRow == null || arrayRow.length <= 0)
			return returnbool;
		for (int i = 0; i < arrayRow.length; i++) {
			String[] arrayColumn = StrUtils.stringToArray(arrayRow[i], "\\,");
			String mallname = "idodo待办";
			String mallurl = "http://www.mall.example";
			// Any row that does not split into exactly two parts falls back to the built-in name
			// and url, so it still produces a tab.
			if (arrayColumn != null && arrayColumn.length == 2) {
				mallname = arrayColumn[0];
				mallurl = arrayColumn[1];
			}
			// The tag carries both values because createTabContent receives only the tag and must
			// recover the url from it.
			TabHost.TabSpec myTab = tabHost.newTabSpec(mallname + "," + mallurl);
			myTab.setIndicator(mallname, null);
			// Passing this activity as the content factory routes every tab's view creation
			// through createTabContent.
			myTab.setContent(this);
			tabHost.addTab(myTab);
			returnbool = true;
		}
		return returnbool;
	}

	private void openSharePanel() {
		String content = "idodo待办-能写工作总结的待办提醒";

		// The screenshot goes to a fixed file name in the temp directory, so each share overwrites
		// the previous image.
		File shareFile = new File(FileUtils.getTempDir() + File.separator + "shoot_pic.png");
		ScreenShot.shoot(this, shareFile);
		// 允许file://地址传给其他应用
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Uri uri = Uri.fromFile(shareFile);

		Intent share_intent = new Intent();
		share_intent.setAction(Intent.ACTION_SEND); // 设置分享行为
		share_intent.putExtra(Intent.EXTRA_TEXT, content); // 添加分享内容
		// 添加分享图片
		share_intent.putExtra(Intent.EXTRA_STREAM, uri);
		share_intent.setType("image/png"); // 分享数据类型
		// Lets the chosen app read the attached image URI.
		share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The chooser makes the user pick the target app on every share.
		startActivity(Intent.createChooser(share_intent, "分享")); // 目标应用选择对话框的标题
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
