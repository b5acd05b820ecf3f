/*
 * Shows a reply form prefilled from the launching intent: the SENDER extra becomes the recipient
 * field and the SUBJECT extra the subject, prefixed with the reply marker. The action bar's home
 * button closes the screen.
 */
package com.belribex.mail;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belribex.taskkiller.R;

public class MailReplyActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_reply);
		String receiver = getIntent().getStringExtra("SENDER");
		String subject = getIntent().getStringExtra("SUBJECT");
		EditText edtReplyMail = (EditText) findViewById(R.id.edt_reply_mail);
		edtReplyMail.setText(receiver);
		EditText edtReplySubject = (EditText) findViewById(R.id.edt_reply_subject);
		// A missing SUBJECT extra yields the text null after the prefix, since string
		// concatenation renders null that way.
		edtReplySubject.setText("回复:" + subject);
		Button btnReplySend = (Button) findViewById(R.id.btn_mail_detail_share);
		btnReplySend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home/up item ends the activity; every other item goes to the default handling.
		if (id == android.R.id.home) { // 设置返回键的行为
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
