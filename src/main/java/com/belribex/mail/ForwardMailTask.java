/*
 * Forwards one mail in the background and reports the outcome with a toast. doInBackground loads
 * the account for the given address and passes its POP host, port and login, plus the mail's
 * subject, sender and send time, to ForwardMail.forward. It returns null on success or an error
 * text on any exception. onPostExecute shows that text, or a success note, and closes the progress
 * dialog.
 */
package com.belribex.mail;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

public class ForwardMailTask extends AsyncTask<String, Integer, String> {
	ProgressDialog myProgressDialog;
	Context ctx;
	String emailAddress = "";
	String subject = "";
	String sender = "";
	String sendTime = "";
	String to = "";

	public ForwardMailTask(Context _ctx, String _emailAddress, String _subject,
			String _sender, String _sendTime, String _to) {
		this.emailAddress = _emailAddress;
		this.subject = _subject;
		this.sender = _sender;
		this.sendTime = _sendTime;
		this.ctx = _ctx;
		this.to = _to;
	}

	protected void onPreExecute() {
		myProgressDialog = ProgressDialog.show(ctx, "转发邮件", "正在发送邮件,请稍侯...",
				true);
		myProgressDialog.setCancelable(true);
		myProgressDialog.setCanceledOnTouchOutside(true);
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// If the lookup returns null, the getter on the next line throws, and the catch
			// reports this as a failed forward.
			MailAccount emailAccount = MailAccountManager
					.loadMailAccountByEmailAddress(ctx, emailAddress);
			String popHost = emailAccount.getPopServer();
			// The numeric port is turned into text because forward takes it as a string.
			String popPort = emailAccount.getPort() + "";
			String user = emailAccount.getMailAccount();
			String pwd = emailAccount.getMailPassword();

			ForwardMail.forward(popHost, popPort, user, pwd, emailAddress, subject,
					sender, sendTime, to);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "邮件转发失败,稍后重试!";
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progresses) {

	}

	@Override
	protected void onPostExecute(String result) {
		// result is the failure text, null when the mail was forwarded
		Toast.makeText(ctx, result != null ? result : "邮件转发完毕!",
				Toast.LENGTH_LONG).show();
		myProgressDialog.dismiss();
	}

	@Override
	protected void onCancelled() {
	}
}
