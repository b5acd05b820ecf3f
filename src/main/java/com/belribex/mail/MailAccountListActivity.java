/*
 * Screen that lists the saved mail accounts and lets the user add or edit one, or refresh every
 * connection. Tapping a row, or the new-account menu item, opens an entry dialog. The dialog is
 * filled with that row's address and password, or left empty for a new account. A valid address
 * starts TryRightEmailConfiguration, which runs MailAccountManager.writeRightConfig behind a
 * horizontal progress bar. The refresh item starts RefreshConnection, which runs
 * connectAllMailBox. Both tasks write the shared myProgressDialog field, and both rebuild the list
 * adapter when they finish so the list shows the stored accounts again.
 */
package com.belribex.mail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.taskkiller.Constant;
import com.belribex.taskkiller.R;
import com.belribex.utils.DialogHelper;
import com.belribex.utils.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

public class MailAccountListActivity extends ActionBarActivity {
	ListView lstMailAccountList;
	ProgressDialog myProgressDialog;
	/**
	 * Set to true once an address in the dialog passes validation and is handed off to be saved.
	 */
	boolean updateAccount = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_account_list);

		lstMailAccountList = (ListView) findViewById(R.id.lst_mail_account_list);
		MailAccountListAdapter adapter = new MailAccountListAdapter(this);
		lstMailAccountList.setAdapter(adapter);

		// An empty adapter right after creation means no account is stored yet, so the user is
		// told how to add one.
		if (adapter.getCount() == 0) {
			Toast.makeText(this,
					"点右上角按钮添加账号后就可以收邮件啦！", Toast.LENGTH_LONG).show();
		}

		lstMailAccountList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Address and password are read from the tapped row's views rather than
						// from an adapter item, so the row layout must contain both ids.
						TextView txtMailAddress = (TextView) view
								.findViewById(R.id.txt_mail_address);
						TextView txtMailPasword = (TextView) view
								.findViewById(R.id.txt_mail_password);

						// Appending an empty string turns the CharSequence text into a String.
						String emailAddress = (txtMailAddress.getText()) + "";
						String emailPassword = (txtMailPasword.getText()) + "";

						addMailAdress(emailAddress, emailPassword);
					}
				});

		// The Up arrow is turned on only from Honeycomb onward; home taps are handled in
		// onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mail_account_list, menu);

		// Forces every inflated item into the action bar instead of the overflow menu.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			MenuItemCompat.setShowAsAction(menuItem,
					MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up closes this screen, new account opens an empty entry dialog, and refresh reconnects
		// all mailboxes; any other item goes to the superclass.
		if (id == android.R.id.home) {
			this.finish();
		} else if (id == R.id.menu_new_account) {
			addMailAdress("", "");
		} else if (id == R.id.menu_refresh_mail) {
			refreshConnection();
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Offline, this only shows a toast. Online, it inflates the entry form, pre-fills both fields,
	 * focuses the address field and shows a dialog whose OK button validates and saves the
	 * account.
	 */
	private void addMailAdress(String emailAddress, String emailPassword) {
		boolean netStatus = NetworkUtils.isNetworkConnected(this);
		if (!netStatus) {
			Toast.makeText(this, "增加邮箱需要连接网络哦~", Toast.LENGTH_LONG).show();
		} else {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(
					R.layout.mail_account_add_form, null);

			final EditText edtEmail = (EditText) view
					.findViewById(R.id.edt_emailaccount);
			edtEmail.setText(emailAddress);

			final EditText edtPwd = (EditText) view
					.findViewById(R.id.edt_emailpwd);
			edtPwd.setText(emailPassword);

			edtEmail.setFocusable(true);
			edtEmail.setFocusableInTouchMode(true);
			edtEmail.requestFocus();

			new AlertDialog.Builder(this)
					.setTitle("输入邮件地址和密码")
					.setView(view)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@SuppressLint("CommitPrefEdits")
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String email = edtEmail.getText() + "";
									// Only a valid address starts saving and lets the dialog
									// close. setResult gives the launching activity the
									// add-account result code.
									if (MailUtils.isValidMailAddress(email)) {
										writeConfig(edtEmail.getText() + "", edtPwd
												.getText() + "");
										DialogHelper.close(dialog, true);
										setResult(Constant.MAIL_ADD_ACCOUNT_RESULT);
										updateAccount = true;
									} else {
										Toast.makeText(
												getApplicationContext(),
												"邮箱地址格式错误请检查",
												Toast.LENGTH_LONG).show();
										// keep the dialog open so the address can be corrected
										DialogHelper.close(dialog, false);
									}
								}
							})

					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									DialogHelper.close(dialog, true);
								}
							}).show();
		}
	}

	/**
	 * The task takes its inputs from its constructor, so the single empty string passed to execute
	 * carries nothing.
	 */
	private void writeConfig(String email, String password) {
		TryRightEmailConfiguration tryTask = new TryRightEmailConfiguration(
				email, password);
		String[] strParams = new String[] { "" };
		tryTask.execute(strParams);
	}

	private void refreshConnection() {
		boolean netStatus = NetworkUtils.isNetworkConnected(this);
		if (netStatus) {
			RefreshConnection tryTask = new RefreshConnection();
			String[] strParams = new String[] { "" };
			tryTask.execute(strParams);
		} else {
			Toast.makeText(this, "刷新连接需要联网哦！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Tests and saves one account in the background. The bar's maximum is set to
	 * MailAccountManager.getMaxPlanCount, and the dialog is passed to writeRightConfig.
	 */
	private class TryRightEmailConfiguration extends
			AsyncTask<String, Integer, String> {
		String email = "";
		String password = "";

		public TryRightEmailConfiguration(String email, String password) {
			this.email = email;
			this.password = password;
		}

		protected void onPreExecute() {
			// Replaces the activity-wide dialog field, which doInBackground and onPostExecute
			// later read.
			myProgressDialog = new ProgressDialog(MailAccountListActivity.this);
			myProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			myProgressDialog.setTitle("测试连接");
			int maxCount = MailAccountManager.getMaxPlanCount();
			myProgressDialog.setMessage("需要几分钟请耐心等待...轻触取消");
			myProgressDialog.setMax(maxCount);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(true);
			myProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			MailAccountManager manager = new MailAccountManager(
					MailAccountListActivity.this);
			// Nothing is returned from this call, so onPostExecute shows the same "settings done"
			// toast whatever happened inside it.
			manager.writeRightConfig(email, password, myProgressDialog);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(MailAccountListActivity.this,
					"邮箱参数已经设置完毕!", Toast.LENGTH_LONG).show();

			// A fresh adapter makes the list reload the accounts as they were saved.
			MailAccountListAdapter adapter = new MailAccountListAdapter(
					MailAccountListActivity.this);
			lstMailAccountList.setAdapter(adapter);
			myProgressDialog.dismiss();
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Reconnects every stored mailbox in the background behind an indeterminate spinner, then
	 * reloads the list.
	 */
	private class RefreshConnection extends AsyncTask<String, Integer, String> {

		public RefreshConnection() {
		}

		protected void onPreExecute() {
			// The four-argument show builds a dialog that cannot be cancelled, so it stays until
			// onPostExecute dismisses it.
			myProgressDialog = ProgressDialog.show(MailAccountListActivity.this,
					"连接邮箱", "正在刷新连接,请耐心等待...", true);
		}

		@Override
		protected String doInBackground(String... params) {
			MailAccountManager.connectAllMailBox(MailAccountListActivity.this);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(MailAccountListActivity.this, "邮箱连接已经刷新完毕!", Toast.LENGTH_LONG)
					.show();

			MailAccountListAdapter adapter = new MailAccountListAdapter(
					MailAccountListActivity.this);
			lstMailAccountList.setAdapter(adapter);
			myProgressDialog.dismiss();
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Paired with onPause, this reports the start and end of this page to the Umeng analytics
	 * agent under the activity's local class name.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(getLocalClassName());
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd(getLocalClassName());
	}
}
