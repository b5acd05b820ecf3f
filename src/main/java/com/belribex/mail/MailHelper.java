/*
 * Finds one message in an account's inbox and then deletes it, shows its body or saves its
 * attachments. A message is matched by sent time, subject and sender, and only the newest TOP
 * messages are searched. Account settings come from the mail_account table. Each operation opens a
 * store from MailAccountManager, opens the folder and closes both in a finally block. Mail bodies
 * are cached in files named by an MD5 of subject, sender, time and address, and attachment names
 * are kept in the mail table. After a mail is read, its row status moves on and a notice is mailed
 * to the sender; the class can also add a to-do task.
 */
package com.belribex.mail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.util.Log;

import com.belribex.taskkiller.Category;
import com.belribex.utils.Chinese;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.FileUtils;
import com.belribex.utils.MD5;
import com.belribex.utils.StrUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;

public class MailHelper
{
	/**
	 * The result is true whenever no exception occurs, even if no inbox message matched, because
	 * the cache file and table row are removed either way.
	 */
	public static boolean deleteMail(Context ctx,String mailAddress,String subject,String from,String mailTime,String mailId)
	{
		return delete(ctx,mailAddress, subject, from, mailTime, mailId);
	}
	
	private static boolean delete(Context ctx,String mailAddress,String subject,String from,String sendTime,String mailId)
	{
		boolean deleted = false;
		Folder folder = null;
		Message[] messages =null;
		Store store=null;
		String sendTimeStr="";
		
		try {
			
			MailAccount account = getAccount(ctx, mailAddress);
							
			store =MailAccountManager.getReceiveConnectedStore(ctx, account);
														
			folder = store.getFolder("inbox");
			
			// Read-write mode is needed for setFlag(DELETED), and close(true) in the finally block
			// expunges whatever was flagged.
			folder.open(Folder.READ_WRITE);
			
			messages = folder.getMessages();

			int len = messages.length;
			// Only the newest TOP messages are scanned, newest first: with 120 messages and a TOP
			// of 50, i runs from 119 down to 70; with 30 messages, last is clamped to 0 and all
			// are scanned.
			int last = len-MailReceiverService.TOP;
			if(last<0)
				last = 0;
			for(int i = len-1;i>=last;i--)
			{
				if(!messages[i].getFolder().isOpen())
				    messages[i].getFolder().open(Folder.READ_WRITE);
				
				MailReceiver rm = new MailReceiver((MimeMessage)messages[i]);
				String subjectStr = rm.getSubject();
				String sender = rm.getFrom();
				sendTimeStr = rm.getSentDate();
				
				// Apostrophes are stripped from both subjects, so a subject stored without quotes
				// still matches the server's subject.
				String deleteSubjectStr = StringUtils.replace(subject, "'", "");
				String currentSubjectStr = StringUtils.replace(subjectStr, "'", "");

				if(sendTime.equals(sendTimeStr)&&currentSubjectStr.equals(deleteSubjectStr)&&sender.equals(from))
				{
					if(!messages[i].getFolder().isOpen())
					    messages[i].getFolder().open(Folder.READ_WRITE);
					// Because of the break, only the newest message that matches all three fields
					// is flagged.
					messages[i].setFlag(Flags.Flag.DELETED, true);
					break;
				}
			}
			
			// The cache file and table rows are removed even when no server message matched.
			deleteBuffedMail(ctx,mailAddress, subject, from, sendTime);
			
			deleteMailFromTable(ctx,mailAddress,subject,from,sendTime,mailId);
			
			deleted = true;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (folder != null && folder.isOpen()) { 
				try {
					folder.close(true);
				} catch (MessagingException ex) {

				}
			}
			try {
				if (store != null && store.isConnected()) {
					MailAccountManager.closeStore(store);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return deleted;
	}
	
	/**
	 * Returns {body text, comma-separated attachment names}, taken from the cache unless isRefresh
	 * is set or no cache exists; if the fetch fails or nothing matches, both slots are null.
	 */
	public static String[] showMail(Context ctx,String mailAddress,String subject,String from,String sendTime,String msgId,ArrayList<String> attachments,boolean isRefresh)
	{
		String[] contents = getBufferedMail(ctx,mailAddress,subject,from,sendTime);
		if(isRefresh||contents==null)
		{
			contents = new String[2]; 
					
			Folder folder = null;
			Message[] messages =null;
			Store store=null;
			
			try {			
				MailAccount account = getAccount(ctx, mailAddress);
				store =MailAccountManager.getReceiveConnectedStore(ctx, account);
															
				folder = store.getFolder("inbox");
				
				// The folder is read-only here and is closed with close(false), so nothing is
				// expunged.
				folder.open(Folder.READ_ONLY);
				
				messages = folder.getMessages();
				
				int len = messages.length;
				int last = len-MailReceiverService.TOP;
				if(last<0)
					last = 0;
				for(int i = len-1;i>=last;i--)
				{
					if(!messages[i].getFolder().isOpen())
					    messages[i].getFolder().open(Folder.READ_ONLY);
					
					MailReceiver rm = new MailReceiver((MimeMessage)messages[i]);
					String subjectStr = rm.getSubject();
					String sender = rm.getFrom();
					String sendTimeStr = rm.getSentDate();
					
					Log.i(subjectStr, ""+messages[i].getSize());
					
				    // Only the server subject has its apostrophes stripped, so the caller's
				    // subject must already lack them to match.
				    if(sendTime.equals(sendTimeStr)&&subject.equals(subjectStr.replace("'", ""))&&sender.equals(from))
				    {
				    	rm.getMailContent(messages[i]);
				    	
				    	String content = rm.getBodyText();
			    		// The display text is converted and doubled quotes are collapsed; the cache
			    		// below stores this same text, so a later cached read shows it unchanged.
			    		contents[0] = Chinese.toChinese(content).replace("''", "'");
			    		
			    		contents[1] = getAttachmentNamesStr(rm.getAttachments());
			    		
			    		// The cache file receives contents[0], the converted text, not the raw
			    		// body, so cached and fresh reads show the same thing.
			    		updateMailBuffer(ctx, mailAddress, subject, from, sendTime,content,contents[0]);
			    		
			    		updateAttachmentNames(ctx,mailAddress,subject,from,sendTime,content,contents[1]);
			    		
			    		break;
				    }
				}
				
				//refresh sender status to: 0-Sending ----> 1-had received
				notifySender(ctx,mailAddress,subject,from,sendTime);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (folder != null && folder.isOpen()) { 
					try {
						folder.close(false);
					} catch (MessagingException ex) {
						ex.printStackTrace();
					}
				}
				try {
					if (store != null && store.isConnected()) {
						MailAccountManager.closeStore(store);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}		
		}
		return contents;
	}

	/**
	 * Returns the newest matching message among the last TOP, or null when nothing matches or any
	 * step throws; the folder and store are closed before returning.
	 */
	public static Message getMessage(Context ctx,String mailAddress,String subject,String sender,String sendTime)
	{
		Message result = null;
		Folder folder = null;
		Message[] messages =null;
		Store store=null;
		
		try {			
			MailAccount account = getAccount(ctx, mailAddress);
			store =MailAccountManager.getReceiveConnectedStore(ctx, account);
														
			folder = store.getFolder("inbox");
			
			folder.open(Folder.READ_ONLY);
			
			messages = folder.getMessages();
			
			int len = messages.length;
			int last = len-MailReceiverService.TOP;
			if(last<0)
				last = 0;
			for(int i = len-1;i>=last;i--)
			{
				if(!messages[i].getFolder().isOpen())
				    messages[i].getFolder().open(Folder.READ_ONLY);
				
				MailReceiver rm = new MailReceiver((MimeMessage)messages[i]);
				String subjectStr = rm.getSubject();
				String strSender = rm.getFrom();
				String sendTimeStr = rm.getSentDate();
				
			    if(sendTime.equals(sendTimeStr)&&subject.equals(subjectStr.replace("'", ""))&&strSender.equals(sender))
			    {
			    	result = messages[i];
			    	break;
			    }
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (folder != null && folder.isOpen()) { 
				try {
					folder.close(false);
				} catch (MessagingException ex) {
					ex.printStackTrace();
				}
			}
			try {
				if (store != null && store.isConnected()) {
					MailAccountManager.closeStore(store);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}			
		return result;
	}

	/**
	 * Skips empty names and joins the rest with commas: ["a.doc", "", "b.png"] gives
	 * "a.doc,b.png", while null or an empty list gives "".
	 */
	public static String getAttachmentNamesStr(List<String> attachmentList)
	{
		String result = "";
		if(attachmentList!=null)
		{
			for(int i=0;i<attachmentList.size();i++)
			{
				String tmpStr = attachmentList.get(i);
				if(!StrUtils.isEmpty(tmpStr))
				{
					if("".equals(result))
						result = tmpStr;
					else
						result += (","+tmpStr);
				}
			}
		}
		return result;
	}

	/**
	 * Uses the first row for the address and returns null if there is none; pop_server becomes the
	 * host, and the text port goes through Integer.parseInt, which throws on non-numeric text into
	 * the caller's catch.
	 */
	private static MailAccount getAccount(Context ctx,String mailAddress)
	{        
		DBHelper dbHelper = new DBHelper(ctx);
        dbHelper.open();
        
        String sql = "SELECT mail_address,mail_account,mail_password,pop_server,status,port FROM mail_account"+
        		" WHERE mail_address="+sqlString(mailAddress);
        
        Cursor cursor=dbHelper.rawQuery(sql, null);
        MailAccount account = null;
        if(cursor.moveToNext())
        {  
        	String mailAccount=cursor.getString(cursor.getColumnIndexOrThrow("mail_account"));
        	String mailPassword=cursor.getString(cursor.getColumnIndexOrThrow("mail_password"));
        	String popServer=cursor.getString(cursor.getColumnIndexOrThrow("pop_server"));
        	String port=cursor.getString(cursor.getColumnIndexOrThrow("port"));
        	account = new MailAccount(popServer,mailAccount,mailPassword,mailAddress,Integer.parseInt(port));
        }
        cursor.close();
        dbHelper.closeclose();
        return account;
    }
		
	/**
	 * Removes every row that matches all four fields, not just one.
	 */
	private static void deleteMailFromTable(Context ctx,String mailAddress,String subject,String from,String sendTime,String mailId) {
		DBHelper dbHelper = new DBHelper(ctx);
		dbHelper.open();

		String sql = "DELETE FROM mail WHERE title=" + sqlString(subject)
				+ " AND send_time=" + sqlString(sendTime) + " and mail_account="
				+ sqlString(mailAddress) + " and sender=" + sqlString(from);
		dbHelper.execSQL(sql);
		dbHelper.closeclose();
	}

	/**
	 * Files the task under the category id looked up by a fixed name, with creation and
	 * next-warning times both from getDateTimeStr(0) and every flag column set to "0".
	 */
	public static void addToDoList(Context ctx,String content)
	{
		String cId = (new Category(ctx)).getCategoryIdByName("工作");
		        
		DBHelper dbHelper = new DBHelper(ctx);
        dbHelper.open();
        
        ContentValues values = new ContentValues();
  		values.put("content", content);
  		values.put("tasktype", "0");
  		values.put("category_id", cId);
  		values.put("createtime", DateTimeUtils.getDateTimeStr(0));
  		values.put("nextwarningtime", DateTimeUtils.getDateTimeStr(0));
  		values.put("warningtype", "0");
  		values.put("status", "0");
  		values.put("priority", "0");
  		values.put("content_type", "0");
  		
  		dbHelper.insert("tasks", values);
  		
  		dbHelper.closeclose();        
	}
	
	/**
	 * Two-step status update: rows at -1 move to 0, and if any row for this mail is now at 0, a
	 * notice is mailed to the sender and those rows move to 1. After that, a later call finds no 0
	 * rows and sends nothing more.
	 */
	private static void notifySender(Context ctx,String mailAddress,String subject,String from,String sendTime)
	{
		boolean canSend = false;
		DBHelper dbHelper = new DBHelper(ctx);
        dbHelper.open();
		
        // The subject is stripped of apostrophes here, unlike the deletes and attachment updates,
        // which use it as given.
        String sql = "UPDATE mail SET status=0 WHERE title="
				+ sqlString(subject.replace("'", "")) + " AND send_time=" + sqlString(sendTime)
				+ " AND mail_account=" + sqlString(mailAddress) + " and status=-1";
        dbHelper.execSQL(sql);
        
        sql = "SELECT id FROM mail WHERE title="+ sqlString(subject.replace("'", "")) + " AND send_time=" + sqlString(sendTime)
				+ " AND mail_account=" + sqlString(mailAddress) + " AND status=0";
        	
	    Cursor cursor=dbHelper.rawQuery(sql, null);
		
	    // The notice goes out only when at least one row is at 0, and that includes rows that were
	    // already 0 before the update above.
	    if(cursor.getCount()>0)
        {  
	    	canSend = true;
        }
        
        if(canSend)
        {        	        	
        	String newSubject = "idodo待办提醒：《"+subject+"》邮件已查收";
        	// The body includes the subject, the receiving address, the current time and the
        	// device model from Build.MODEL.
        	String newBody = "主题："+subject+"\n收件人："+mailAddress+"\n查收时间："+DateTimeUtils.getCurrentDateTime()+
        			"\n查收软件：idodo待办"+"\n\n手机型号:"+Build.MODEL+
        			"\n要想知道更多关于TA的\"隐私\"信息,请百度搜索\"idodo待办\"或者访问官网  http://www.taskapp.example";
        	MailUtils.sendMail(from, newSubject, newBody, new ArrayList<String>(), false);
        	
        	sql = "update mail set status=1 WHERE title="
    				+ sqlString(subject.replace("'", "")) + " AND send_time=" + sqlString(sendTime)
    				+ " AND mail_account=" + sqlString(mailAddress) + " AND status=0";
            dbHelper.execSQL(sql);
        }        
        cursor.close();
        dbHelper.closeclose();
	}

	/**
	 * Like showMail, it scans only the newest TOP messages and acts on the first match; errors are
	 * logged and then rethrown to the caller.
	 */
	public static void downloadAttachment(Context ctx,String mailAddress,String subject,String from,String sendTime,String msgId,String attachments) throws MessagingException, IOException
	{        					
		Folder folder = null;
		Message[] messages =null;
		Store store=null;
		
		try {			
			MailAccount account = getAccount(ctx, mailAddress);
			store =MailAccountManager.getReceiveConnectedStore(ctx, account);
														
			folder = store.getFolder("inbox");
			
			folder.open(Folder.READ_ONLY);
			
			messages = folder.getMessages();
			
			int len = messages.length;
			int last = len-MailReceiverService.TOP;
			if(last<0)
				last = 0;
			for(int i = len-1;i>=last;i--)
			{
				if(!messages[i].getFolder().isOpen())
				    messages[i].getFolder().open(Folder.READ_WRITE);
				
				MailReceiver rm = new MailReceiver((MimeMessage)messages[i]);
				String subjectStr = rm.getSubject();
				String sender = rm.getFrom();
				String sendTimeStr = rm.getSentDate();
				
			    if(sendTime.equals(sendTimeStr)&&subject.equals(subjectStr.replace("'", ""))&&sender.equals(from))
			    {
			    	rm.saveAttachment(attachments);
			    	break;
			    }
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Rethrowing Exception compiles against the declared MessagingException and
			// IOException through Java's precise rethrow of a caught variable that is never
			// reassigned.
			throw e;
		}
		finally
		{
			if (folder != null && folder.isOpen()) { 
				try {
					folder.close(true);
				} catch (MessagingException ex) {
					ex.printStackTrace();
				}
			}
			try {
				if (store != null && store.isConnected()) {
					MailAccountManager.closeStore(store);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private static void deleteBuffedMail(Context ctx,String mailAddress,String subject,String from,String sendTime)
	{
		String fileName = getMailFileName(ctx, mailAddress, subject, from, sendTime);
		FileUtils.deleteFile(fileName);
	}
	
	/**
	 * Returns null when the cache file is missing, unreadable or empty; that null is what makes
	 * showMail fetch from the server.
	 */
	private static String[] getBufferedMail(Context ctx,String mailAddress,String subject,String from,String sendTime)
	{
		String[] contents = null;
		String tmpContent = readBufferedMail(ctx,mailAddress, subject, from, sendTime);
		if(!StrUtils.isEmpty(tmpContent))
		{
				contents = new String[2];
				contents[0] = tmpContent;
				contents[1] = getAttachmentNames(ctx,mailAddress,subject,from,sendTime);
		}
		return contents;
	}
	
	/**
	 * Checks only that the file exists, so an empty cache file counts as present here while
	 * getBufferedMail treats it as absent.
	 */
	public static boolean hasBufferedMail(Context ctx,String mailAddress,String subject,String from,String sendTime)
	{
		String fileName = getMailFileName(ctx, mailAddress, subject, from, sendTime);
		
		File file = new File(fileName);
		return file.exists();
	}
	
	private static void updateMailBuffer(Context ctx,String mailAddress,String subject,String from,String sendTime,String content,String content_gb)
	{
		bufferMail(ctx,mailAddress, subject, from, sendTime, content_gb);
	}
	
	/**
	 * Overwrites any earlier cache for the same key; write errors are logged and swallowed.
	 */
	public static void bufferMail(Context ctx,String mailAddress,String subject,String from,String sendTime,String content)
	{
		try
		{
			String fileName = getMailFileName(ctx, mailAddress, subject, from, sendTime);
		    FileWriter writer = new FileWriter(fileName);
		    writer.write(content);
		    writer.flush();
		    writer.close();		    
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return ;
	}
	
	/**
	 * Returns null when the file is missing or reading fails. The bytes are decoded with the
	 * platform default charset, the same one FileWriter used to write them.
	 */
	private static String readBufferedMail(Context ctx,String mailAddress,String subject,String from,String sendTime)
	{		
		String path = getMailFileName(ctx,mailAddress,subject,from,sendTime);
		File   file = new File(path);    
		String s = null    ;
		if   (!file.exists())   
		{
			s = null;
		}
		else   
		{
			try   
			{
				FileInputStream   in   =   new   FileInputStream(file);       
				// The buffer is sized from available() and filled by a single read call.
				int size = in.available();
				byte[]  buffer   =   new   byte[size];       
				in.read(buffer)  ;       
				in.close();   
				s= new String(buffer);
			}
			catch   (Exception   ex)   {}
		}    
		return s;
	}
	
	private static String getMailId(Context ctx,String mailAddress,String subject,String from,String sendTime)
	{
		// The fields are concatenated with no separator before hashing, so one tuple always maps
		// to one id.
		String tmpStr = subject+from+sendTime+mailAddress;
		String uid = MD5.GetMD5Code(tmpStr);
		return uid;
	}
		
	/**
	 * Writing, reading, checking and deleting the cache all use this path, so they agree for the
	 * same four values.
	 */
	public static String getMailFileName(Context ctx,String mailAddress,String subject,String from,String sendTime)
	{
		String id = getMailId(ctx,mailAddress,subject, from, sendTime);
		String fileName = FileUtils.getMailBufferDir()+File.separator+id+".mail";
		
		return fileName;
	}

	/**
	 * Returns "" when no row matches; a row whose attachments column is NULL gives null.
	 */
	private static String getAttachmentNames(Context ctx,String mailAddress,String subject,String from,String sendTime)
	{    
		String attachments = "";
		String sql = "SELECT attachments FROM mail WHERE title="+sqlString(subject)+" and sender="+sqlString(from)+" and send_time="+sqlString(sendTime)+" and mail_account="+sqlString(mailAddress);
		DBHelper dbHelper = new DBHelper(ctx);
        dbHelper.open();
        Cursor cursor=dbHelper.rawQuery(sql, null);
        
        if(cursor.moveToNext())
        {  
        	attachments=cursor.getString(cursor.getColumnIndexOrThrow("attachments"));
        }
        cursor.close();
        dbHelper.closeclose();
        return attachments;
    }
	
	private static String updateAttachmentNames(Context ctx,String mailAddress,String subject,String from,String sendTime,String content,String attachments)
	{
		// Updates every row matching the four fields and returns the names it was given.
		String sql = "update mail set attachments="+sqlString(attachments)+" WHERE title="+sqlString(subject)+" and sender="+sqlString(from)+" and send_time="+sqlString(sendTime)+" and mail_account="+sqlString(mailAddress);
		DBHelper dbHelper = new DBHelper(ctx);
        dbHelper.open();
		dbHelper.execSQL(sql);		
        dbHelper.closeclose();
        return attachments;
	}
	
	private static String sqlString(String value)
	{
		// String.valueOf turns null into the text "null". sqlEscapeString adds single quotes and
		// doubles inner ones, so O'Brien becomes 'O''Brien'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public static String[] getMailSender(Context ctx)
	{        
		String sql = "select DISTINCT sender from mail";
		DBHelper dbHelper = new DBHelper(ctx);
        dbHelper.open();
        Cursor cursor=dbHelper.rawQuery(sql, null);
        // The array is sized from the row count and filled in cursor order, one distinct sender
        // per slot.
        int rows = cursor.getCount();
        String[] array = new String[rows];
        int i=0;
        while(cursor.moveToNext())
        {  
        	String sender=cursor.getString(cursor.getColumnIndexOrThrow("sender"));
        	array[i] = sender;
        	i++;
        }
        cursor.close();
        dbHelper.closeclose();
        return array;
    }	
}
