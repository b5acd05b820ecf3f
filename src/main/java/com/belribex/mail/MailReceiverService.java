/*
 * Fetches mail from every configured POP3 account and records new messages in the local mail
 * table. receiveMailBackground checks the network, starts one MailWorker thread per account and
 * blocks on a CountDownLatch until every worker has counted down. Each worker calls
 * readMailByAccount, which walks the newest TOP inbox messages from newest to oldest and passes
 * each one to updateOrInsertMail. All workers share this instance, so inserts and the mailCount
 * increment run under its monitor through synchronized methods.
 */
package com.belribex.mail;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belribex.utils.Chinese;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.NetworkUtils;
import com.belribex.utils.StrUtils;
import com.sun.mail.pop3.POP3Folder;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

public class MailReceiverService {

	Context ctx;
	/**
	 * Read when each account's loop starts; with 50 messages on the server and TOP at 20, indexes
	 * 49 down to 30 are visited.
	 */
	public static int TOP = 20; // 只收最近的20封邮件
	static int DAYS = 2;
	private int mailCount = 0;
	String currentTime = "";
	public static int ACCOUNT_COUNT = 0; // 总共有多少个邮件需要收取

	/**
	 * 构造方法
	 */
	public MailReceiverService(Context ctx) {
		this.ctx = ctx;
		mailCount = 0;
	}


	/**
	 * 从邮件服务器收邮件（后台执行，异步）
	 */
	public void receiveMailBackground() {
		if (NetworkUtils.isNetworkConnected(ctx)) {
			currentTime = DateTimeUtils.getCurrentDateTime();
			readMailFromServerBackground();
		}
	}

	/**
	 * 从邮件服务器读取所有邮件（后台执行，异步）
	 */
	private void readMailFromServerBackground() {
		MailAccountManager manager = new MailAccountManager(ctx);
		List<MailAccount> accountList = manager.getMailAccountList();
		int total = accountList.size();
		// One count per account; with no accounts the count is zero and await returns immediately.
		CountDownLatch latch = new CountDownLatch(total); // 总共共要执行任务数量
		for (int i = 0; i < accountList.size(); i++) {
			MailAccount account = accountList.get(i);
			// Decided on this thread before the worker starts, so it reflects only rows already in
			// the database.
			boolean isFirst = isFirstReceiveMail(account.getMailAddress());
			MailWorker worker = new MailWorker(account, latch, isFirst);
			worker.start(); // 启动 worker
		}
		try {
			// Blocks the caller until every worker's finally block has counted down; an interrupt
			// prints the trace and returns without waiting for the rest.
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否首收邮件 只看数据库里面有没有邮件来判断
	 */
	boolean isFirstReceiveMail(String mailAddress) {
		boolean isFirst = true;
		DBHelper dbh = new DBHelper(ctx);
		dbh.open();
		final String sql = "SELECT id FROM mail WHERE  mail_account=?";
		Cursor c = dbh.rawQuery(sql, new String[] { String.valueOf(mailAddress) });
		// Any stored row for the address, whatever its content, makes this a later receive rather
		// than the first.
		if (c.getCount() > 0) {
			isFirst = false;
		}
		c.close();
		dbh.closeclose();
		return isFirst;
	}

	/**
	 * 读取一个邮件账户中的邮件，如果标题（title) 发送时间（send time) 发件人已存在，就不收。
	 */
	public void readMailByAccount(MailAccount account, boolean isFirstTime) {
		POP3Folder folder = null;
		Store store = null;
		try {
			// 链接到邮箱地址和服务器sentdate,并取得邮件文件夹下所有邮件
			store = MailAccountManager.getReceiveConnectedStore(ctx, account);
			folder = (POP3Folder) store.getFolder("INBOX");
			if (!folder.isOpen()) {
				folder.open(Folder.READ_ONLY); // 打开收件箱文件夹
			}
			Message[] msgs = folder.getMessages();
			int count = msgs.length;
			// Clamped to zero so an inbox with fewer than TOP messages, say 5, is read from index
			// 4 down to 0.
			int stopNum = count - TOP;
			if (stopNum < 0) {
				stopNum = 0;
			}
			for (int i = count - 1; i >= stopNum; i--) {
				Message msg = msgs[i];
				if (!msg.getFolder().isOpen()) {
					msg.getFolder().open(Folder.READ_ONLY); // 打开收件箱文件夹
				}
				final MailReceiver mr = new MailReceiver((MimeMessage) msg);
				final String subject = mr.getSubject();
				final String sentTime = mr.getSentDate();
				final String sender = mr.getFrom();
				final int mailSize = msgs[i].getSize(); // 邮件大小
				String attachments = ""; // 附件保存路径
				// On a first receive every visited message goes to updateOrInsertMail with its
				// POP3 UID; duplicates are still filtered there.
				if (isFirstTime) {
					// 首收邮件
					final String msgId = folder.getUID(msgs[i]);
					updateOrInsertMail(account.getMailAddress(), Chinese.toChinese(subject), msgId, sender, sentTime, attachments, mailSize);
				} else {
					// 向前增量收
					if (isExistMail(account.getMailAddress(), Chinese.toChinese(subject).replace("'", ""), sentTime, "", sender)) { // 已经收过的邮件就不收
						// Messages are visited newest first, so the first one already stored ends
						// the loop and no older message in the window is checked.
						break;
					} else {
						final String msgId = "msgId";
						updateOrInsertMail(account.getMailAddress(), Chinese.toChinese(subject), msgId, sender, sentTime, attachments, mailSize);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally { // quit
			// Closes the folder with false so nothing is expunged, then the store, each guarded so
			// one failure does not skip the other.
			if (folder != null && folder.isOpen()) {
				try {
					folder.close(false);
				} catch (MessagingException e1) {
					e1.printStackTrace();
				}
			}
			try {
				if (store != null && store.isConnected()) {
					MailAccountManager.closeStore(store);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public int getReceivedMailCount() {
		return mailCount;
	}

	public synchronized void increaseMailCount() {
		mailCount++;
	}


	/**
	 * 更新或者插入邮件
	 */
	private synchronized boolean updateOrInsertMail(String mailAddress, String title, String msgId, String sender, String sendTime, String attachments, int mailSize) {
		if (isExistMail(mailAddress, title.replace("'", ""), sendTime, msgId, sender)) {
			return false;
		} else {
			// 判断时间格式是否符合要求
			if (!StrUtils.isEmpty(sendTime) && sendTime.length() == 19) {
				DBHelper db = new DBHelper(ctx);
				db.open();
				// Values are spliced into the statement text: the title has single quotes removed,
				// matching the stripped title used by isExistMail, the other strings go through
				// quoteText, and -1 is written as the status.
				final String sql = "INSERT INTO mail" + "(title,msg_id,sender,send_time,status,mail_account,receive_time,attachments,mail_size)" + " VALUES('" + title.replace("'", "") + "','" + quoteText(msgId)
						+ "','" + quoteText(sender) + "','" + quoteText(sendTime) + "',-1,'" + quoteText(mailAddress) + "','" + quoteText(DateTimeUtils.getCurrentDateTime()) + "','" + quoteText(attachments) + "'," + mailSize + ")";
				db.execSQL(sql);
				db.closeclose();
				this.increaseMailCount();
				return true;
			} else {
				return false;
			}
		}
	}


	private static String quoteText(String value) {
		// Doubles each single quote so the value can sit inside a SQL string literal, for example
		// it's becomes it''s; a null value becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}


	/**
	 * 从地址、标题、邮件发送时间、发件人判断邮件是否存在
	 */
	private boolean isExistMail(String mailAddress, String title, String sendTime, String msgId, String sender) {
		boolean isExistMail = false;
		DBHelper db = new DBHelper(ctx);
		db.open();
		// A message counts as stored when title, send time, account and sender all match an
		// existing row.
		final String sql = "SELECT id FROM mail" + " WHERE title=? AND send_time=? " + " AND mail_account=? AND sender=?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(title), String.valueOf(sendTime), String.valueOf(mailAddress), String.valueOf(sender) });
		if (c.getCount() > 0) {
			isExistMail = true;
		}
		c.close();
		db.closeclose();
		return isExistMail;
	}


	/**
	 * 取该账户中最早一封邮件的发送时间
	 */
	private String getOldestSendTime(String mailAddress) {
		String oldestTime = "";
		DBHelper db = new DBHelper(ctx);
		db.open();
		// Ascending text order on send_time, so the first row is the oldest as long as stored
		// times share one sortable format; an account with no rows gives an empty string.
		final String sql = "SELECT send_time FROM mail WHERE mail_account=? ORDER BY send_time ASC";
		Cursor cur = db.rawQuery(sql, new String[] { String.valueOf(mailAddress) });
		if (cur.moveToNext()) {
			oldestTime = cur.getString(cur.getColumnIndexOrThrow("send_time"));
		}
		cur.close();
		db.closeclose();
		return oldestTime;
	}


	/**
	 * 是否是新邮件
	 */
	private boolean isNewMail(String mailAddress, String sendTime) {
		boolean isNewMail = false;
		final String oldestTime = getOldestSendTime(mailAddress);
		// A message is new when the account has no stored mail, its own send time is empty, or
		// compareDateTime returns 1 for it against the oldest stored time.
		if (StrUtils.isEmpty(oldestTime)) {
			isNewMail = true;
		} else {
			if (StrUtils.isEmpty(sendTime)) {
				isNewMail = true;
			} else {
				if (DateTimeUtils.compareDateTime(sendTime, oldestTime) == 1) {
					isNewMail = true;
				}
			}
		}
		return isNewMail;
	}


	class MailWorker extends Thread {
		MailAccount account = null;
		CountDownLatch latch = null;
		boolean isFirstTime = false;

		public MailWorker(MailAccount account, CountDownLatch latch, boolean isFirstTime) {
			this.account = account;
			this.latch = latch;
			this.isFirstTime = isFirstTime;
		}

		public void run() {
			try {
				readMailByAccount(account, isFirstTime);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Counting down in finally keeps the latch moving even when readMailByAccount
				// throws, so receiveMailBackground is not left waiting on this account.
				latch.countDown();
				Log.i("MailWorker 完成", account.getMailAddress());
			}
		}
	}
}
