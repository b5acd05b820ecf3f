/*
 * Shows the newest stored mails in a pull-to-refresh list and lets the user open, forward or
 * delete a mail, or add it to the to-do list. Each reload replaces the activity's MailListAdapter,
 * which queries the mail table as soon as it is constructed. onCreate and onResume load ten rows,
 * a pull-down loads up to 9999, and a finished download from all accounts reloads ten. Row clicks
 * read their values back from the tapped row's text views, while context-menu actions read them
 * from the adapter at the pressed position. Network checks gate the download, delete and forward
 * actions, and toasts report the outcome.
 */
package com.belribex.mail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.taskkiller.Constant;
import com.belribex.taskkiller.R;
import com.belribex.taskkiller.listview.PullToRefreshListView;
import com.belribex.utils.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;

public class MailListActivity extends ListActivity {

	/**
	 * Item ids for the long-press menu; onContextItemSelected compares the selected item's id with
	 * these to pick an action.
	 */
	static int MENU_ADD_TASK = 1;
	static int MENU_FORWORD_MAIL = 2;
	static int MENU_DELETE_MAIL = 3;
	/**
	 * Intent extra keys passed to MailDetailActivity when a row is opened.
	 */
	public static String MAIL_SUBJECT = "MAIL_SUBJECT";
	public static String MAIL_SENDER = "MAIL_SENDER";
	public static String MAIL_SEND_TIME = "MAIL_SEND_TIME";
	public static String MAIL_ADDRESS = "MAIL_ADDRESS";
	public static String MAIL_ID = "MAIL_ID";

	MailListAdapter adapter;
	PullToRefreshListView mailListView;
	/**
	 * Scratch references that the row click handler fills from the clicked row's views.
	 */
	TextView txtSendTime;
	TextView txtSender;
	TextView txtSubject;
	TextView txtAccount;
	TextView txtMailId;

	TextView txtMailEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_list);
		txtMailEmpty = (TextView) findViewById(R.id.txt_mail_empty);
		// The cast requires the list in activity_mail_list to be a PullToRefreshListView, or
		// onCreate throws.
		mailListView = (PullToRefreshListView) getListView();
		// 下拉刷新
		((PullToRefreshListView) getListView())
		        .setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			        @Override
			        public void onRefresh() {
				              // A pull-down reloads the list through GetDataTask with a much
				              // larger row limit.
				              new GetDataTask().execute();
			        }
		        });

		// Constructing the adapter queries the database at once, so the count checked below is
		// already known; with zero rows the empty-text view is shown in place of the list.
		adapter = new MailListAdapter(this, 10);
		setListAdapter(adapter);
		if (adapter.getCount() == 0) {
			txtMailEmpty.setVisibility(View.VISIBLE);
			mailListView.setVisibility(View.GONE);
		} else {
			txtMailEmpty.setVisibility(View.GONE);
			mailListView.setVisibility(View.VISIBLE);
		}

		mailListView
		        .setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			        @Override
			        public void onItemClick(AdapterView<?> arg0, View v, int pos,
			                long id) {
				        // Values come from the text of the tapped row, which
				        // MailListAdapter.getView filled from that mail's map.
				        txtAccount = (TextView) v
				                .findViewById(R.id.txt_email_account);
				        String accountAddress = txtAccount.getText() + "";

				        txtSubject = (TextView) v
				                .findViewById(R.id.txt_mail_title);
				        String emailSubject = txtSubject.getText() + "";

				        txtSender = (TextView) v.findViewById(R.id.txt_sender);
				        String emailSender = txtSender.getText() + "";

				        txtSendTime = (TextView) v
				                .findViewById(R.id.txt_sendtime);
				        String sendTime = txtSendTime.getText() + "";

				        txtMailId = (TextView) v.findViewById(R.id.txt_mail_id);
				        String mailId = txtMailId.getText() + "";

				        // The cached body is located by a file name built from account, subject,
				        // sender and send time, so an existing file lets the mail open offline.
				        // Opening is refused with a toast only when the file is missing and there
				        // is no network.
				        String bufferedMailName = MailHelper.getMailFileName(
				                getApplicationContext(), accountAddress,
				                emailSubject, emailSender, sendTime);
				        File file = new File(bufferedMailName);
				        boolean mailIsBuffered = file.exists();
				        if (!mailIsBuffered
				                && !NetworkUtils
				                        .isNetworkConnected(getApplicationContext())) {
					        Toast.makeText(getApplicationContext(),
					                "邮件没有缓存,查看邮件需要连网哦~", Toast.LENGTH_LONG)
					                .show();
				        } else {
					        Intent intent = new Intent(MailListActivity.this,
					                MailDetailActivity.class);
					        intent.putExtra(MAIL_SUBJECT, emailSubject);
					        intent.putExtra(MAIL_SENDER, emailSender);
					        intent.putExtra(MAIL_SEND_TIME, sendTime);
					        intent.putExtra(MAIL_ADDRESS, accountAddress);
					        intent.putExtra(MAIL_ID, mailId);
					        startActivity(intent);
				        }
			        }

		        });

		mailListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
			        ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("操作");
				// Items are added as submenus in group 0 with the ids above; their orders of 1 to
				// 3 set the display order.
				menu.addSubMenu(0, MENU_ADD_TASK, 1, "加入待办");
				menu.addSubMenu(0, MENU_FORWORD_MAIL, 2, "转发邮件");
				menu.addSubMenu(0, MENU_DELETE_MAIL, 3, "删除邮件");
			}

		});

		// The action bar API used for the up arrow exists only from Honeycomb on, so older devices
		// skip this call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mail_list, menu);
		// Every inflated item is forced into the action bar instead of the overflow menu.
		for (int i = 0; i < menu.size(); i++) {
			MenuItemCompat.setShowAsAction(menu.getItem(i),
			        MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;

		int id = item.getItemId();
		// The up arrow just finishes, adding an account waits for a result in onActivityResult,
		// and any other id goes to the superclass, whose answer is returned.
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.menu_add_account) {
			Intent intent = new Intent(this, MailAccountListActivity.class);
			startActivityForResult(intent, Constant.MAIL_ADD_ACCOUNT_REQUEST);
		} else if (id == R.id.menu_refresh_mail) {
			refreshMailList();
		} else {
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	private void refreshMailList() {
		// Downloading for all accounts runs on a new cached thread pool rather than the default
		// executor; without network only a toast is shown.
		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {

			ReadAllAcountEmailTask readAllAcountMail = new ReadAllAcountEmailTask();
			readAllAcountMail.executeOnExecutor(Executors.newCachedThreadPool(),
			        new String[0]);

		} else {
			Toast.makeText(getApplicationContext(), "下载邮件需要连接网络哦~",
			        Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean flag = false;
		// info.position is the long-pressed row's position; getMail reloads from the database
		// before indexing it.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
		        .getMenuInfo();
		int pos = info.position;
		this.adapter.notifyDataSetChanged();
		Map<String, String> mail = adapter.getMail(pos);
		final String mailAddress = mail.get(MailListAdapter.MAIL_ACCOUNT);
		final String mailSender = mail.get(MailListAdapter.MAIL_SENDER);
		final String mailSubject = mail.get(MailListAdapter.MAIL_TITLE);
		final String mailTime = mail.get(MailListAdapter.MAIL_SEND_TIME);
		final String mailId = mail.get(MailListAdapter.MAIL_ID);

		// Deletion first asks for confirmation; the task receives the mail's fields and the list
		// view, and the neutral button only closes the dialog.
		if (item.getItemId() == MENU_DELETE_MAIL) {
			if (NetworkUtils.isNetworkConnected(this)) {
				new AlertDialog.Builder(this)
				        .setTitle("删除")
				        .setMessage("要永久删除该邮件吗?")
				        .setIcon(android.R.drawable.ic_dialog_info)
				        .setPositiveButton("删除",
				                new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog,
					                        int which) {
						                DeleteEmailTask deleteMailTask = new DeleteEmailTask(
						                        MailListActivity.this,
						                        mailAddress, mailSubject,
						                        mailSender, mailTime, mailId,
						                        mailListView);
						                deleteMailTask.executeOnExecutor(
						                        Executors.newCachedThreadPool(),
						                        new String[0]);
					                }
				                }).setNeutralButton("取消", null).show();
			} else {
				Toast.makeText(this, "网络没有连接哦~", Toast.LENGTH_LONG).show();
			}
		} else if (item.getItemId() == MENU_ADD_TASK) {
			// The to-do entry holds subject, sender and account on three labelled lines. This
			// branch returns true, so unlike delete and forward it skips the superclass call.
			String content = "主题:" + mailSubject + "\n发件人:" + mailSender
			        + "\n邮箱：" + mailAddress;
			MailHelper.addToDoList(this, content);
			Toast.makeText(this, "已成功加入待办,请查看待办列表！", Toast.LENGTH_LONG).show();
			return true;
		} else if (item.getItemId() == MENU_FORWORD_MAIL) {
			if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
				forwordMail(mailSubject, mailSender, mailAddress, mailTime);
			} else {
				Toast.makeText(getApplicationContext(), "网络没有连接哦~",
				        Toast.LENGTH_LONG).show();
			}
		}
		// Delete and forward end here and return whatever the superclass returns.
		flag = super.onContextItemSelected(item);
		return flag;
	}

	/**
	 * Prompts for a recipient in an auto-complete box; suggestions are attached only when
	 * MailHelper.getMailSender returns a non-null array. Because the dialog is not cancelable,
	 * back presses and outside touches leave it open, so only its buttons close it.
	 */
	private void forwordMail(final String subject, final String sender,
	        final String receiver, final String sendTime) {
		final AutoCompleteTextView autoTextView = new AutoCompleteTextView(this);
		String[] str = MailHelper.getMailSender(this);
		if (str != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			        android.R.layout.simple_dropdown_item_1line, str);
			autoTextView.setAdapter(adapter);
		}

		Dialog alertDialog = new AlertDialog.Builder(this)
		        .setTitle("填写收件人邮箱")
		        .setView(autoTextView)
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setPositiveButton("发送",
		                new DialogInterface.OnClickListener() {

			                @SuppressLint("CommitPrefEdits")
			                public void onClick(DialogInterface dialog,
			                        int which) {

				                // The typed text is passed as the target address, while the mail's
				                // own account address arrives here as receiver.
				                String toMail = autoTextView.getText()
				                        .toString();

				                ForwardMailTask forwardMailTask = new ForwardMailTask(
				                        MailListActivity.this, receiver,
				                        subject, sender, sendTime, toMail);
				                forwardMailTask.execute("");

			                }
		                }).setNegativeButton("取消", null).create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list refreshes only when the account screen returns the add-account result for this
		// request; any other result leaves it unchanged.
		if (requestCode == Constant.MAIL_ADD_ACCOUNT_REQUEST && resultCode == Constant.MAIL_ADD_ACCOUNT_RESULT) {
			refreshMailList();
		}
	}

	/**
	 * Builds the pull-down adapter with a 9999-row limit off the UI thread, then installs it and
	 * calls onRefreshComplete on the UI thread. The String[] result is always null.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			adapter = new MailListAdapter(MailListActivity.this, 9999);
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			setListAdapter(adapter);
			((PullToRefreshListView) getListView()).onRefreshComplete();
			super.onPostExecute(result);
		}

	}

	/**
	 * Downloads mail for every account while a progress dialog is shown, then reloads the first
	 * ten rows.
	 */
	private class ReadAllAcountEmailTask extends AsyncTask<String, Integer, String> {
		ProgressDialog myProgressDialog;

		public ReadAllAcountEmailTask() {

		}

		@Override
		protected void onPreExecute() {

			myProgressDialog = new ProgressDialog(MailListActivity.this);
			myProgressDialog.setTitle("收邮件");

			// The dialog message includes the number of valid accounts, so with 2 accounts it
			// reports receiving from 2 mailboxes.
			int count = new MailAccountManager(MailListActivity.this).getValidAccountCount();
			myProgressDialog.setMessage("正在收" + count + "个邮箱中的邮件...");
			// Outside touches do not close the dialog; onPostExecute dismisses it.
			myProgressDialog.setCanceledOnTouchOutside(false);
			myProgressDialog.show();

		}

		@Override
		protected String doInBackground(String... params) {
			MailReceiverService mailService = new MailReceiverService(
			        MailListActivity.this);
			// Runs on the executor's worker thread; the null it returns is ignored by
			// onPostExecute.
			mailService.receiveMailBackground();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {

		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(MailListActivity.this, "邮件收取完毕!", Toast.LENGTH_LONG)
			        .show();
			myProgressDialog.dismiss();

			// The new adapter re-queries the database, so mails saved by the download appear, and
			// the empty view is switched by the fresh count.
			adapter = new MailListAdapter(MailListActivity.this, 10);
			mailListView.setAdapter(adapter);
			if (adapter.getCount() == 0) {
				txtMailEmpty.setVisibility(View.VISIBLE);
				mailListView.setVisibility(View.GONE);
			} else {
				txtMailEmpty.setVisibility(View.GONE);
				mailListView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onCancelled() {
			// After cancellation the list is still reloaded with up to ten rows.
			adapter = new MailListAdapter(MailListActivity.this, 10);
			mailListView.setAdapter(adapter);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng page and session tracking are paired: start and resume here, end and pause in
		// onPause.
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
		// Reloaded on every resume so rows changed while the activity was in the background are
		// shown.
		adapter = new MailListAdapter(this, 10);
		mailListView.setAdapter(adapter);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}
}
