package com.belribex.mail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.taskkiller.R;
import com.belribex.utils.FileUtils;
import com.belribex.utils.NetworkUtils;
import com.belribex.utils.StrUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * 邮件详细信息
 */
public class MailDetailActivity extends ActionBarActivity {

	TextView txtSubject;
	TextView txtSender;
	TextView txtReceiver;
	WebView wbContent;
	TextView txtAttachments;
	LinearLayout attachmentsRow;
	LinearLayout btnRow;
	ProgressDialog myProgressDialog;
	ArrayList<String> attachments = new ArrayList<String>();

	/**
	 * HTML body of the loaded mail, set in LoadEmailTask.onPostExecute; the share button strips
	 * its tags, and an empty value keeps the button row hidden.
	 */
	String shareContent = "";

	String subject = "";
	String sender = "";
	String receiver = "";
	String sendTime = "";
	/**
	 * Each of these is overwritten in onCreate with the matching intent extra, which is null when
	 * the caller did not supply that extra.
	 */
	String mailId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_detail);

		this.subject = this.getIntent().getStringExtra(
				MailListActivity.MAIL_SUBJECT);
		this.sender = this.getIntent().getStringExtra(
				MailListActivity.MAIL_SENDER);
		this.receiver = this.getIntent().getStringExtra(
				MailListActivity.MAIL_ADDRESS);
		this.sendTime = this.getIntent().getStringExtra(
				MailListActivity.MAIL_SEND_TIME);
		this.mailId = this.getIntent().getStringExtra(MailListActivity.MAIL_ID);

		// 邮件标题
		this.txtSubject = (TextView) findViewById(R.id.txt_mail_detail_subject);
		this.txtSubject.setText(this.subject);

		// 发送人
		this.txtSender = (TextView) findViewById(R.id.txt_mail_detail_sender);
		this.txtSender.setText(this.sender);

		// 收件人邮箱帐户
		this.txtReceiver = (TextView) findViewById(R.id.txt_mail_detail_account);
		this.txtReceiver.setText(this.receiver);

		// 发送时间
		TextView txtSendTime = (TextView) findViewById(R.id.txt_mail_detail_sendtime);
		txtSendTime.setText(this.sendTime);

		// 邮件ID
		TextView txtMailId = (TextView) findViewById(R.id.txt_mail_id);
		txtMailId.setText(this.mailId);

		// The first load passes isRefresh false; the refresh menu item runs the same task with
		// true. A new cached pool per call gives the task its own thread instead of the default
		// serial executor.
		LoadEmailTask loadEmailTask = new LoadEmailTask(this.receiver,
				this.subject, this.sender, this.sendTime, this.mailId, false);
		loadEmailTask.executeOnExecutor(Executors.newCachedThreadPool());

		// 删除
		Button txtDelete = (Button) findViewById(R.id.btn_mail_detail_delete);
		txtDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Connectivity is checked before the confirm dialog, so the dialog only appears
				// when a delete can be tried; forward and reply make the same check.
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					new AlertDialog.Builder(MailDetailActivity.this)
							.setTitle("删除")
							.setMessage("要永久删除该邮件吗?")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setPositiveButton(
									"删除",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Builds the task from the activity's header fields as
											// they stand when the user confirms.
											DeleteEmailTask deleteMailTask = new DeleteEmailTask(
													receiver, subject, sender,
													sendTime, mailId);
											deleteMailTask
													.executeOnExecutor(Executors
															.newCachedThreadPool());
										}
									}).setNeutralButton("取消", null).show();
				} else {
					Toast.makeText(getApplicationContext(), "网络没有连接哦~",
							Toast.LENGTH_LONG).show();
				}

			}
		});

		// 添加到待办列表
		Button txtAddTodo = (Button) findViewById(R.id.btn_mail_detail_addtodo);
		txtAddTodo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// For subject "Hi", sender "a@b" and receiver "c@d" this yields three lines:
				// 主题:Hi, 发件人:a@b and 邮箱：c@d.
				String content = "主题:" + subject + "\n发件人:" + sender + "\n邮箱："
						+ receiver;

				MailHelper.addToDoList(MailDetailActivity.this, content);

				Toast.makeText(MailDetailActivity.this, "已成功加入待办,请查看待办列表！",
						Toast.LENGTH_LONG).show();
			}
		});

		// 分享
		Button btnShare = (Button) findViewById(R.id.btn_mail_detail_share);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jsoup parses the HTML body and text() returns only its visible text, so the
				// share intent carries plain text without tags.
				Document doc = Jsoup.parse(shareContent);
				String content = doc.text();

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, content);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "idodo待办分享");
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, "选择发送软件"));
			}
		});

		// 转发
		Button btnForward = (Button) findViewById(R.id.btn_mail_detail_forward);
		btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					forwordMail();
				} else {
					Toast.makeText(getApplicationContext(), "网络没有连接哦~",
							Toast.LENGTH_LONG).show();
				}

			}
		});

		// 回复
		Button btnReply = (Button) findViewById(R.id.btn_mail_detail_reply);
		btnReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					reply();
				} else {
					Toast.makeText(getApplicationContext(), "网络没有连接哦~",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// 邮件内容区域
		this.wbContent = (WebView) findViewById(R.id.wb_email_content);
		// JavaScript stays off for mail HTML; SINGLE_COLUMN fits content to the screen width, and
		// zoom controls let the user scale it instead.
		this.wbContent.getSettings().setSupportZoom(true);
		this.wbContent.getSettings().setBuiltInZoomControls(true);
		this.wbContent.getSettings().setJavaScriptEnabled(false);
		this.wbContent.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Scrollbars are turned off in both directions; the content still scrolls by touch.
		this.wbContent.setVerticalScrollBarEnabled(false);
		this.wbContent.setVerticalScrollbarOverlay(false);
		this.wbContent.setHorizontalScrollBarEnabled(false);
		this.wbContent.setHorizontalScrollbarOverlay(false);

		// 附件
		this.txtAttachments = (TextView) this
				.findViewById(R.id.txt_mail_detail_attachments);
		txtAttachments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label holds mailContents[1] as set by LoadEmailTask, and that exact text is
				// passed on as the attachment file name to download and later open.
				String fileName = txtAttachments.getText() + "";
				OpenAttachmentTask openAttachmentTask = new OpenAttachmentTask(
						receiver, subject, sender, sendTime, mailId, fileName);
				openAttachmentTask.execute("");
			}
		});

		// 附件区域
		this.attachmentsRow = (LinearLayout) this
				.findViewById(R.id.txt_mail_detail_attachments_row);
		// Hidden until the load task reports an attachment name.
		this.attachmentsRow.setVisibility(View.GONE);

		this.btnRow = (LinearLayout) this
				.findViewById(R.id.btn_mail_detail_btnrow);

		// 兼容低版本添加返回键
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mail_detail, menu);
		// 兼容低版本添加
		for (int i = 0; i < menu.size(); i++) {
			// Every inflated item is forced into the action bar through the compat helper, which
			// also works on versions before the platform method existed.
			MenuItemCompat.setShowAsAction(menu.getItem(i),
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		int id = item.getItemId();
		// 兼容低版本添加
		if (id == android.R.id.home) {
			this.finish();
			flag = true;
		} else if (id == R.id.menu_refresh_mail) {
			// Refresh repeats the load with isRefresh true, which is handed on to
			// MailHelper.showMail.
			LoadEmailTask loadEmailTask = new LoadEmailTask(this.receiver,
					this.subject, this.sender, this.sendTime, this.mailId, true);
			loadEmailTask.executeOnExecutor(Executors.newCachedThreadPool());
			flag = true;
		} else {
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back closes the activity directly; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Asks for a target address in a dialog that back cannot dismiss; only the send button starts
	 * ForwardMailTask, passing the text as typed.
	 */
	private void forwordMail() {
		final EditText txtEmail = new EditText(this);
		txtEmail.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// 获取收件人邮箱
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("填写收件人邮箱").setView(txtEmail)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@SuppressLint("CommitPrefEdits")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String toMail = txtEmail.getText() + "";
						// 转发邮件
						ForwardMailTask forwardMailTask = new ForwardMailTask(
								MailDetailActivity.this, receiver, subject,
								sender, sendTime, toMail);
						forwardMailTask.execute("");
					}
				}).setNegativeButton("取消", null).create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * Collects a four-line reply body and starts ReplyMailTask with it; the original header fields
	 * tell ReplyMail which mail is answered.
	 */
	private void reply() {
		final EditText txtContent = new EditText(this);
		txtContent.setLines(4);
		txtContent.setGravity(Gravity.TOP);
		// 输入回复内容
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("输入邮件内容")
				.setView(txtContent)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@SuppressLint("CommitPrefEdits")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String mailText = txtContent.getText() + "";
						// 发送邮件
						ReplyMailTask replyMailTask = new ReplyMailTask(
								MailDetailActivity.this, receiver, subject,
								sender, sendTime, mailText);
						replyMailTask.execute("");
					}
				}).setNegativeButton("取消", null).create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * 加载邮件
	 */
	private class LoadEmailTask extends AsyncTask<String, Integer, String> {
		String emailAddress = "";
		String subject = "";
		String sender = "";
		String mailTime = "";
		String msgId = "";
		boolean isRefresh = false;
		/**
		 * Filled by MailHelper.showMail; it is a separate list from the activity's own attachments
		 * field.
		 */
		ArrayList<String> attachments = new ArrayList<String>();
		/**
		 * Result of showMail: index 0 holds the HTML body and index 1 the attachment name, both
		 * read in onPostExecute.
		 */
		String[] mailContents;// 内容

		public LoadEmailTask(String emailAddress, String subject, String sender,
				String mailTime, String msgId, boolean isRefresh) {
			this.emailAddress = emailAddress;
			this.subject = subject;
			this.sender = sender;
			this.mailTime = mailTime;
			this.msgId = msgId;
			this.isRefresh = isRefresh;
		}

		@Override
		protected void onPreExecute() {
			// Kept in the activity field so onPostExecute can dismiss it; back cancels it,
			// touching outside does not.
			myProgressDialog = ProgressDialog.show(MailDetailActivity.this,
					"加载邮件", "正在加载邮件,请稍侯...", true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				this.mailContents = MailHelper.showMail(MailDetailActivity.this,
						emailAddress, subject, sender, mailTime, msgId,
						attachments, isRefresh);
				// A null body is replaced with an error text so the WebView explains why nothing
				// loaded.
				if (this.mailContents[0] == null) {
					this.mailContents[0] = "邮件加载错误,可能是服务器上的邮件已经被删掉了";
				}
			} catch (Exception ex) {
				// Exceptions are only logged; the method returns null either way and onPostExecute
				// reads mailContents regardless.
				ex.printStackTrace();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(String result) {
			// The WebView's default encoding is set to GB2312, while this load passes utf-8
			// explicitly for the data.
			String code = "GB2312";
			wbContent.getSettings().setDefaultTextEncodingName(code);
			shareContent = this.mailContents[0];
			// Trims the body and loads it as text/html with no base URL.
			wbContent.loadDataWithBaseURL(null, this.mailContents[0].trim(),
					"text/html", "utf-8", null);
			// A non-empty attachment name shows the row; otherwise it becomes INVISIBLE, which
			// keeps its layout space, unlike the GONE set in onCreate.
			if (StrUtils.isNotEmpty(this.mailContents[1])) {
				txtAttachments.setText(this.mailContents[1]);
				attachmentsRow.setVisibility(View.VISIBLE);
			} else {
				txtAttachments.setText("");
				attachmentsRow.setVisibility(View.INVISIBLE);
			}

			// The action buttons only appear once there is a body to share, forward or reply to.
			if (StrUtils.isEmpty(shareContent)) {
				btnRow.setVisibility(View.GONE);
			} else {
				btnRow.setVisibility(View.VISIBLE);
			}

			Toast.makeText(MailDetailActivity.this, "邮件加载完毕!",
					Toast.LENGTH_LONG).show();
			myProgressDialog.dismiss();
		}
	}

	private class DeleteEmailTask extends AsyncTask<String, Integer, String> {
		String emailAddress = "";
		String subject = "";
		String sender = "";
		String mailTime = "";
		String msgId = "";
		/**
		 * Stays false when deleteMail throws, so an exception and a false return lead to the same
		 * failure toast.
		 */
		boolean isDeleted = false;

		public DeleteEmailTask(String emailAddress, String subject,
				String sender, String mailTime, String msgId) {
			this.emailAddress = emailAddress;
			this.subject = subject;
			this.sender = sender;
			this.mailTime = mailTime;
			this.msgId = msgId;
		}

		@Override
		protected void onPreExecute() {
			myProgressDialog = ProgressDialog.show(MailDetailActivity.this,
					"删除邮件", "正在删除邮件,请稍侯...", true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(true);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				this.isDeleted = MailHelper.deleteMail(MailDetailActivity.this,
						emailAddress, subject, sender, mailTime, msgId);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(String result) {
			// Either outcome closes the activity after the toast and dialog dismissal.
			if (this.isDeleted) {
				Toast.makeText(MailDetailActivity.this, "邮件删除成功!",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(MailDetailActivity.this, "邮件删除失败,稍后重试!",
						Toast.LENGTH_LONG).show();
			}
			myProgressDialog.dismiss();
			MailDetailActivity.this.finish();
		}
	}

	private class OpenAttachmentTask extends AsyncTask<String, Integer, String> {
		String emailAddress = "";
		String subject = "";
		String sender = "";
		String mailTime = "";
		String msgId = "";
		String attachments = "";

		public OpenAttachmentTask(String emailAddress, String subject,
				String sender, String mailTime, String msgId, String attachments) {
			this.emailAddress = emailAddress;
			this.subject = subject;
			this.sender = sender;
			this.mailTime = mailTime;
			this.msgId = msgId;
			this.attachments = attachments;
		}

		@Override
		protected void onPreExecute() {
			myProgressDialog = ProgressDialog.show(MailDetailActivity.this,
					"下载附件", "正在下载附件,请稍侯...", true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(true);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				MailHelper.downloadAttachment(MailDetailActivity.this,
						emailAddress, subject, sender, mailTime, msgId,
						this.attachments);
			} catch (Exception ex) {
				ex.printStackTrace();
				// A non-null result is the error text shown in onPostExecute; null stands for
				// success.
				return "附件下载失败,稍后重试!";
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(MailDetailActivity.this, result != null ? result : "附件下载完毕!",
					Toast.LENGTH_LONG).show();
			myProgressDialog.dismiss();
			MailDetailActivity.this.finish();

			// 打开本地文件
			String localFile = FileUtils.getTempDir() + File.separator
					+ this.attachments;
			if ((new File(localFile)).exists()) {
				startActivity((FileUtils.openFile(localFile)));
			}
		}
	}

	private class ForwardMailTask extends AsyncTask<String, Integer, String> {
		String emailAddress = "";
		String subject = "";
		String sender = "";
		String sendTime = "";
		String to = "";
		Context ctx;

		public ForwardMailTask(Context ctx, String emailAddress,
				String subject, String sender, String sendTime, String to) {
			this.emailAddress = emailAddress;
			this.subject = subject;
			this.sender = sender;
			this.sendTime = sendTime;
			this.ctx = ctx;
			this.to = to;
		}

		@Override
		protected void onPreExecute() {
			myProgressDialog = ProgressDialog.show(MailDetailActivity.this,
					"转发邮件", "正在发送邮件,请稍侯...", true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(true);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Loads the stored account for the receiving address to get server, port and
				// credentials for sending.
				MailAccount account = MailAccountManager
						.loadMailAccountByEmailAddress(getApplicationContext(),
								emailAddress);
				String host = account.getPopServer();
				// The port becomes a string by concatenation, so 110 turns into "110".
				String port = account.getPort() + "";
				String user = account.getMailAccount();
				String pwd = account.getMailPassword();
				ForwardMail.forward(host, port, user, pwd, emailAddress,
						subject, sender, sendTime, to);
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure, including a missing account, yields this message for the toast
				// instead of the success text.
				return "邮件转发失败,稍后重试!";
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result means the forward finished without an exception.
			Toast.makeText(MailDetailActivity.this, result != null ? result : "邮件转发完毕!",
					Toast.LENGTH_LONG).show();
			myProgressDialog.dismiss();
		}

	}

	private class ReplyMailTask extends AsyncTask<String, Integer, String> {
		String emailAddress = "";
		String subject = "";
		String sender = "";
		String sendTime = "";
		String mailText = "";
		Context ctx;

		public ReplyMailTask(Context ctx, String emailAddress, String subject,
				String sender, String sendTime, String mailText) {
			this.emailAddress = emailAddress;
			this.subject = subject;
			this.sender = sender;
			this.sendTime = sendTime;
			this.ctx = ctx;
			this.mailText = mailText;
		}

		@Override
		protected void onPreExecute() {
			myProgressDialog = ProgressDialog.show(MailDetailActivity.this,
					"回复邮件", "正在发送邮件,请稍侯...", true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(true);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Same account lookup as ForwardMailTask, keyed by the receiving address.
				MailAccount account = MailAccountManager
						.loadMailAccountByEmailAddress(getApplicationContext(),
								emailAddress);
				String host = account.getPopServer();
				String port = account.getPort() + "";
				String user = account.getMailAccount();
				String pwd = account.getMailPassword();
				ReplyMail.reply(host, port, user, pwd, emailAddress, subject,
						sender, sendTime, mailText);
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure is reported by returning this message; null is returned only after
				// ReplyMail.reply completes.
				return "邮件回复失败,稍后重试!";
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result means the reply finished without an exception.
			Toast.makeText(MailDetailActivity.this, result != null ? result : "邮件回复完毕!",
					Toast.LENGTH_LONG).show();
			myProgressDialog.dismiss();
		}

	}

	public void onResume() {
		super.onResume();
		// Page and session timing go to the analytics agent; each onPageStart here is matched by
		// onPageEnd in onPause.
		MobclickAgent.onPageStart(getLocalClassName()); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName()); // 统计页面
		MobclickAgent.onPause(this);
	}

}
