/*
 * Deletes one mail off the UI thread and then refreshes a list. onPreExecute shows a cancelable
 * spinner. doInBackground passes the stored address, subject, sender, time and id to
 * MailHelper.deleteMail and keeps the outcome in deleted. onPostExecute shows a success or failure
 * toast from that flag, puts a fresh MailListAdapter on the list and dismisses the spinner.
 */
package com.belribex.mail;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.Toast;

public class DeleteEmailTask extends AsyncTask<String, Integer, String> {
	ProgressDialog myProgressDialog;
	String emailAddress = "";
	String subject = "";
	String sender = "";
	String mailTime = "";
	String mailId = "";
	/**
	 * Stays false when deleteMail throws, so an exception is reported the same way as a refused
	 * delete.
	 */
	boolean deleted = false;
	Context ctx;
	MailListAdapter adapter;
	ListView listView;

	public DeleteEmailTask(Context ctx, String emailAddress, String subject,
			String sender, String mailTime, String mailId, ListView listView) {
		this.emailAddress = emailAddress;
		this.subject = subject;
		this.sender = sender;
		this.mailTime = mailTime;
		this.mailId = mailId;
		this.ctx = ctx;
		this.listView = listView;
	}

	protected void onPreExecute() {
		this.myProgressDialog = ProgressDialog.show(ctx, "删除邮件",
				"正在删除邮件,请稍侯...", true);
		this.myProgressDialog.setCancelable(true);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			deleted = MailHelper.deleteMail(ctx, emailAddress, subject, sender,
					mailTime, mailId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progresses) {
	}

	@Override
	protected void onPostExecute(String result) {
		if (deleted) {
			Toast.makeText(ctx, "邮件删除成功!", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(ctx, "网络不稳删除失败,等会再试吧", Toast.LENGTH_LONG).show();
		}

		// A new adapter is set on the list whether or not the delete worked, so the list is
		// redrawn from whatever the adapter loads itself.
		adapter = new MailListAdapter(ctx, 10);
		adapter.notifyDataSetChanged();

		listView.setAdapter(adapter);
		this.myProgressDialog.dismiss();
	}

	@Override
	protected void onCancelled() {
	}
}
