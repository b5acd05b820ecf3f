/*
 * Reads a phone number from a contact picked in the contacts app. getSelectedPhoneNumber opens the
 * picked contact's row and hands it to getContactPhone. That method queries the phone table for
 * the contact's numbers and keeps a mobile one. queryNameByNum goes the other way, looking up a
 * display name for an exact number. All of this goes through the ContentResolver with cursors.
 */
package com.belribex.taskkiller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.belribex.utils.StrUtils;

public class ContactUtils {

	/**
	 * data must hold the picked contact's URI in getData(); the cursor is moved to its first row
	 * before it is read.
	 */
	public static String getSelectedPhoneNumber(Activity activity, Intent data) {
		Uri contactData = data.getData();
		Cursor c = activity.getContentResolver().query(contactData, null, null, null, null);
		c.moveToFirst();
		String phoneNum = getContactPhone(activity, c);
		String name = queryNameByNum(phoneNum, activity.getApplicationContext());
		if (StrUtils.isEmpty(name)) {
		}

		c.close();
		return phoneNum;
	}

	/**
	 * Gives "" when the contact has no phone number or none of its numbers has the mobile type.
	 */
	private static String getContactPhone(Activity activity, Cursor cursor) {

		int phoneColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
		int phoneNum = cursor.getInt(phoneColumn);
		String phoneResult = "";
		if (phoneNum > 0) {

			// On a contact row the _id column is the contact's id, and it is used below to select
			// that contact's phone rows.
			int idColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
			String contactId = cursor.getString(idColumn);

			Cursor phones = activity.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = " + contactId, null, null);
			// Walks every number of the contact; only the mobile one is kept, and with several
			// mobiles the last one wins.
			if (phones.moveToFirst()) {
				while (!phones.isAfterLast()) {

					int index = phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

					int typeindex = phones
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
					int phone_type = phones.getInt(typeindex);
					String phoneNumber = phones.getString(index);
					switch (phone_type) {
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						phoneResult = phoneNumber;
						break;
					}

					phones.moveToNext();
				}
				if (!phones.isClosed()) {
					phones.close();
				}
			}
			phones.close();
		}

		cursor.close();
		return phoneResult;

	}

	/**
	 * Matches the NUMBER column exactly through a bound argument. It returns null when the query
	 * gives no cursor, when no row matches, or when more than one row matches; for example, a
	 * number saved under two contacts gives two rows and so null.
	 */
	public static String queryNameByNum(String phonenumber, Context context) {
		Cursor cursorOriginal = null;
		try {
			cursorOriginal = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] {
						ContactsContract.Contacts.DISPLAY_NAME }, ContactsContract.CommonDataKinds.Phone.NUMBER
							+ "=?", new String[] { String.valueOf(phonenumber) },
					null);

			if (cursorOriginal == null) {
				return null;
			} else if ((cursorOriginal.getCount()) > 1) {
				return null;
			} else if (cursorOriginal.moveToFirst()) {
				return cursorOriginal.getString(cursorOriginal
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			}
		} finally {
			// Runs on every return path above, so the cursor is closed whichever branch returns.
			if (cursorOriginal != null) {
				cursorOriginal.close();
			}
		}
		return null;
	}
}
