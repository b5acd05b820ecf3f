/*
 * Moves task rows between the local tasks table, XML and a server. getTaskXml reads one task by id
 * and serialises it under a "tasks" element, one "row" per match, with this sender's phone number
 * in each row. post sends text to a server as a GBK form POST. requestTask downloads XML, parses
 * it with DOM and hands the root to writeTask, which turns each nested "tasks" element into one
 * multi-row SQL insert. Each database method opens its own DBHelper from ctx and closes it on the
 * normal path, so the methods need no call order.
 */
package cm.belribex.share;

import android.content.Context;
import android.database.Cursor;
import android.util.Xml;

import com.belribex.taskkiller.RepeatSetting;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.NetworkUtils;
import com.belribex.utils.StrUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class ShareTaskManager {
	/**
	 * Context used to open a new DBHelper in every method that touches the tasks table.
	 */
	Context ctx;
	/**
	 * Written as the "phonenumber" field of every row getTaskXml emits; writeTask ignores that
	 * field when importing.
	 */
	String phonenumber;

	public ShareTaskManager(Context ctx, String phonenumber) {
		this.ctx = ctx;
		this.phonenumber = phonenumber;
	}

	/**
	 * Returns the XML text, or an empty string if anything throws before the document is finished,
	 * since xml is only assigned after endDocument succeeds.
	 */
	public String getTaskXml(String taskId) {
		String xml = "";
		XmlSerializer xmlSer = Xml.newSerializer();//创建xml文件对象
		StringWriter writer = new StringWriter();
		try {
			xmlSer.setOutput(writer);
			// The output goes to a StringWriter, so "GBK" only affects the XML declaration;
			// requestTask relies on a matching declaration when it re-encodes to GBK bytes for
			// parsing.
			xmlSer.startDocument("GBK", true);
			xmlSer.startTag(null, "tasks");
			DBHelper dbHelper = new DBHelper(ctx);
			dbHelper.open();
			// taskId is spliced directly into the SQL text, so the query matches whatever id value
			// that text produces; no row means an empty "tasks" element.
			String sql = "SELECT * FROM tasks WHERE id=" + taskId;
			Cursor returnCursor = dbHelper.rawQuery(sql, null);
			while (returnCursor.moveToNext()) {
				// Fields are written in a fixed order (id, content, createtime, priority,
				// nextwarningtime, warningtype, tasktype, status, then the alert and other
				// columns); writeTask's insert column list depends on that order after id.
				xmlSer.startTag(null, "row");
				//id
				String id = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("id"));
				xmlSer.startTag(null, "id");
				xmlSer.text(id);
				xmlSer.endTag(null, "id");

				//content
				String content = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("content"));
				xmlSer.startTag(null, "content");
				xmlSer.text(content);
				xmlSer.endTag(null, "content");

				//createtime
				String createtime = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("createtime"));
				xmlSer.startTag(null, "createtime");
				xmlSer.text(createtime);
				xmlSer.endTag(null, "createtime");

				//priority
				String priority = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("priority"));
				xmlSer.startTag(null, "priority");
				xmlSer.text(priority);
				xmlSer.endTag(null, "priority");

				//nextwarningtime
				String nextwarningtime = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("nextwarningtime"));
				xmlSer.startTag(null, "nextwarningtime");
				xmlSer.text(nextwarningtime);
				xmlSer.endTag(null, "nextwarningtime");

				//warningtype
				String warningtype = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("warningtype"));
				xmlSer.startTag(null, "warningtype");
				xmlSer.text(warningtype);
				xmlSer.endTag(null, "warningtype");

				//tasktype
				String tasktype = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("tasktype"));
				xmlSer.startTag(null, "tasktype");
				xmlSer.text(tasktype);
				xmlSer.endTag(null, "tasktype");

				//status
				String status = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("status"));
				xmlSer.startTag(null, "status");
				xmlSer.text(status);
				xmlSer.endTag(null, "status");

				//alert_rate
				String alert_rate = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("alert_rate"));
				xmlSer.startTag(null, "alert_rate");
				// Empty or null optional columns get defaults so the receiving side always sees a
				// value: "0" for counts, "-9999" for ids, an empty string for text.
				xmlSer.text(StrUtils.isEmpty(alert_rate) ? "0" : alert_rate);
				xmlSer.endTag(null, "alert_rate");

				//alert_before
				String alert_before = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("alert_before"));
				xmlSer.startTag(null, "alert_before");
				xmlSer.text(StrUtils.isEmpty(alert_before) ? "0" : alert_before);
				xmlSer.endTag(null, "alert_before");
				//alert_time
				String alert_time = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("alert_time"));
				xmlSer.startTag(null, "alert_time");
				xmlSer.text(StrUtils.isEmpty(alert_time) ? "" : alert_time);
				xmlSer.endTag(null, "alert_time");
				//last_datetime
				String last_datetime = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("last_datetime"));
				xmlSer.startTag(null, "last_datetime");
				xmlSer.text(StrUtils.isEmpty(last_datetime) ? "" : last_datetime);
				xmlSer.endTag(null, "last_datetime");
				//category_id
				String category_id = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("category_id"));
				xmlSer.startTag(null, "category_id");
				// A task with no category is sent as -9999 rather than an empty element.
				xmlSer.text(StrUtils.isEmpty(category_id) ? "-9999"
						: category_id);
				xmlSer.endTag(null, "category_id");
				//duration
				String duration = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("duration"));
				xmlSer.startTag(null, "duration");
				xmlSer.text(StrUtils.isEmpty(duration) ? "0" : duration);
				xmlSer.endTag(null, "duration");
				//parent_id
				String parent_id = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("parent_id"));
				xmlSer.startTag(null, "parent_id");
				xmlSer.text(StrUtils.isEmpty(parent_id) ? "-9999" : parent_id);
				xmlSer.endTag(null, "parent_id");

				//content_type
				String content_type = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("content_type"));
				xmlSer.startTag(null, "content_type");
				xmlSer.text(StrUtils.isEmpty(content_type) ? "0" : content_type);
				xmlSer.endTag(null, "content_type");
				//attachment_name
				String attachment_name = returnCursor.getString(returnCursor
						.getColumnIndexOrThrow("attachment_name"));
				xmlSer.startTag(null, "attachment_name");
				xmlSer.text(StrUtils.isEmpty(attachment_name) ? "" : attachment_name);
				xmlSer.endTag(null, "attachment_name");

				//store the phone number
				xmlSer.startTag(null, "phonenumber");
				xmlSer.text(phonenumber);
				xmlSer.endTag(null, "phonenumber");

				xmlSer.endTag(null, "row");
			}
			// The cursor and helper are closed only on this success path; an exception jumps
			// straight to the catch.
			returnCursor.close();
			dbHelper.closeclose();
			xmlSer.endTag(null, "tasks");
			xmlSer.endDocument();
			xml = writer.toString();
			return xml;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return xml;
	}

	/**
	 * Returns true only when the server answers with status 200; any other status, or any caught
	 * exception, leaves ok false.
	 */
	public boolean post(String url, String content, String fromPhone, String toPhone) {
		boolean ok = false;

		HttpPost httpRequest = new HttpPost(url);
		// Post运作传送变数必须用NameValuePair[]阵列储存
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("from", fromPhone));
		params.add(new BasicNameValuePair("to", toPhone));
		params.add(new BasicNameValuePair("content", content));
		try {
			// The three fields are URL-encoded in GBK, matching the encoding getTaskXml declares.
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "GBK"));
			// 发出HTTP request，取得HTTP response
			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse httpResponse = httpclient.execute(httpRequest);

			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				ok = true;
			} else {
				ok = false;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ok;
	}

	public boolean requestTask(String url, String myphone) {
		boolean ok = false;
		// myphone is appended to the query string as given, with no URL encoding.
		String getUrl = url + "?action=gettask&myphone=" + myphone;

		// If the response is null or is not well-formed XML, the resulting exception is caught
		// below and the method returns false.
		String tXml = NetworkUtils.requestEx(getUrl);
		try {
			DocumentBuilderFactory tDocFac = DocumentBuilderFactory
					.newInstance();
			// Entity references are left unexpanded in the parsed tree.
			tDocFac.setExpandEntityReferences(false);
			DocumentBuilder tDocBuilder = tDocFac.newDocumentBuilder();
			ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(
					tXml.getBytes("GBK"));

			Document doc = tDocBuilder.parse(tInputStringStream);
			Element root = doc.getDocumentElement();

			ok = writeTask(root);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ok;
	}

	/**
	 * Returns true when the whole walk finishes, including when nothing was inserted; returns
	 * false only if an exception is thrown.
	 */
	private boolean writeTask(Element root) {
		boolean result = false;
		try {
			// getElementsByTagName searches descendants only, so a document whose root element is
			// itself "tasks" with nothing nested inside matches nothing here, inserts nothing, and
			// still returns true.
			NodeList nodelist = root.getElementsByTagName("tasks");
			int size = nodelist.getLength();
			for (int i = 0; i < size; i++) {
				Node table = nodelist.item(i);
				NodeList rows = table.getChildNodes();
				if (rows != null) {
					if (rows.getLength() > 0) {
						String values = "";
						for (int j = 0; j < rows.getLength(); j++) {
							Node row = rows.item(j);
							// Whitespace between row elements arrives as text nodes and is skipped
							// so it does not add an empty tuple.
							if (row.getNodeType() == Node.TEXT_NODE)
								continue;
							NodeList fields = row.getChildNodes();
							String tmp = "";
							// Values are appended in the XML's child order, not in the order of
							// the if tests below; id, phonenumber and whitespace nodes match no
							// test and are dropped.
							for (int k = 0; k < fields.getLength(); k++) {
								String fieldName = fields.item(k).getNodeName();
								if ("content".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									// every value is written as a quoted SQL literal
									tmp = "(" + tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("tasktype".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("createtime".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("warningtype".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("nextwarningtime".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("status".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("priority".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("alert_rate".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("alert_before".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("alert_time".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("last_datetime".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("category_id".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("duration".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("parent_id".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("content_type".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									tmp = tmp + sqlLiteral(fieldValue) + ",";
								}
								if ("attachment_name".equals(fieldName)) {
									String fieldValue = fields.item(k).getTextContent();
									// "attachment_name" is the last field getTaskXml writes, so it
									// closes the tuple with ")" instead of a comma.
									tmp = tmp + sqlLiteral(fieldValue) + ")";
								}
							}
							// Tuples are joined with commas into one VALUES list, e.g. "('a',...)"
							// and "('b',...)" become "('a',...),('b',...)", giving a single insert
							// per "tasks" element.
							values = values.equals("") ? tmp : values + "," + tmp;
						}
						StringBuilder exeSB = new StringBuilder();
						// the columns in the order getTaskXml writes the fields, which the values follow
						String sql = "insert into tasks(" +
								"content" + ","
								+ "createtime" + ","
								+ "priority" + ","
								+ "nextwarningtime" + ","
								+ "warningtype" + ","
								+ "tasktype" + ","
								+ "status" + ","
								+ "alert_rate" + ","
								+ "alert_before" + ","
								+ "alert_time" + ","
								+ "last_datetime" + ","
								+ "category_id" + ","
								+ "duration" + ","
								+ "parent_id" + ","
								+ "content_type" + ","
								+ "attachment_name" + ") "
								+ "values"
								+ values;
						exeSB.append(sql);
						DBHelper dbhelper = new DBHelper(ctx);
						dbhelper.open();
						// All rows of one "tasks" element go in with one statement; the id column
						// is not listed, so new rows get ids from the local table.
						dbhelper.execSQL(exeSB.toString());
						dbhelper.closeclose();
					}
				}
			}
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Wraps a value as a single-quoted SQL string, doubling embedded quotes: "it's" becomes
	 * 'it''s'. Null becomes the unquoted keyword NULL.
	 */
	private static String sqlLiteral(String value) {
		if (value == null) {
			return "NULL";
		}
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Returns a space followed by the task's content, or an empty string when no row has that id.
	 */
	public static String getShareTaskContent(Context ctx, String taskId) {
		String tmpStr = "";
		String week_str = "";
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();
		// As in getTaskXml, taskId is written straight into the SQL text.
		String sql = "SELECT * FROM tasks WHERE id=" + taskId;
		Cursor cursor = dbHelper.rawQuery(sql, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			String content = cursor.getString(cursor
					.getColumnIndexOrThrow("content"));
			String nextWarningTime = cursor.getString(cursor
					.getColumnIndexOrThrow("nextwarningtime"));
			String alertTime = cursor.getString(cursor
					.getColumnIndexOrThrow("alert_time"));
			String warningType = cursor.getString(cursor
					.getColumnIndexOrThrow("warningtype"));

			// The date label gets a "today" or "tomorrow" prefix when the next warning date
			// matches. The weekday index is dayForWeek minus one, into RepeatSetting.WEEKS. Any
			// exception from these helpers is caught and leaves week_str unchanged.
			if (DateTimeUtils.isTodayDate(DateTimeUtils
					.getOnlyDate(nextWarningTime))) {
				try {
					week_str = "今天 "
							+ DateTimeUtils.getOnlyDate(nextWarningTime) + " 周"
							+ RepeatSetting.WEEKS[DateTimeUtils
							.dayForWeek(nextWarningTime) - 1];
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (DateTimeUtils.isTomorrowDate(DateTimeUtils
					.getOnlyDate(nextWarningTime))) {
				try {
					week_str = "明天 "
							+ DateTimeUtils.getOnlyDate(nextWarningTime) + " 周"
							+ RepeatSetting.WEEKS[DateTimeUtils
							.dayForWeek(nextWarningTime) - 1];
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					week_str = DateTimeUtils.getOnlyDate(nextWarningTime)
							+ " 周"
							+ RepeatSetting.WEEKS[DateTimeUtils
							.dayForWeek(nextWarningTime) - 1];
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// There is no try around this parse, so a warningtype value that is not an integer
			// throws NumberFormatException out of the method. The cursor and helper are then not
			// closed.
			int task_kind_type = Integer.parseInt(warningType);
			// The returned text is built from content alone; week_str does not go into it.
			tmpStr = " " + content;
		}
		cursor.close();

		dbHelper.closeclose();
		return tmpStr;
	}

}
