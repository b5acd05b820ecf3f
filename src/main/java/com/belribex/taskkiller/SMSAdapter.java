/*
 * Builds the list behind the SMS picker from the newest inbox messages, up to 25 of them. The
 * constructor loads everything once through refreshData. For each row it resolves the sender
 * number to a contact name with queryNameByNum, formats the timestamp relative to today, and
 * stores a map with the keys "addr", "time" and "body". getView binds those three keys to the
 * sms_item layout, and getItems and getData both return the same list object.
 */
package com.belribex.taskkiller;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SMSAdapter extends BaseAdapter {
	public Uri SMS_INBOX = Uri.parse("content://sms/inbox");
	/**
	 * Filled once by refreshData and never reloaded; it stays empty when the inbox is empty or the
	 * query fails early.
	 */
	ArrayList<HashMap<String, String>> items = null;
	Context ctx;
	public SMSAdapter(Context ctx){
		this.ctx = ctx;
		refreshData();
	}
	

	@Override
	public int getCount(){
		// The constructor always sets items before returning, so this never meets null.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Items are reached through getData or getItems, not through this method.
		return null;
	}

	@Override
	public long getItemId(int position){
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		final HashMap<String, String> item = items.get(position);
		// A recycled row is reused, and its three text views are overwritten below.
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.sms_item, null);
		}
		TextView txvSmsName = (TextView) convertView.findViewById(R.id.txt_sms_name);
		txvSmsName.setText(item.get("addr").toString());
		TextView txtSmsTime = (TextView) convertView.findViewById(R.id.txt_sms_time);
		txtSmsTime.setText(item.get("time").toString());
		TextView txtSmsBody = (TextView) convertView.findViewById(R.id.txt_sms_content);
		txtSmsBody.setText(item.get("body").toString());
		return convertView;
	}
	
	public ArrayList<HashMap<String, String>> getItems(){
		return items;
	}

	private void refreshData() {
		ContentResolver cr = ctx.getContentResolver();
		items = new ArrayList<HashMap<String, String>>();
		String[] projection = new String[] { "address", "person","body", "date" };
		Cursor cursor = null;
		
		try {
			// The sort string carries "limit 25", so the provider returns at most 25 rows, newest
			// first.
			cursor = cr.query(SMS_INBOX, projection, null, null, "date desc limit 25");
			if (cursor.moveToFirst()) {
				int addrIdx = cursor.getColumnIndex("address");
				int bodyIdx = cursor.getColumnIndex("body");
				int dateIdx = cursor.getColumnIndex("date");
				do {
					String addr = cursor.getString(addrIdx);
					// This runs one contacts query per message, so a full list costs up to 25
					// extra queries.
					String person = queryNameByNum(addr, ctx);
					String body = cursor.getString(bodyIdx);
					long date = cursor.getLong(dateIdx);
				    HashMap<String, String> item = new HashMap<String, String>();
				    String dateTimeStr = DateTimeUtils.getFormatDateTime(date);
				    // Yesterday is the current date-time minus one day, and the comparisons below
				    // use only the date part.
				    String yestoday = DateTimeUtils.addDay(DateTimeUtils.getCurrentDateTime(), -1);
				    // A message from today shows its time after a today prefix, one from yesterday
				    // after a yesterday prefix, and any older one shows month, day and time.
				    if(DateTimeUtils.getOnlyDate(dateTimeStr).equals(DateTimeUtils.getCurrentDate())) {
				    	dateTimeStr = "今天 "+DateTimeUtils.getOnlyTime(dateTimeStr);
				    } else if(DateTimeUtils.getOnlyDate(dateTimeStr).equals(DateTimeUtils.getOnlyDate(yestoday))){
				    	dateTimeStr = "昨天 "+DateTimeUtils.getOnlyTime(dateTimeStr);
				    } else {
				    	dateTimeStr = DateTimeUtils.getOnlyMonth(dateTimeStr)+"月" + 
				    					   DateTimeUtils.getOnlyDay(dateTimeStr)+"日 " + 
				    					   DateTimeUtils.getOnlyTime(dateTimeStr);
				    }
				    // When no single contact name was found, the raw sender number is shown.
				    if(StrUtils.isEmpty(person)){
				    	item.put("addr", addr);
				    } else {
				    	item.put("addr", person);
				    }
				    item.put("time", dateTimeStr);
				    item.put("body", body);
					items.add(item);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			// An exception during loading is swallowed, leaving the rows added before it; the
			// cursor is closed in every case.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	// Returns the contact name only when exactly one contact matches the number
	public String queryNameByNum(String num, Context context){
		String name = null;
		Cursor cursorOriginal = null;
		try{
			// The number is placed in the selection with its quotes doubled, and String.valueOf
			// turns a null number into the text "null".
			cursorOriginal = context.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.DISPLAY_NAME }, Phone.NUMBER + "='" + String.valueOf(num).replace("'", "''") + "'", null, null);
			if (null != cursorOriginal) {
				if (cursorOriginal.getCount() > 1){
				} else if (cursorOriginal.moveToFirst()){
					name = cursorOriginal.getString(cursorOriginal.getColumnIndex(Phone.DISPLAY_NAME));
				}
			}
		}finally{
			if(cursorOriginal!=null){
				cursorOriginal.close();
			}
		}
		return name;
	}

	/**
	 * Returns the same list as getItems, so changes a caller makes also appear in the adapter.
	 */
	public ArrayList<HashMap<String, String>> getData() {
		return items;
	}
}
