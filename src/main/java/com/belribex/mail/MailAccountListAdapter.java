/*
 * Lists every stored mail account as a row showing its address, a masked password, and either its
 * server and port or a failure message. Rows come from the mail_account table and are loaded into
 * a list of string maps when the adapter is built. The list is loaded again after each delete.
 * Each row's delete icon opens a confirmation dialog. Confirming it removes the account's saved
 * mail files, its mail rows and its account row, then reloads the list and redraws the view.
 */
package com.belribex.mail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.taskkiller.R;
import com.belribex.utils.DBHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailAccountListAdapter  extends BaseAdapter {
	/**
	 * One map per mail_account row, keyed by the static names below. loadMails replaces the whole
	 * list rather than editing it.
	 */
	List<Map<String,String>> mailAccountList;
	static String MAIL_ADDRESS ="MAIL_ADDRESS";
	static String MAIL_PASSWORD="MAIL_PASSWORD";
	static String POP_SERVER ="POP_SERVER";
	static String MAIL_ACCOUNT="MAIL_ACCOUNT";
	static String POP_PORT="POP_PORT";
	
	static String ACCOUNT_STATUS="ACCOUNT_STATUS";
	/**
	 * The status value that marks a working account. Any other status, including null, is drawn as
	 * a connection failure.
	 */
	static String CONNECT_SUCCESS="0";
	Context ctx;
	
	public MailAccountListAdapter(Context ctx){
		this.ctx=ctx;
		loadMails();
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(mailAccountList!=null){
			// Recycled rows keep their old views. That is why every text, colour and click
			// listener is set again below for the current position.
			if(convertView==null){
				LayoutInflater inflater=(LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				convertView=inflater.inflate(R.layout.mail_account_item, null); 
			}
			final TextView txtMailAddress=(TextView)convertView.findViewById(R.id.txt_mail_address);
			final TextView txtMailPasword=(TextView)convertView.findViewById(R.id.txt_mail_password);
			final TextView txtPopServer=(TextView)convertView.findViewById(R.id.txt_mail_popserver);
			
			ImageView imgDelAccount=(ImageView)convertView.findViewById(R.id.img_del_mailaccount);
			imgDelAccount.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					 new AlertDialog.Builder(ctx)   
                     .setTitle("删除配置")   
                     .setMessage("删除这个配置信息吗？")   
                     .setIcon(android.R.drawable.ic_dialog_info)
                     .setPositiveButton("删除", new DialogInterface.OnClickListener() {   
                             @SuppressLint("CommitPrefEdits")
							public void onClick(DialogInterface dialog, int which) {   
                            	 // The address is read from the row's text view when the click
                            	 // happens, so it names the account the row shows at that moment.
                            	 String email=txtMailAddress.getText()+"";
                            	 deleteEmailConfig(email);
                            	
                            	 // The list is reloaded before notifying. Notifying alone would
                            	 // redraw the old list, which still holds the deleted account.
                            	 loadMails();
                            	 MailAccountListAdapter.this.notifyDataSetChanged();
                             }   
                     })   
                     .setNegativeButton("取消", null)   
                     .show();  
				}
			});

			Map<String,String> mail=mailAccountList.get(position);
			
			txtMailAddress.setText(mail.get(MAIL_ADDRESS));
			txtMailPasword.setText(getPasswordByStar(mail.get(MAIL_PASSWORD)));
			txtPopServer.setText(mail.get(POP_SERVER)+":"+mail.get(POP_PORT));
			
			// Example: status "0" gives black "host:port". Any other value gives red text built
			// from ConnectionException.getMessage(status), which replaces the server text set just
			// above.
			String status=mail.get(ACCOUNT_STATUS);
			if(CONNECT_SUCCESS.equals(status)){
				txtPopServer.setTextColor(Color.BLACK);
				txtPopServer.setText(mail.get(POP_SERVER)+":"+mail.get(POP_PORT));
			}else{
				txtPopServer.setTextColor(Color.RED);
				txtPopServer.setText("连接失败:"+ConnectionException.getMessage(status));
			}
		}
		
		return convertView;
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public int getCount() {
		// Returns zero until a list exists. After that it is the number of mail_account rows read
		// by the last load.
		return mailAccountList==null?0:mailAccountList.size();
	}
	
	/**
	 * Reads every row whatever its status and builds a new list. The cursor is closed before the
	 * helper.
	 */
	private void loadMails(){
		mailAccountList=new ArrayList<Map<String,String>>();
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		String sql="SELECT id,mail_address,mail_account,mail_password,status,pop_server,port FROM mail_account";
		Cursor cursor=dbHelper.rawQuery(sql, null);
		while(cursor.moveToNext()){
			String id=cursor.getString(cursor.getColumnIndexOrThrow("id"));
			String mailAddress=cursor.getString(cursor.getColumnIndexOrThrow("mail_address"));
			String mailAccount=cursor.getString(cursor.getColumnIndexOrThrow("mail_account"));
			String mailPassword=cursor.getString(cursor.getColumnIndexOrThrow("mail_password"));
			String status=cursor.getString(cursor.getColumnIndexOrThrow("status"));
			String popServer=cursor.getString(cursor.getColumnIndexOrThrow("pop_server"));
			String port=cursor.getString(cursor.getColumnIndexOrThrow("port"));
			
			Map<String,String> mail=new HashMap<String,String>();
			mail.put(MAIL_ADDRESS, mailAddress);
			mail.put(ACCOUNT_STATUS, status);
			mail.put(MAIL_PASSWORD, mailPassword);
			mail.put(POP_SERVER, popServer);
			mail.put(POP_PORT, port);
			mailAccountList.add(mail);
		}
		cursor.close();
		dbHelper.closeclose();
	}
	/**
	 * The mail rows are queried first because their account, title, sender and send time are
	 * needed to rebuild each saved file's path. After that the rows are deleted, then the account
	 * row. The address is quoted through escapeSql in all three statements.
	 */
	private void deleteEmailConfig(String emailAddress){
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		String mailSQL="SELECT mail_account,title,send_time,sender FROM mail WHERE mail_account='"+MailAccountManager.escapeSql(emailAddress)+"'";
		Cursor cursor=dbHelper.rawQuery(mailSQL, null);
		while(cursor.moveToNext()){
			String mailAddress=cursor.getString(cursor.getColumnIndexOrThrow("mail_account"));
			String title=cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String send_time=cursor.getString(cursor.getColumnIndexOrThrow("send_time"));
			String sender=cursor.getString(cursor.getColumnIndexOrThrow("sender"));
			
			String fileName= MailHelper.getMailFileName(ctx, mailAddress, title, sender, send_time);
			File file=new File(fileName);
			// File.delete returns false instead of throwing when the file is missing. The result
			// is not checked, so the database deletes still run.
			file.delete();
		}
		String sql="DELETE FROM mail WHERE mail_account='"+MailAccountManager.escapeSql(emailAddress)+"'";
		dbHelper.execSQL(sql);
		sql="DELETE FROM mail_account WHERE mail_address='"+MailAccountManager.escapeSql(emailAddress)+"'";
		dbHelper.execSQL(sql);
		cursor.close();
		dbHelper.closeclose();
	}
	/**
	 * Keeps the first and last character and stars everything between. For example, "secret"
	 * becomes "s****t". Lengths one and two are fully starred, null gives "", and an empty string
	 * comes back unchanged.
	 */
	private String getPasswordByStar(String password){
		if(password==null){
			return "";
		}
		if(password.length()==1){
			return "*";
		}
		if(password.length()==2){
			return "**";
		}
		char[] pwd=password.toCharArray();
		for(int i=1;i<pwd.length-1;i++){
			pwd[i]='*';
		}
		return new String(pwd);
	}
}
