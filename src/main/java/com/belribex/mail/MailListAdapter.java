/*
 * Loads up to a given number of mails from the local mail table into a list of string maps and
 * binds each map to a mail_item row. The row limit is fixed at construction, which runs the query
 * immediately. getMail runs the query again before returning a row, so callers get the current
 * database contents at that position. Only rows whose send_time is exactly 19 characters long are
 * listed, newest receive_time first.
 */
package com.belribex.mail;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belribex.taskkiller.R;
import com.belribex.utils.DBHelper;
import com.belribex.utils.StrUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailListAdapter extends BaseAdapter {

	/**
	 * Keys of each mail map; MailListActivity reads rows through these.
	 */
	public static String MAIL_ID = "MAIL_ID";
	public static String MAIL_TITLE = "MAIL_TITLE";
	public static String MAIL_SEND_TIME = "MAIL_SEND_TIME";
	public static String MAIL_RECEIVE_TIME = "MAIL_RECEIVE_TIME";
	public static String MAIL_ACCOUNT = "MAIL_ACCOUNT";
	public static String MAIL_SENDER = "MAIL_SENDER";
	public static String MAIL_STATUS = "MAIL_STATUS";
	public static String MAIL_MESSAGE_ID = "MAIL_MESSAGE_ID";
	// 拥有的附件数量
	public static String MAIL_ATTACHMENTS = "MAIL_ATTACHMENTS";
	// 邮件大小（单位:B）
	public static String MAIL_SIZE = "MAIL_SIZE";
	/**
	 * Status value marking an unread mail, whose title getView draws in bold.
	 */
	public static String MAIL_UNREAD = "-1";

	List<Map<String, String>> mailList;
	Context ctx;
	/**
	 * Row limit for the query; the constructor always overwrites this default.
	 */
	int top = 99999;

	public MailListAdapter(Context ctx, int top) {
		this.ctx = ctx;
		this.top = top;
		this.loadMails();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		// The id is just the position, not the database id.
		return position;
	}

	public int getCount() {
		return mailList == null ? 0 : mailList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are reused through convertView, and each field is reset on every call, including
		// typeface and size colour, so a recycled row keeps nothing from its previous mail.
		if (mailList != null) {
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) ctx
				        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.mail_item, null);
			}
			TextView txtMailTitle = (TextView) convertView
			        .findViewById(R.id.txt_mail_title);

			TextView txtSender = (TextView) convertView
			        .findViewById(R.id.txt_sender);

			TextView txtSendtime = (TextView) convertView
			        .findViewById(R.id.txt_sendtime);

			TextView txtEmailAccount = (TextView) convertView
			        .findViewById(R.id.txt_email_account);
			TextView txtEmailId = (TextView) convertView
			        .findViewById(R.id.txt_mail_id);

			Map<String, String> mail = mailList.get(position);
			txtMailTitle.setText(mail.get(MAIL_TITLE));

			String status = mail.get(MAIL_STATUS);
			if (MAIL_UNREAD.equals(status)) {
				txtMailTitle.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				txtMailTitle.setTypeface(Typeface.DEFAULT);
			}

			txtSender.setText(mail.get(MAIL_SENDER));
			txtSendtime.setText(mail.get(MAIL_SEND_TIME));

			txtEmailAccount.setText(mail.get(MAIL_ACCOUNT));
			txtEmailId.setText(mail.get(MAIL_ID));

			TextView txtReceiveTime = (TextView) convertView
			        .findViewById(R.id.txt_email_receive_time);
			txtReceiveTime.setText(mail.get(MAIL_RECEIVE_TIME));

			TextView txtMailSize = (TextView) convertView
			        .findViewById(R.id.txt_mail_size);
			// Size is shown in whole kilobytes rounded down, with a minimum of 1. For example, 800
			// bytes gives 0 and then 1KB, while 524288 bytes gives 512KB in red because it reaches
			// 500. A blank size also shows 1KB, and nf adds locale grouping, so 2048 KB prints as
			// 2,048KB in an English locale.
			int mailSize = 0;
			NumberFormat nf = NumberFormat.getInstance();

			if (StrUtils.isNotEmpty(mail.get(MAIL_SIZE))) {
				mailSize = Integer.parseInt(mail.get(MAIL_SIZE)) / 1024;
			}
			if (mailSize == 0) {
				mailSize = 1;
			}
			txtMailSize.setText(nf.format(mailSize) + "KB");
			if (mailSize >= 500) {
				txtMailSize.setTextColor(Color.RED);
			} else {
				txtMailSize.setTextColor(Color.BLACK);
			}
		}

		return convertView;
	}

	/**
	 * Re-queries before indexing, so pos must be below the fresh row count.
	 */
	public Map<String, String> getMail(int pos) {
		this.loadMails();
		return mailList.get(pos);
	}

	@SuppressWarnings("unused")
	private void loadMails() {

		// Each load replaces the list rather than appending to it, so repeated calls do not
		// duplicate rows.
		mailList = new ArrayList<Map<String, String>>();

		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();

		// With top set to 10 the query ends in limit 0,10, which skips no rows and takes ten.
		String sql = "SELECT id,title,receive_time,mail_account,status,send_time,sender,msg_id,attachments,mail_size "
		        + "FROM mail WHERE length(send_time)=19 ORDER BY receive_time DESC limit 0," + top;

		Cursor cursor = dbHelper.rawQuery(sql, null);

		// Every column is read as a string, so mail_size reaches getView as text and is parsed
		// there; getColumnIndexOrThrow throws if a column is absent.
		while (cursor.moveToNext()) {
			String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
			String title = cursor
			        .getString(cursor.getColumnIndexOrThrow("title"));
			String receiveTime = cursor.getString(cursor
			        .getColumnIndexOrThrow("receive_time"));

			String mailAccount = cursor.getString(cursor
			        .getColumnIndexOrThrow("mail_account"));

			String status = cursor.getString(cursor
			        .getColumnIndexOrThrow("status"));

			String sendTime = cursor.getString(cursor
			        .getColumnIndexOrThrow("send_time"));

			String sender = cursor
			        .getString(cursor.getColumnIndexOrThrow("sender"));

			String attachments = cursor.getString(cursor
			        .getColumnIndexOrThrow("attachments"));
			String mailSize = cursor.getString(cursor
			        .getColumnIndexOrThrow("mail_size"));
			Map<String, String> mail = new HashMap<String, String>();

			mail.put(MAIL_TITLE, title);
			mail.put(MAIL_SEND_TIME, sendTime);
			mail.put(MAIL_SENDER, sender);
			mail.put(MAIL_ACCOUNT, mailAccount);
			mail.put(MAIL_STATUS, status);
			mail.put(MAIL_ID, id);
			mail.put(MAIL_RECEIVE_TIME, receiveTime);
			mail.put(MAIL_ATTACHMENTS, attachments);
			mail.put(MAIL_SIZE, mailSize);
			mailList.add(mail);

		}
		// The cursor is closed before the helper, so both are released on every load.
		cursor.close();

		dbHelper.closeclose();

	}
}
