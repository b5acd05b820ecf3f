/*
 * Runs the app's settings screen: it lays out the preference resources either as one list or as
 * tablet headers with fragments, reacts to taps on keyed preferences, and drives the login,
 * backup, restore and mail-export flows. Taps arrive in onPreferenceTreeClick, which matches the
 * preference key and opens dialogs or other activities, or calls the private helpers. Backup and
 * restore read the logged-in username from the default SharedPreferences, or go through
 * LogonActivity to obtain one, and then hand the work to an AsyncTask. Each task keeps its
 * progress dialog in the shared myProgressDialog field. A restore first asks the server for JSON
 * and falls back to XML when the JSON object is empty; it clears local tables and inserts the
 * returned rows as SQL literals built here. loadUserLogonInfo re-reads the stored username after
 * resume, after activity results and after a backup, so the account, backup and restore items show
 * the current login.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.backup.BackupManager;
import com.belribex.mail.MailUtils;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.ExcelManager;
import com.belribex.utils.InsertSqlBuilder;
import com.belribex.utils.NetworkUtils;
import com.belribex.utils.SPUtils;
import com.belribex.utils.StrUtils;
import com.belribex.utils.Version;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {
	/**
	 * Determines whether to always show the simplified settings UI, where
	 * settings are presented in a single list. When false, settings are shown
	 * as a master/detail two-pane view on tablets. When true, a single pane is
	 * shown on tablets. 手机上的设置界面采取集中排列的方式;平板设备上的设置采取分级排列的方式;
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = false;
	/**
	 * Request code for SetPasswordActivity; onActivityResult uses it to switch the lock off when
	 * no password was saved.
	 */
	static final int SET_PASSWORD = 8887;
	/**
	 * Request code for a login started by backup(); the next value, BACKUP + 1, marks a login
	 * started by restore(), so each flow can continue after the login screen returns.
	 */
	static final int BACKUP = 8888;
	/**
	 * SharedPreferences key for the logged-in account name; an empty string under this key means
	 * nobody is logged in, and every flow here tests it that way.
	 */
	public static final String userLogonUsernameKey = "user_logon_username";

	/**
	 * Holds the progress dialog of the most recently started task; every task's onPostExecute
	 * dismisses whatever this field refers to at that moment.
	 */
	ProgressDialog myProgressDialog;

	/**
	 * Each if below tests one preference key on its own, so at most one branch matches a given
	 * tap, and every tap still reaches super.onPreferenceTreeClick at the end.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			final Preference preference) {

		if (preference.getKey().equals("about_idodo")) {

			LayoutInflater inflater = LayoutInflater.from(this); // 视图容器

			View myAboutMeView = inflater.inflate(R.layout.about_me, null);// 获取自定义布局

			// The version string combines the version name and the numeric version code, for
			// example name 2.1 and code 15 give v2.1(15).
			String versionStr = "版本:v" + Version.getVersion(this) + "("
					+ Version.getVersionCode(this) + ")";
			TextView txtVersion = (TextView) myAboutMeView
					.findViewById(R.id.txtversion);
			txtVersion.setText(versionStr);

			// 获取开发者名称
			final TextView txtDeveloper = (TextView) myAboutMeView
					.findViewById(R.id.txt_programer);
			// The developer label is read from SharedPreferences, with a default for first use, so
			// a name edited earlier survives restarts.
			String developer = SPUtils.getString(this,
					Constant.DEVELOPER_NAME,
					Constant.DEVELOPER_NAME_DEFAULT_VALUE);
			txtDeveloper.setText(developer);
			// Tapping the developer label opens an edit box; the value is saved on confirm and the
			// label updates in place without reopening the about dialog.
			txtDeveloper.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// 点击后可修改developer_text值.

					final EditText txtEditDevelop = new EditText(
							SettingsActivity.this);

					new AlertDialog.Builder(SettingsActivity.this)
							.setTitle("修改")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setView(txtEditDevelop)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Concatenating with an empty string turns the
											// Editable into a String; an empty entry falls back to
											// the default name instead of storing an empty one.
											String value = txtEditDevelop
													.getText() + "";

											if (StrUtils.isEmpty(value)) {
												value = Constant.DEVELOPER_NAME_DEFAULT_VALUE;
											}
											SPUtils.putString(
													SettingsActivity.this,
													Constant.DEVELOPER_NAME,
													value);
											txtDeveloper.setText(value);
											dialog.dismiss();
										}
									}).setNegativeButton("取消", null).show();
				}

			});

			// The about dialog is built only after the developer label and its listener are set
			// up, so the label is live as soon as the dialog shows.
			new AlertDialog.Builder(this)
					.setTitle("关于idodo待办").setIcon(android.R.drawable.ic_dialog_info)
					.setView(myAboutMeView)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();

		}

		// The cooperation page opens only with a network connection; otherwise a toast explains
		// why nothing happened.
		if (preference.getKey().equals("about_cooperate")) {
            if(NetworkUtils.isNetworkConnected(this)) {
                Intent it =new Intent(this,CooperateActivity.class);
                startActivity(it);
            } else {
                Toast.makeText(this,"亲，网络没有连接哦，赶紧打开网络吧.",Toast.LENGTH_LONG).show();
            }

		}

		// The cast to android.text.ClipboardManager works because the clipboard service object
		// extends that older text-only interface; setText replaces any clip already held.
		if (preference.getKey().equals("about_qq")) {
			ClipboardManager clipboardManager = (ClipboardManager) this
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboardManager.setText("123456789");
			Toast.makeText(this, "QQ群号已经复制到剪贴板！", Toast.LENGTH_LONG)
					.show();
		}

		// Same network guard as the cooperation page, checked against the application context
		// before NoticeActivity is started.
		if (preference.getKey().equals("about_help")) {
            if(NetworkUtils.isNetworkConnected(getApplicationContext())) {
                Intent noticeIntent = new Intent(this,NoticeActivity.class);
                startActivity(noticeIntent);
            } else {
                Toast.makeText(this,"需要连接网络哦，请打开网络吧！",Toast.LENGTH_LONG).show();
            }


		}

		// Category management needs no network and no login, so it is opened directly.
		if (preference.getKey().equals("category_manager")) {
			Intent it = new Intent(this, CategoryManagerActivity.class);
			startActivity(it);
		}

		// By the time the framework calls onPreferenceTreeClick, the checkbox has already toggled
		// and saved its value, so the value read here is the new state.
		if (preference.getKey().equals("notifications_unlock_screen")) {

			preference.getPreferenceManager();

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);

			boolean isNotify = sp.getBoolean("notifications_unlock_screen", false);

            // A fresh receiver object is created for each tap; registration and unregistration are
            // both handled inside ScreenActionReceiver using this activity as the context.
            ScreenActionReceiver receiver = new ScreenActionReceiver();
            if(isNotify) {
                receiver.registerScreenActionReceiver(this);

            }else {

                receiver.unRegisterScreenActionReceiver(this);
            }

		}

		// Update checks need a connection; without one only a toast is shown and the update agent
		// is not called.
		if (preference.getKey().equals("about_update")) {

			if (NetworkUtils.isNetworkConnected(this)) {
				UmengUpdateAgent.setUpdateOnlyWifi(false); //在非Wi-Fi网络环境下也进行更新提醒
				UmengUpdateAgent.setUpdateAutoPopup(true); //显示升级对话框窗口
                // Asks the update agent to check immediately; any upgrade prompt comes from the
                // agent's own dialog, so the toast below only confirms that the request was sent.
                UmengUpdateAgent.forceUpdate(this);
				Toast.makeText(this, "已发出请求，有升级会提示您", Toast.LENGTH_LONG).show();

			} else {
				Toast.makeText(this, "需要联网络，为节省流量建议用wifi升级", Toast.LENGTH_LONG)
						.show();
			}
		}

		// As with the unlock-screen switch, the stored flag already reflects the tap; turning the
		// lock off also clears the saved password, so turning it back on requires setting a new
		// one.
		if (preference.getKey().equals("pref_security_switch")) {
			boolean flag = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("pref_security_switch", false);
			if (!flag) {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("password", "");
				editor.commit();
			}
		}

		// The result comes back through onActivityResult under SET_PASSWORD, where an empty
		// password switches the lock off again.
		if (preference.getKey().equals("pref_security_set_password")) {
			Intent intent = new Intent(this, SetPasswordActivity.class);
			startActivityForResult(intent, SET_PASSWORD);
		}
		// Restore shows its own network check and confirmation dialog before anything is deleted.
		if (preference.getKey().equals("data_restore")) {
			restoreDataFromServer();
		}
		// Backup needs a network connection; backup() then either starts BackupTask or sends the
		// user to log in first.
		if (preference.getKey().equals("data_backup")) {
            if(NetworkUtils.isNetworkConnected(getApplicationContext())) {
                backup();
            } else {
                Toast.makeText(this,"需要连接网络哦，请打开网络吧！",Toast.LENGTH_LONG).show();
            }

		}

		// exportToMail checks the network itself before showing the date and category pickers.
		if (preference.getKey().equals("data_export")) {

			exportToMail();
		}

		// One preference toggles between login and logout depending on whether a username is
		// stored.
		if (preference.getKey().equals("user_logon_switch")) {

			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(this);
			String userLogonUsername = settings.getString(
					userLogonUsernameKey, "");
			// No stored username: open the login screen; the summary refresh happens again in
			// onResume when it returns.
			if ("".equals(userLogonUsername)) {
				Intent intent = new Intent(this, LogonActivity.class);
				startActivity(intent);
			} else {
				// Logging out only clears the stored username; local task data and the backup time
				// are left untouched.
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(userLogonUsernameKey, "");
				editor.commit();
				Toast.makeText(getApplicationContext(), "已退出登录",
						Toast.LENGTH_LONG).show();

			}
			// Refreshes the title, summary and enabled state of the account, backup and restore
			// items right after the change.
			loadUserLogonInfo();
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

    /**
     * Handles results from the password screen and from logins started by backup() or restore().
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode,
                data);
        // The password screen may return without saving anything; reading the stored password is
        // how this code finds out.
        if (requestCode == SET_PASSWORD) {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String password = settings.getString("password", "");
            // 密码为空，则取消密码锁定
            if (StrUtils.isEmpty(password)) {

                // The flag is cleared both in SharedPreferences and on the visible checkbox, so
                // the screen and the stored value agree.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("pref_security_switch", false);
                editor.commit();
                CheckBoxPreference prefSecuritySwitch = (CheckBoxPreference) this
                        .findPreference("pref_security_switch");
                prefSecuritySwitch.setChecked(false);
            }

        }

        // Runs for every request code, because any returning screen may have changed the login
        // state.
        loadUserLogonInfo();

        // A result code of 1 from a login started by backup() resumes the backup with the
        // now-stored username.
        if (requestCode == BACKUP && resultCode == 1) {
            backup();
        }

        // A result code of 1 from a login started by restore() restarts restore(), which now finds
        // a username and starts RestoreTask.
        if (requestCode == BACKUP + 1
                && resultCode == 1) {
            restore();
        }


    }


    /**
     * The Up button is enabled on HONEYCOMB and later; onOptionsItemSelected treats a tap on it as
     * a plain finish().
     */
    @SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Show the Up button in the action bar.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

        //首次启动应用以后
        PushAgent.getInstance(this).onAppStart();
        // The preference screen is filled later, in onPostCreate, so nothing here depends on
        // preferences existing yet.
        super.onCreate(savedInstanceState);
	}

	/**
	 * 加载登录数据
	 */
	private void loadUserLogonInfo() {
		// Reads the username each time it runs rather than caching it, so logins, logouts and
		// finished backups made elsewhere are picked up.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String userLogonUsername = settings.getString(userLogonUsernameKey, "");

		// findPreference returns null when the current layout holds no account item, which is the
		// case in the two-pane tablet layout.
		Preference userLogonState = (Preference) this
				.findPreference("user_logon_switch");
		// 大屏的分栏设置界面没有账号和数据两项
		if (userLogonState == null) {
			return;
		}

		// Logged out: backup and restore are disabled, since both need a username to address the
		// server.
		if (StrUtils.isEmpty(userLogonUsername)) {
			userLogonState.setTitle("未登录");
			userLogonState.setSummary("点击登录.登录后自动备份数据.");

			// This branch assumes data_backup and data_restore are on the same screen as
			// user_logon_switch, as they are in the single-list layout built by
			// setupSimplePreferencesScreen.
			Preference backup = findPreference("data_backup");
			backup.setEnabled(false);

			Preference restore = findPreference("data_restore");
			restore.setEnabled(false);

		} else {

			// Logged in: the title shows the account and both data actions are enabled.
			userLogonState.setTitle("账号:" + userLogonUsername);
			userLogonState.setSummary("已登录,点击退出.退出后不再自动备份数据.");

			Preference backup = findPreference("data_backup");
			backup.setEnabled(true);

			Preference restore = findPreference("data_restore");
			restore.setEnabled(true);

			// The restore summary shows the last backup time stored by BackupManager;
			// restoreDataByXML and RestoreTask clear that time after a restore when auto-backup
			// was on.
			String lastBackupTime = settings.getString(BackupManager.AUTO_BACKUP_TIME, "");
			if (StrUtils.isEmpty(lastBackupTime)) {
				restore.setSummary("数据备份时间未知，点击恢复数据");
			} else {
				restore.setSummary("点击恢复到(" + lastBackupTime + ")时的备份");
			}

		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs after onCreate, so the single-list screen is assembled only once the activity is
		// set up; onResume then calls loadUserLogonInfo against the finished screen.
		setupSimplePreferencesScreen();
	}

	/**
	 * Shows the simplified settings UI if the device configuration if the
	 * device configuration dictates that a simplified, single-pane UI should be
	 * shown.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// In two-pane mode the headers and fragments supply the content, so nothing is added here.
		if (!isSimplePreferences(this)) {
			return;
		}

		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		// Add 'general' preferences.
		addPreferencesFromResource(R.xml.pref_general);

		// Add 'user logon' preferences, and a corresponding header.
		PreferenceCategory fakeHeader = new PreferenceCategory(this);
		// Each section gets a PreferenceCategory title before its resource is added, which splits
		// the single list into titled groups in this fixed order.
		fakeHeader.setTitle(R.string.pref_user_logon);
		getPreferenceScreen().addPreference(fakeHeader);
		// The account group must be added before loadUserLogonInfo runs, or findPreference returns
		// null and the account refresh is skipped.
		addPreferencesFromResource(R.xml.pref_user);

		// Add 'data' preferences, and a corresponding header.
		PreferenceCategory fakeHeader1 = new PreferenceCategory(this);
		fakeHeader1.setTitle(R.string.pref_data_restore);
		getPreferenceScreen().addPreference(fakeHeader1);
		addPreferencesFromResource(R.xml.pref_data);

		// Add 'notifications' preferences, and a corresponding header.
		PreferenceCategory fakeHeader2 = new PreferenceCategory(this);
		fakeHeader2.setTitle(R.string.pref_header_notifications);
		getPreferenceScreen().addPreference(fakeHeader2);
		addPreferencesFromResource(R.xml.pref_alarm);

		// Add 'email' preferences, and a corresponding header.
		PreferenceCategory fakeHeader3 = new PreferenceCategory(this);
		fakeHeader3.setTitle(R.string.pref_header_email);
		getPreferenceScreen().addPreference(fakeHeader3);
		addPreferencesFromResource(R.xml.pref_email);

		// 分类管理设置
		PreferenceCategory fakeHeader4 = new PreferenceCategory(this);
		fakeHeader4.setTitle(R.string.pref_category_manager);
		getPreferenceScreen().addPreference(fakeHeader4);
		addPreferencesFromResource(R.xml.pref_category);

		// Add 'security' preferences, and a corresponding header.
		PreferenceCategory fakeHeader5 = new PreferenceCategory(this);
		fakeHeader5.setTitle(R.string.pref_header_security);
		getPreferenceScreen().addPreference(fakeHeader5);
		addPreferencesFromResource(R.xml.pref_security);

		// Add 'about' preferences, and a corresponding header.
		PreferenceCategory fakeHeader6 = new PreferenceCategory(this);
		fakeHeader6.setTitle(R.string.pref_header_about);
		getPreferenceScreen().addPreference(fakeHeader6);
		addPreferencesFromResource(R.xml.pref_about);

		// Bind the summaries of EditText/List/Dialog/Ringtone preferences to
		// their values. When their values change, their summaries are updated
		// to reflect the new value, per the Android Design guidelines.
		bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone"));

		// The summary for the mail address shows the stored value; sendTasksToMail writes to the
		// same email_reciever key, so a saved address shows up here.
		bindPreferenceSummaryToValue(findPreference("email_reciever"));

	}

	/** {@inheritDoc} */
	@Override
	public boolean onIsMultiPane() {
		// Two panes are used only on extra-large screens when the simple layout is not forced, so
		// this and isSimplePreferences never both select the tablet layout.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks out the screen-size bits of screenLayout and compares them with the XLARGE size
		// class; for example a 10-inch tablet reports XLARGE and returns true.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. 判断是否展示简洁设置界面.
	 */
	private static boolean isSimplePreferences(Context context) {
		// ALWAYS_SIMPLE_PREFS is false, so the result depends only on the platform level and the
		// screen size: a phone, or any device below HONEYCOMB, gets the single list.
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context);
	}

	/** {@inheritDoc} */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		// Headers are loaded only for the two-pane layout; in the single-list layout this method
		// leaves target empty.
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	/** 分栏界面只打开本类的设置页 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Accepts only classes nested in this activity, for example
		// SettingsActivity$AboutPreferenceFragment; any other fragment name passed in the intent
		// is refused.
		return fragmentName.startsWith(SettingsActivity.class.getName() + "$");
	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value. 这里在Preferences(偏好设置/参数设置界面开发)中加上一个偏好值变化监听器
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// value.toString() assumes a non-null value; bindPreferenceSummaryToValue passes an
			// empty string when nothing is stored.
			String stringValue = value.toString();

			// For a list preference the summary shows the entry label rather than the stored
			// value; findIndexOfValue gives -1 for an unknown value, which clears the summary.
			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list. 对于集中类型的偏好 必须查找preference中
				// 正确的display 关键字列表.
				ListPreference listPreference = (ListPreference) preference;
				// For example, with entries {Daily, Weekly} and values {1, 7}, a stored 7 gives
				// index 1 and the summary Weekly.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference
						.setSummary(index >= 0 ? listPreference.getEntries()[index]
								: null);

			} else if (preference instanceof RingtonePreference) {
				// For ringtone preferences, look up the correct display value
				// using RingtoneManager.
				if (TextUtils.isEmpty(stringValue)) {
					// Empty values correspond to 'silent' (no ringtone).
					preference.setSummary(R.string.pref_ringtone_silent);

				} else {
					// The ringtone value is a URI string; RingtoneManager looks up its title, and
					// a URI it cannot resolve returns null.
					Ringtone ringtone = RingtoneManager.getRingtone(
							preference.getContext(), Uri.parse(stringValue));

					if (ringtone == null) {
						// Clear the summary if there was a lookup error.
						preference.setSummary(null);
					} else {
						// Set the summary to reflect the new ringtone display
						// name.
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}

			} else {
				// 其他类型，直接设置偏好设置值到 前端的偏好视图显示.
				preference.setSummary(stringValue);
			}
			// Returning true lets the framework save the new value; this listener only updates the
			// summary and never rejects a change.
			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(preference.getKey(),
						""));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the action bar home item is handled here; every other item goes to the superclass.
		int id = item.getItemId();
		// The Up button closes this screen rather than navigating to a parent activity.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void restoreDataFromServer() {
		
		// The network is checked before the confirmation dialog, so an offline user never sees the
		// overwrite warning.
		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
			new AlertDialog.Builder(this)
					.setTitle("警告:危险操作")
					.setMessage("恢复数据将会覆盖手机上的待办数据，确定要操作吗？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@SuppressLint("CommitPrefEdits")
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// restore() may still open LogonActivity first if no username
									// is stored; the confirmation is not asked again after the
									// login returns.
									restore();
								}

							}).setNegativeButton("取消", null).show();
		} else {
			Toast toast = Toast.makeText(getApplicationContext(),
					"网络未连接,请打开网络", Toast.LENGTH_LONG);

			toast.show();
		}
	}

	/**
	 * 通过XML接口恢复数据
	 * 
	 * @param userLogonUsername
	 *            登录账号
	 * @return 恢复成功时为true
	 */
	private boolean restoreDataByXML(String userLogonUsername) {
		// Runs on RestoreTask's background thread when the JSON answer is empty; without a
		// connection it skips everything and returns false.
		if (NetworkUtils.isNetworkConnected(this)) {

			HttpURLConnection urlConn = null;
			InputStreamReader reader = null;
			try {
				// The username is added to the query string as it is and sent as the phone-number
				// parameter.
				String urlStr = "http://www.backup-server.example/servlet/UserServlet?action=restore&phonenumber="
						+ userLogonUsername;

				URL url = new URL(urlStr);
				urlConn = (HttpURLConnection) url.openConnection();

				// 取得输入流，并使用Reader读取
				reader = new InputStreamReader(urlConn.getInputStream(), "GBK");

				// The response is read in chunks of up to 5240 characters and appended to content,
				// so the whole body is held in memory before parsing.
				BufferedReader buffer = new BufferedReader(reader);

				int len = 0;
				char[] data = new char[5240];

				String content = "";
				while ((len = buffer.read(data)) != -1) {
					content += new String(data, 0, len);
				}

				// Refusing DOCTYPE declarations prevents external entities from being resolved; a
				// parser without this feature throws ParserConfigurationException, which is
				// ignored, and parsing goes on with its defaults.
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				// 禁止DOCTYPE声明,防止外部实体注入;解析器不支持时忽略
				try {
					dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				DocumentBuilder builder = dbFactory.newDocumentBuilder();
				// The text decoded from GBK is encoded back to GBK bytes for the parser, so the
				// characters reach the parser in the same encoding the server used.
				ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(
						content.getBytes("GBK"));
				Document doc = builder.parse(tInputStringStream);

				// The root element holds every table as category, task and progress elements,
				// which the three restore helpers look up by tag name.
				Element root = doc.getDocumentElement();
				// 清空和恢复在一个事务里，中途失败时回滚，手机上原有的数据不丢
				DBHelper dbHelper = new DBHelper(this);
				dbHelper.open();
				// BEGIN is issued before the local rows are cleared, and the finally block sends
				// COMMIT only when every helper returned, otherwise ROLLBACK.
				dbHelper.execSQL("BEGIN");
				boolean restored = false;
				try {
					// Order matters: beforeRestore deletes progress, tasks and category, then
					// categories are inserted before tasks and tasks before progress.
					beforeRestore();
					restoreCategory(root);
					restoreTask(root);
					restoreProgress(root);
					afterRestore();
					restored = true;
				} finally {
					// The helpers wrap their failures in RuntimeException, so a bad row leaves
					// restored false here, the ROLLBACK is sent, and the outer catch then returns
					// false.
					dbHelper.execSQL(restored ? "COMMIT" : "ROLLBACK");
				}

				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				final String isAutoBackup = settings.getString(
						BackupManager.AUTO_BACKUP_KEY, "");

				// After a restore the auto-backup flag is reset from 1 to 0 and the stored backup
				// time is cleared, so loadUserLogonInfo reports the backup time as unknown.
				if ("1".equals(isAutoBackup)) {

					SharedPreferences.Editor editor = settings.edit();
					editor.putString(BackupManager.AUTO_BACKUP_KEY, "0");
					editor.putString(BackupManager.AUTO_BACKUP_TIME, "");
					editor.commit();

				}
				// True only when the fetch, the parse and all inserts completed; any exception
				// falls through to the false at the end.
				return true;

			} catch (Exception e) {
				// Network, parse and SQL errors are only logged here; the caller learns of them
				// through the false return value.
				e.printStackTrace();
			} finally {
				try {
					reader.close();
					urlConn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		// Reached with no connection or after a caught exception.
		return false;

	}

	/**
	 * 恢复category
	 * 
	 * @param root
	 *            XML数据
	 */
	private void restoreCategory(Element root) {
		// Any failure here becomes a RuntimeException, so restoreDataByXML sees it and rolls back.
		try {
			// Each category element is one table; its element children are rows, and whitespace
			// text nodes between them are skipped.
			NodeList nodelist = root.getElementsByTagName("category");
			int size = nodelist.getLength();
			for (int i = 0; i < size; i++) {

				Node table = nodelist.item(i); // 便利每一个表
				NodeList rows = table.getChildNodes(); // 取到每一个表的行
				// An empty table element is skipped entirely, so no INSERT is run for it.
				if (rows != null && rows.getLength() > 0) {
					// values collects one tuple per row so that a whole table goes into a single
					// multi-row INSERT.
					String values = "";
					// 循环表的每一行数据
					for (int j = 0; j < rows.getLength(); j++) {
						String tmp = "";
						Node row = rows.item(j);

						// Only text nodes are skipped; every other child is treated as a row whose
						// own children are fields.
						if (row.getNodeType() != Node.TEXT_NODE) {
							NodeList fields = row.getChildNodes();// 取得每一行数据中的列
							for (int k = 0; k < fields.getLength(); k++) {

								String fieldName = fields.item(k).getNodeName();

								// The id field must come before category within a row, because it
								// starts the tuple with an opening bracket and discards anything
								// collected earlier.
								if ("id".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									// For example id 3 and category Work produce (3,'Work');
									// sqlNumber leaves 3 unquoted and sqlEscapeString quotes and
									// escapes the name.
									tmp = "(" + sqlNumber(fieldValue) + ',';
								}
								if ("category".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();

									// Quotes inside the name are doubled by sqlEscapeString, so a
									// name like Bob's becomes 'Bob''s' and cannot end the string
									// early.
									tmp += DatabaseUtils.sqlEscapeString(fieldValue) + ")";
								}

							}

							// The first tuple is taken as is and later ones are joined with
							// commas, e.g. (1,'Work'),(2,'Home').
							if ("".equals(values)) {
								values = tmp;
							} else {
								values += "," + tmp;
							}

						}

					}

					// The column list is fixed to id and category, so each tuple must carry
					// exactly these two values in this order.
					String sql = "insert into category(id,category) values"
							+ values;

					// A new helper is opened and closed for each table element; the surrounding
					// BEGIN is what groups these writes.
					DBHelper dbHelper = new DBHelper(this);
					dbHelper.open();
					dbHelper.execSQL(sql);
					dbHelper.closeclose();

				}

			}

		} catch (Exception e) {

			// Rethrown unchecked so the caller's finally sees the failure and rolls back.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 恢复任务数据.
	 * 
	 * @param root
	 *            XML根数据
	 */
	private void restoreTask(Element root) {
		// Unlike categories, tasks are inserted one row per statement, all through a single helper
		// opened before the loop.
		try {
			NodeList nodelist = root.getElementsByTagName("task");
			int size = nodelist.getLength();
			// The helper is closed only after the loop; an exception skips closeclose and goes
			// straight to the RuntimeException below.
			DBHelper dbHelper = new DBHelper(this);
			dbHelper.open();

			for (int i = 0; i < size; i++) {

				Node table = nodelist.item(i); // 便利每一个表
				NodeList rows = table.getChildNodes(); // 取到每一个表的行
				if (rows != null && rows.getLength() > 0) {

					// 循环表的每一行数据
					for (int j = 0; j < rows.getLength(); j++) {
						// values restarts for every row, so each row produces its own INSERT.
						String values = "";
						Node row = rows.item(j);
						// Whitespace text nodes between rows are skipped, as in restoreCategory.
						if (row.getNodeType() != Node.TEXT_NODE) {
							NodeList fields = row.getChildNodes();// 取得每一行数据中的列
							for (int k = 0; k < fields.getLength(); k++) {

								String fieldName = fields.item(k).getNodeName();

								// Fields are appended in the order they appear in the XML, while
								// the column list below is fixed, so the server must send them in
								// that order: id first and attachment_name last.
								if ("id".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									// id opens the tuple with a bracket; every later field adds
									// its value and a comma, and attachment_name closes the
									// bracket.
									values = "(" + sqlNumber(fieldValue) + ',';
								}

								if ("content".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									// Text columns such as content go through sqlEscapeString, so
									// quotes inside a task's text are escaped.
									values += DatabaseUtils.sqlEscapeString(fieldValue) + ",";
								}

								if ("tasktype".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									// Numeric columns go through sqlNumber; a value like 2 is
									// written bare, while an empty or non-numeric value is written
									// as a quoted string.
									values += sqlNumber(fieldValue) + ",";
								}
								if ("createtime".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									values += DatabaseUtils.sqlEscapeString(fieldValue) + ",";
								}

								if ("warningtype".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									values += sqlNumber(fieldValue) + ",";
								}
								if ("nextwarningtime".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									values += DatabaseUtils.sqlEscapeString(fieldValue) + ",";
								}

								if ("status".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									values += sqlNumber(fieldValue) + ",";
								}
								if ("priority".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									values += sqlNumber(fieldValue) + ",";
								}
								if ("alert_rate".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									values += sqlNumber(fieldValue) + ",";
								}
								if ("alert_before".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									values += sqlNumber(fieldValue) + ",";
								}

								if ("alert_time".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									values += DatabaseUtils.sqlEscapeString(fieldValue) + ",";
								}

								if ("last_datetime".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									values += DatabaseUtils.sqlEscapeString(fieldValue) + ",";
								}

								if ("category_id".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									values += sqlNumber(fieldValue) + ",";
								}

								if ("duration".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									values += sqlNumber(fieldValue) + ",";
								}
								if ("parent_id".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									values += sqlNumber(fieldValue) + ",";
								}
								if ("content_type".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									values += sqlNumber(fieldValue) + ",";
								}
								if ("attachment_name".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									// attachment_name closes the tuple; for a full row the result
									// reads like (12,'Call back',0,...,'').
									values += DatabaseUtils.sqlEscapeString(fieldValue) + ")";
								}

							}

							// Seventeen columns are listed here, so a row must supply all
							// seventeen fields, or the number of values will not match.
							String sql = "insert into tasks(id,content,tasktype,createtime,warningtype,nextwarningtime,status,priority,alert_rate,alert_before,alert_time,last_datetime,category_id,duration,parent_id,content_type,attachment_name) values"
									+ values;

							// One statement per row; a failure on any row ends the whole restore
							// through the RuntimeException below.
							dbHelper.execSQL(sql);
						}

					}

				}

			}

			// Closed only after every task element has been processed.
			dbHelper.closeclose();

		} catch (Exception e) {

			// Rethrown unchecked so restoreDataByXML rolls back and returns false.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 恢复任务进度数据
	 * 
	 * @param root
	 *            XML根数据
	 */
	private void restoreProgress(Element root) {

		try {
			// Progress rows follow the same table, row and field layout as categories and are
			// inserted one multi-row INSERT per progress element.
			NodeList nodelist = root.getElementsByTagName("progress");
			int size = nodelist.getLength();

			for (int i = 0; i < size; i++) {

				Node table = nodelist.item(i); // 便利每一个表
				NodeList rows = table.getChildNodes(); // 取到每一个表的行
				if (rows != null && rows.getLength() > 0) {

					// Collects every row's tuple for one table element, joined by commas.
					String values = "";
					// 循环表的每一行数据
					for (int j = 0; j < rows.getLength(); j++) {
						String tmp = "";
						Node row = rows.item(j);
						if (row.getNodeType() != Node.TEXT_NODE) {

							NodeList fields = row.getChildNodes();// 取得每一行数据中的列
							for (int k = 0; k < fields.getLength(); k++) {

								String fieldName = fields.item(k).getNodeName();

								if ("id".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									// id starts the tuple, so it must be the first field of each
									// progress row.
									tmp = "(" + sqlNumber(fieldValue) + ',';
								}
								if ("taskid".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									tmp += sqlNumber(fieldValue) + ",";
								}
								if ("reportcontent".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();

									tmp += DatabaseUtils.sqlEscapeString(fieldValue) + ",";
								}
								if ("reportuserid".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									tmp += sqlNumber(fieldValue) + ",";
								}
								if ("reporttime".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									tmp += DatabaseUtils.sqlEscapeString(fieldValue) + ",";
								}
								if ("last_datetime".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									tmp += DatabaseUtils.sqlEscapeString(fieldValue) + ",";
								}
								if ("type".equals(fieldName)) {
									String fieldValue = fields.item(k)
											.getTextContent();
									// type is the last column and closes the tuple; a row with all
									// seven fields gives (5,12,'Done',1,'...','...',0).
									tmp += sqlNumber(fieldValue) + ")";
								}

							}
							// The first tuple is stored as is and the rest are appended after a
							// comma.
							if ("".equals(values)) {
								values = tmp;
							} else {
								values += "," + tmp;
							}

						}

					}

					// Seven fixed columns; the XML fields must appear in this same order for the
					// values to line up.
					String sql = "insert into progress(id,taskid,reportcontent,reportuserid,reporttime,last_datetime,type) values"
							+ values;

					DBHelper dbHelper = new DBHelper(this);
					dbHelper.open();
					dbHelper.execSQL(sql);
					dbHelper.closeclose();

				}

			}

		} catch (Exception e) {

			// Rethrown unchecked so the XML restore's finally issues ROLLBACK.
			throw new RuntimeException(e);
		}

	}

	/**
	 *	 恢复数据的前期数据处理
	 */
	private void beforeRestore() {
		// First Clear the all task datas.
		DBHelper dbHelper = new DBHelper(this);
		// Runs inside the BEGIN started by restoreDataByXML, before any inserts.
		dbHelper.open();
		// progress rows are deleted first, then tasks, then categories, the reverse of the insert
		// order.
		String deleteTableSql1 = "delete from progress";
		dbHelper.execSQL(deleteTableSql1);

		String deleteTableSql2 = "delete from tasks";
		dbHelper.execSQL(deleteTableSql2);

		// After this call all three tables are empty until the restore helpers refill them.
		String deleteTableSql3 = "delete from category";
	
		dbHelper.execSQL(deleteTableSql3);

		
		dbHelper.closeclose();
	}

	private void afterRestore() {

	}

	/**
	 * 数字列的SQL字面量,非数字内容按字符串写入
	 */
	private static String sqlNumber(String value) {
		// A value is written bare only if it is NULL in any letter case or a plain number such as
		// 42, -3.5, .5 or 1e3; anything else, including an empty string, is quoted. A null
		// argument is not allowed, since matches would throw NullPointerException.
		if ("null".equalsIgnoreCase(value)
				|| value.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
			return value;
		}
		// For example abc becomes 'abc', so a number column that receives text gets a quoted
		// string literal instead of raw SQL.
		return DatabaseUtils.sqlEscapeString(value);
	}

	/**
	 * 表名或列名的SQL标识符
	 */
	private static String sqlName(String name) {
		// Wraps a name in double quotes and doubles any quote inside it, e.g. my"tab becomes
		// "my""tab", so table and column names from JSON stay identifiers.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

    /**
     * 启动RestoreTask.
     */
	private void restore() {

		// Both restore paths begin here: the confirmation dialog and a login that returned with
		// result code 1.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		String userLogonUsername = settings.getString(userLogonUsernameKey, "");
		// With a stored username the restore starts at once; the empty-string argument to execute
		// is not read by doInBackground.
		if (StrUtils.isNotEmpty(userLogonUsername)) {
			new RestoreTask(userLogonUsername).execute("");

		} else {
			// The FROM extra tells LogonActivity that the login was started by a restore; request
			// code BACKUP + 1 sends its result back to restore().
			Intent intent = new Intent(this, LogonActivity.class);
			intent.putExtra("FROM", "RESTORE");
			startActivityForResult(intent, BACKUP + 1);
		}
	}

    /**
     * 开启BackupTask
     */
	private void backup() {

		// 备份.

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Same pattern as restore(): use the stored account, or ask the user to log in first.
		String userLogonUsername = settings.getString(userLogonUsernameKey, "");
		if (StrUtils.isNotEmpty(userLogonUsername)) {
			new BackupTask(userLogonUsername).execute("");

		} else {
			Intent intent = new Intent(this, LogonActivity.class);
			// Request code BACKUP makes onActivityResult call backup() again when the login
			// returns result code 1.
			startActivityForResult(intent, BACKUP);
		}
	}

	/**
	 * 将未完成待办导出邮件.
	 */
	private void exportToMail() {

        //需要网络连接才能发送邮件
        if(NetworkUtils.isNetworkConnected(this)) {

            // All categories start checked, so by default the export covers every category.
            final Category category = new Category(this);
            final String[] mItems = category.getCategories();

            final boolean[] mItemsValues = new boolean[mItems.length];


            for (int i = 0; i < mItemsValues.length; i++) {
                mItemsValues[i] = true;
            }

            LayoutInflater myInflater = LayoutInflater.from(this);
            View dateSelector = myInflater.inflate(
                    R.layout.tasks_sendmail_form, null);

            // The picker preselects a start date in the past; its value is read only when the
            // category dialog is confirmed.
            final DatePicker dp = (DatePicker) dateSelector
                    .findViewById(R.id.sendto_finished_date_selector);

            // 附加选择器,上个月的今天
            int y = DateTimeUtils.getCurrentYear();
            // m ends two below DateTimeUtils.getCurrentMonth(); DatePicker counts months from
            // zero, so a returned 3 gives picker month 1.
            int m = DateTimeUtils.getCurrentMonth() - 1;
            int d = DateTimeUtils.getCurrentDay();

            m--; // m-1
            // The date-change listener does nothing; the chosen date is read from dp when the
            // category dialog is confirmed.
            dp.init(y, m, d, new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                }

            });

            // The confirm action sits in the neutral slot and the positive slot holds the cancel
            // button, whose null listener just closes the dialog.
            new AlertDialog.Builder(this).setTitle("选择开始日期").
                    setView(dateSelector).setIcon(android.R.drawable.ic_dialog_info)
                    .setNeutralButton("确定",

                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                    // The category dialog opens only after the date is confirmed;
                                    // it shares mItemsValues, so ticks change the same array that
                                    // buildCategroryRange reads.
                                    new AlertDialog.Builder(
                                            SettingsActivity.this)
                                            .setTitle(
                                                    "选择待办类别")
                                            .setMultiChoiceItems(
                                                    mItems,
                                                    mItemsValues,
                                                    new DialogInterface.OnMultiChoiceClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which,
                                                                boolean isChecked) {
                                                            // which is the index of the tapped item in mItems,
                                                            // so each tick updates the matching entry.
                                                            mItemsValues[which] = isChecked;
                                                        }

                                                    })
                                            .setIcon(
                                                    android.R.drawable.ic_dialog_info)
                                            .setNeutralButton(
                                                    "确定",

                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            // dp.getMonth() counts from zero, so one is added
                                                            // before formatting; picker month 1 gives month 2.
                                                            String dateStr = DateTimeUtils.getFormatDate(dp
                                                                            .getYear(),
                                                                    dp.getMonth() + 1,
                                                                    dp.getDayOfMonth());

                                                            String range = buildCategroryRange(
                                                                    category,
                                                                    mItems,
                                                                    mItemsValues);

                                                            // An empty third argument means the export is not
                                                            // tied to a recipient here; the address is chosen in
                                                            // sendTasksToMail.
                                                            sendTasksToMail(dateStr, range, "");

                                                            dialog.dismiss();
                                                        }

                                                    })
                                            .show();

                                }

                            }).setPositiveButton("取消", null).show();
        } else {
            Toast.makeText(this,"亲,导出待办需要连接网络哦~",Toast.LENGTH_LONG).show();
        }



	}

	/**
	 * @param category
	 *            类别对象
	 * @param mItems
	 *            类别名称数组
	 * @param mItemsValues
	 *            已选择的数组
	 * @return 以逗号分隔的已选类别ID
	 */
	private String buildCategroryRange(Category category, String[] mItems,
			boolean[] mItemsValues) {
		// Builds the id list from the ticked names; for items {Work, Home, Study} ticked {true,
		// false, true} with ids 1, 2 and 3 the result is 1,3.
		String tempStr = "";
		for (int i = 0; i < mItems.length; i++) {
			if (mItemsValues[i]) {
				// The first match is stored without a leading comma; later matches add a comma
				// before the id.
				if ("".equals(tempStr)) {
					tempStr = category.getCategoryIdByName(mItems[i]);
				} else {
					tempStr += "," + category.getCategoryIdByName(mItems[i]);
				}
			}
		}
		// Returns an empty string when nothing is ticked.
		return tempStr;
	}

	/**
	 * @param date
	 *            开始日期
	 * @param range
	 *            类别范围
	 * @param mailto
	 */
	public void sendTasksToMail(String date, String range, String mailto) {
		// The saved address is read from the same email_reciever key that the email preference
		// edits.
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		final String emailAddress = settings.getString("email_reciever", "");
		ExcelManager excel = new ExcelManager(this);

		// The spreadsheet is built before any address check, so the file exists even if the user
		// later cancels the address dialog.
		File file = excel.export(date, range, mailto);

		final List<String> fileList = new ArrayList<String>();
		fileList.add(file.getAbsolutePath());
		// An empty or malformed saved address triggers a prompt prefilled with the current value;
		// a valid one sends immediately.
		if (StrUtils.isEmpty(emailAddress)
				|| !MailUtils.isValidMailAddress(emailAddress)) {

			final EditText txtEmail = new EditText(this);
			txtEmail.setText(emailAddress);
			txtEmail.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

			new AlertDialog.Builder(this).setTitle("填写邮件地址")
					.setView(txtEmail).setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("发送", new DialogInterface.OnClickListener() {
						@SuppressLint("CommitPrefEdits")
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String address = txtEmail.getText().toString();
							// Only a valid address is saved and used; it replaces the stored
							// value, so the next export sends without asking.
							if (StrUtils.isNotEmpty(address)
									&& MailUtils.isValidMailAddress(address)) {
								// 保存邮件地址
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("email_reciever", address);
								editor.commit();

								sendEmail(address, fileList);
								dialog.dismiss();
							} else {

								// An invalid entry shows a toast and closes the dialog; nothing is
								// sent until the user exports again.
								Toast.makeText(SettingsActivity.this,
										"请输入正确的邮件地址", Toast.LENGTH_LONG).show();
								dialog.cancel();
							}

						}
					}).setNegativeButton("取消", null).show();
		} else {

			// With a valid saved address the send starts straight away, without asking.
			sendEmail(emailAddress, fileList);
		}
	}

	private void sendEmail(String email, List<String> fileNames) {

		// Checks the connection once more, since the address prompt may have stayed open for a
		// while.
		if (NetworkUtils.isNetworkConnected(this)) {
			new SendTodoListTask(email, fileNames).execute("");
		} else {
			Toast.makeText(this, "给邮箱发送待办清单需要网络,请连接网络",
					Toast.LENGTH_LONG).show();
		}

	}

    @Override
    public void onResume() {
        super.onResume();


        // Refreshing on every resume brings the account summary up to date after returning from
        // LogonActivity, even when no result was delivered.
        loadUserLogonInfo();
        // Page start and resume here are matched by page end and pause in onPause, so the
        // analytics agent measures the time spent on this screen.
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page span begun in onResume, using the same local class name.
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);

    }

    /**
	 * This fragment shows general preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Two-pane detail page for the general settings; it holds the same items the single
			// list adds first.
			addPreferencesFromResource(R.xml.pref_general);

		}
	}

	/**
	 * This fragment shows notification preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class NotificationPreferenceFragment extends
			PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The ringtone summary is bound after the resource is loaded, because findPreference
			// needs the items to exist.
			addPreferencesFromResource(R.xml.pref_alarm);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value, per the Android Design
			// guidelines.
			bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone"));

		}
	}

	/**
	 * This fragment shows security preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SecurityPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The security switch and password entries come from this resource.
			addPreferencesFromResource(R.xml.pref_security);
		}
	}

	/**
	 * This fragment shows email preferences only. It is used when the activity
	 * is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class EmailPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The email_reciever summary is bound after the resource is added, for the same reason
			// as the ringtone summary.
			addPreferencesFromResource(R.xml.pref_email);

			// Bind the summaries of EditText/List/Dialog/Ringtone preferences
			// to their values. When their values change, their summaries are
			// updated to reflect the new value, per the Android Design
			// guidelines.
			bindPreferenceSummaryToValue(findPreference("email_reciever"));
		}
	}

	/**
	 * This fragment shows about preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class AboutPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Two-pane detail page for the about items; taps still go to onPreferenceTreeClick.
			addPreferencesFromResource(R.xml.pref_about);
		}
	}

	/**
	 * 备份数据.
	 * 
	 */
	private class BackupTask extends AsyncTask<String, Integer, String> {
		/**
		 * The account is captured when the task is created, so a logout during the backup does not
		 * change whose data is sent.
		 */
		String userLogonUsername = "";

		public BackupTask(String userLogonUsername) {
			this.userLogonUsername = userLogonUsername;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate; it also becomes the shared myProgressDialog that
			// onPostExecute dismisses.
			myProgressDialog = ProgressDialog.show(SettingsActivity.this,
					"备份数据", "正在备份...轻触隐藏窗口", true);
			// 允许用户取消备份操作,但取消后也不退出，只是等待待办数据备份完毕自动取消.
			myProgressDialog.setCancelable(true);
			// Cancelling only hides the dialog; the backup keeps running and the result toast
			// still appears.
			myProgressDialog.setCanceledOnTouchOutside(true);
		}

		/**
		 * BackupManager does the upload on the background thread; its boolean result is turned
		 * into the message that onPostExecute shows.
		 */
		@Override
		protected String doInBackground(String... params) {
			// 备份数据:进行备份操作
			BackupManager backupManger = new BackupManager(SettingsActivity.this,
					this.userLogonUsername);
			// 备份数据.
			return backupManger.backup() ? "数据备份成功!" : "数据备份失败!";
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// 暂时不需要处理

		}

		@Override
		protected void onPostExecute(String result) {
			// 提示数据备份结果
			Toast.makeText(SettingsActivity.this, result, Toast.LENGTH_LONG)
					.show();

			// Dismissing an already hidden dialog is harmless, so this works whether or not the
			// user hid it.
			myProgressDialog.dismiss();

			// Refreshes the restore summary, which shows the last backup time when one is stored.
			loadUserLogonInfo();

		}

		@Override
		protected void onCancelled() {

		}

	}

	/**
	 * 恢复数据任务,异步执行
	 * 
	 */
	private class RestoreTask extends AsyncTask<String, Integer, String> {
		/**
		 * The account whose server copy is restored, fixed when the task is created.
		 */
		String userLogonUsername = "";

		public RestoreTask(String userLogonUsername) {
			this.userLogonUsername = userLogonUsername;
		}

		@Override
		protected void onPreExecute() {
			// The four-argument ProgressDialog.show makes the dialog non-cancelable, so it stays
			// up until onPostExecute dismisses it.
			myProgressDialog = ProgressDialog.show(SettingsActivity.this,
					"恢复数据", "正在恢复数据,请稍侯...", true);
			// 不允许通过轻触或手机back按钮隐藏对话框的方式来取消对话框,直到数据恢复完毕,防止误操作.
		}

		@Override
		protected String doInBackground(String... params) {
			// With this set to true, the network check alone decides whether the restore runs.
			boolean dateTimeHasPast = true;

			if (NetworkUtils.isNetworkConnected(SettingsActivity.this) && dateTimeHasPast) {

				HttpURLConnection urlConn = null;
				InputStreamReader reader = null;
				// The JSON form of the backup is requested first; the XML form is used only when
				// the JSON object is empty.
				try {

					// 先尝试使用JSON方式进行恢复，如果没有JSON数据再使用XML方式进行恢复.
					String urlStr = "http://www.backup-server.example/servlet/UserServlet?action=restore&type=json"
							+ "&phonenumber=" + userLogonUsername;

					URL url = new URL(urlStr);

					urlConn = (HttpURLConnection) url.openConnection();
					// The response is decoded as GBK and read in 5240-character chunks, the same
					// way as in the XML path.
					reader = new InputStreamReader(urlConn.getInputStream(),"GBK");

					BufferedReader buffer = new BufferedReader(reader);
					int len = 0;
					char[] data = new char[5240];

					String content = "";
					while ((len = buffer.read(data)) != -1) {
						content += new String(data, 0, len);

					}
					// 格式为"长度|内容",长度不符时放弃恢复
					int pos = content.indexOf("|");
					// The body must look like length|payload: for 12|{"tasks":[]} the length 12
					// matches the 12 characters of the JSON. With no separator, indexOf gives -1
					// and substring throws, which ends in the catch.
					int sNum = Integer.parseInt(content.substring(0, pos));

					String tmpContent = content.substring(pos + 1);
					int cNum = tmpContent.length();
					// A length mismatch aborts before anything local is deleted; the empty-string
					// result makes onPostExecute report a failure.
					if (sNum != cNum) {
						return "";
					}

					// JSON为空时改用XML方式进行恢复
					JSONObject jsonObj = JSONObject.fromObject(tmpContent);

					// An empty JSON object means no JSON backup; the XML path then runs, with true
					// mapped to null for success and false to the empty string for failure.
					if (jsonObj.isEmpty()) {
						return restoreDataByXML(userLogonUsername) ? null : "";
					}

					// 逐表恢复数据，各表在一个事务里，中途失败时回滚，手机上原有的数据不丢
					DBHelper dbHelper = new DBHelper(SettingsActivity.this);
					// BEGIN is sent before any table is cleared; the finally block commits only
					// after every table has been restored.
					dbHelper.open();
					dbHelper.execSQL("BEGIN");
					boolean restored = false;
					try {
						// Each key of the JSON object is a table name; only tables named in the
						// answer are cleared and refilled, and other local tables keep their rows.
						for (Iterator<?> iterator = jsonObj.keys(); iterator
								.hasNext();) {
							String tableName = iterator.next() + "";

							String tableContent = jsonObj.getString(tableName);

							// restoreTable empties the named table and then inserts each row; any
							// exception there skips restored = true.
							restoreTable(tableName, tableContent);
						}
						restored = true;
					} finally {
						// COMMIT when the loop finished, otherwise ROLLBACK; the exception then
						// reaches the catch, which returns an empty string.
						dbHelper.execSQL(restored ? "COMMIT" : "ROLLBACK");
					}

					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                    String isAutoBackup = settings.getString(BackupManager.AUTO_BACKUP_KEY, "");

					// As in the XML path, the auto-backup flag is reset from 1 to 0 and the backup
					// time cleared after a restore.
					if ("1".equals(isAutoBackup)) {

						SharedPreferences.Editor editor = settings.edit();
						editor.putString(BackupManager.AUTO_BACKUP_KEY, "0");
						editor.putString(BackupManager.AUTO_BACKUP_TIME, "");
						editor.commit();

					}

				} catch (Exception e) {

					e.printStackTrace();
					// Any exception, from parsing the length to a failed insert, returns an empty
					// string, which onPostExecute reports as a failure.
					return "";
				} finally {
					try {
						reader.close();
						urlConn.disconnect();
					} catch (Exception e) {

						e.printStackTrace();
					}
				}

			}

            // Falling out of the network branch returns null, which onPostExecute reads as
            // success.
            return null;

		}

		/**
		 * 根据表内容，恢复表数据.
		 * 
		 * @param tableName
		 *            表名
		 * @param tableContent
		 *            表内容
		 */
		private void restoreTable(String tableName, String tableContent) {

			// A separate helper for each table; the writes run after the BEGIN sent in
			// doInBackground.
			DBHelper dbHelper = new DBHelper(SettingsActivity.this);
			dbHelper.open();
			// 首先清空表
			String deleteSql = "DELETE FROM " + sqlName(tableName);
			// The table is emptied before the rows are inserted, so the result holds only the
			// server's rows; sqlName quotes the table name taken from the JSON key.
			dbHelper.execSQL(deleteSql);

			// tableContent中存储的是行的json对象

			JSONArray rows = JSONArray.fromObject(tableContent);

			// Each row is a JSON array of column objects, each with CN for the name, CT for the
			// type and CV for the value.
			for (int i = 0; i < rows.size(); i++) {
				// 一个行对象，可以看作是一个数组，该数组包含列多个json对象，每个json对象代表一个列
				JSONArray columns = rows.getJSONArray(i);
				// Names and values are collected in matching order, so the nth name always pairs
				// with the nth value.
				StringBuilder columnNames = new StringBuilder();
				StringBuilder columnValues = new StringBuilder();

				// 取到每一个行对象data——JSONArray，将data转换成JSON数组，然后解析，最终获得
				// 所有的列数据。
				for (int j = 0; j < columns.size(); j++) {
					JSONObject column = columns.getJSONObject(j);
					String columName = column.getString("CN");

					// The type is upper-cased before the comparison, so text, Text and TEXT are
					// all treated as text.
					String columType = column.getString("CT").toUpperCase();
					String columValue = column.getString("CV");

					// A comma goes before every column except the first, in both lists at once.
					if (j > 0) {
						columnNames.append(',');
						columnValues.append(',');
					}
					columnNames.append(sqlName(columName));
					// TEXT columns are always quoted; any other type goes through sqlNumber, which
					// writes numbers and NULL bare and quotes anything else.
					if ("TEXT".equals(columType)) {
						columnValues.append(DatabaseUtils.sqlEscapeString(columValue));
					} else {
						columnValues.append(sqlNumber(columValue));
					}
				}

				// For example a row [{CN:id,CT:integer,CV:5},{CN:content,CT:text,CV:Buy milk}] in
				// table tasks gives INSERT INTO "tasks" ("id","content") VALUES (5,'Buy milk').
				String sql = "INSERT INTO " + sqlName(tableName) + " ("
						+ columnNames + ") VALUES (" + columnValues + ")";

				// 插入该行数据到表中.
				dbHelper.execSQL(sql);

			}


			// Closed after the last row; an exception before this point goes back to
			// doInBackground's catch.
			dbHelper.closeclose();

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// 暂时不需要处理

		}

		@Override
		protected void onPostExecute(String result) {
			// null为恢复成功,""为恢复失败
			if (result != null) {
				// A failed restore dismisses the dialog, shows a toast and keeps the settings
				// screen open.
				myProgressDialog.dismiss();
				Toast.makeText(SettingsActivity.this, "数据恢复失败,请稍后重试!", Toast.LENGTH_LONG).show();
				return;
			}

            // 提示数据恢复成功
            Toast.makeText(SettingsActivity.this, "数据恢复成功!", Toast.LENGTH_LONG)
                    .show();

            // After a successful restore the dialog is dismissed and the settings screen finishes.
            myProgressDialog.dismiss();

            //退出下本软件
            finish();

		}

		@Override
		protected void onCancelled(String result) {

		}



	}

	/**
	 * 发送TodoList到邮箱
	 * 
	 */
	private class SendTodoListTask extends AsyncTask<String, Integer, String> {
		/**
		 * Address and attachment paths are fixed when the task is created; doInBackground reads
		 * only these fields.
		 */
		String email = "";
		List<String> fileNames;

		/**
		 * fileNames holds absolute paths of the exported files, as built in sendTasksToMail.
		 */
		public SendTodoListTask(String email, List<String> fileNames) {
			this.email = email;
			this.fileNames = fileNames;
		}

		@Override
		protected void onPreExecute() {
			// The message names the target address; the dialog is stored in the shared field that
			// onPostExecute dismisses.
			myProgressDialog = ProgressDialog.show(SettingsActivity.this,
					"发送待办清单", "正在给" + email + "发送待办清单,请稍侯...", true);

		}

		@Override
		protected String doInBackground(String... params) {
			// The address is checked again on the background thread; an invalid one returns null
			// without calling sendMail.
			if (MailUtils.isValidMailAddress(email)) {

				// 发送成功返回邮箱，失败返回null
				if (MailUtils.sendMail(email, "idodo待办给您发送的待办清单，详细内容见附件，请查收！",
						"idodo待办给您发送的待办清单，详细内容见附件，请查收！", fileNames, true)) {
					// The address is returned on success and null on failure, and onPostExecute
					// picks its toast text from that.
					return email;
				}

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// 暂时不需要处理

		}

		@Override
		protected void onPostExecute(String result) {
			// The toast text is chosen only by whether the result is null; the address in the
			// success message comes from the email field.
			Toast.makeText(SettingsActivity.this, result != null ?
					"待办清单已发到" + email + "邮箱,请查收!" : "待办清单发送失败,请稍后再试!", Toast.LENGTH_LONG).show();

			myProgressDialog.dismiss();

		}

		@Override
		protected void onCancelled() {

		}
	}

}
