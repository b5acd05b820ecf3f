/*
 * Manages POP3 and SMTP connections and the stored configuration for mail accounts. Process-wide
 * maps hold the connected stores and transports, keyed by mail address, along with the last
 * connection result for each address. An instance loads the accounts with status 0 from
 * mail_account when it is built. writeRightConfig works out a working configuration by trying
 * server, port and login-name combinations through login, saving each outcome with
 * updateAccountConfig. connectAllMailBox starts one MailConnectWorker per loaded account and waits
 * on a shared latch.
 */
package com.belribex.mail;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;

import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;

public class MailAccountManager {
	
	/**
	 * Static, so every caller shares the same connections. An entry is reused only while it still
	 * reports isConnected.
	 */
	static Map<String,Store> RECEIVE_STORE_POOL=new HashMap<String,Store>();
	static Map<String,Transport> SEND_STORE_POOL=new HashMap<String,Transport>();
	
	/**
	 * The last attempt per address, written by getReceiveConnectedStore. An empty message means
	 * the connection succeeded.
	 */
	public static Map<String,MailBoxConnection> STORE_CONNECT_MSG=new HashMap<String,MailBoxConnection>();
	
	public static String POP3_PROTOCAL="POP3";
	public static String POP_PROTOCAL="POP";
	public static String IMAP_PROTOCAL="IMAP";
	
	final static String[] protocals={"pop","pop3"};
	final static int[] ports={110,995}; 
	List<MailAccount> accountList=new ArrayList<MailAccount>();
	String currentAccount;
	Context ctx;
	
	public  MailAccountManager(Context ctx){
		this.ctx=ctx;
		loadMailAccountList();
	}
	
	public int getValidAccountCount(){
		return accountList.size();
	}
	/**
	 * Returns the pooled store if it is connected. Otherwise it builds properties, connects and
	 * pools the store only on success. On failure it returns whatever store was last assigned,
	 * possibly unconnected, or null.
	 */
	public static Store getReceiveConnectedStore(Context ctx, MailAccount account){
		Store store=RECEIVE_STORE_POOL.get(account.getMailAddress());

		String emailAddress=account.getMailAddress();
		String msg = "";
		if(store==null||!store.isConnected()){
			int port=account.getPort();
			try{
				Properties prop=System.getProperties();
				//SSL:Secure Socket Layer,安全套接字层
				if("995".equals(port+"")||"993".equals(port+"")||"465".equals(port+"")){
					Security.addProvider(new JSSEProvider());
					prop.put("mail.pop3.socketFactory.class","javax.net.ssl.SSLSocketFactory");
	                prop.put("mail.pop3.socketFactory.fallback", "false");
	                prop.put("mail.pop3.port",""+port);
					prop.put("mail.pop3.host", account.getPopServer());
					prop.put("mail.pop3.socketFactory.port",""+port);
				}else{
					// Clearing the socket factory class undoes any SSL setting left in the shared
					// system properties by an earlier SSL account.
					prop.put("mail.pop3.socketFactory.class","");
					prop.put("mail.pop3.host", account.getPopServer());
					prop.put("mail.pop3.port", port);			
					prop.put("mail.pop3.auth", "true");
				}
				
				URLName url = new URLName("pop3", account.getPopServer(), account.getPort(),null,account.getMailAccount(), account.getMailPassword());
				Session session=javax.mail.Session.getInstance(prop);
				store=session.getStore(url);
				store.connect(account.getMailAccount(), account.getMailPassword());
				RECEIVE_STORE_POOL.put(account.getMailAddress(), store);
			}catch(Exception e){
				e.printStackTrace();
				msg=e.getMessage();
				Log.i("getConnectedStore",account.getMailAddress()+"  "+e.getMessage());
			}finally{
				// Runs after both success and failure, so the table always holds the latest
				// attempt. msg is still "" if the connection worked.
				MailBoxConnection mc=new MailBoxConnection(emailAddress,msg,DateTimeUtils.getCurrentDateTime());
				STORE_CONNECT_MSG.put(emailAddress, mc);
			}
		}
		return store;
	}
	
public static Transport getSendConnectedStore(Context ctx, MailAccount account){
		
		Transport store=SEND_STORE_POOL.get(account.getMailAddress());
		
		if(store==null||!store.isConnected()){
			int port=account.getPort();
			try{
				Properties prop=System.getProperties();
				//SSL:Secure Socket Layer,安全套接字层
				String address="smtp"+account.getPopServer().substring(account.getPopServer().indexOf("."));
				if("995".equals(port+"")||"993".equals(port+"")||"465".equals(port+"")){
					Security.addProvider(new JSSEProvider());
					prop.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
	                prop.put("mail.smtp.socketFactory.fallback", "false");
	                prop.put("mail.smtp.port","465");
					prop.put("mail.smtp.host", account.getPopServer());
					prop.put("mail.smtp.socketFactory.port","465");
				}else{
					prop.put("mail.smtp.host", address);
					prop.put("mail.smtp.port", "25");
					prop.put("mail.transport.protocol", "smtp");
					prop.put("mail.smtp.auth", "true");
				}
				
				Session session=Session.getDefaultInstance(prop);
				
				store=session.getTransport("smtp");
				
				// The derived smtp host is passed to connect directly, in both the SSL and plain
				// branches.
				store.connect(address, account.getMailAccount(), account.getMailPassword());
				SEND_STORE_POOL.put(account.getMailAddress(), store);
			}catch(Exception e){
				e.printStackTrace();
				Log.i("getSendConnectedStore",account.getMailAddress()+"  "+e.getMessage());
			}	
		}
		return store;
	}
	
	public static void connectAllMailBox(Context ctx){
		
		MailAccountManager manager=new MailAccountManager(ctx);
		List<MailAccount> accountList= manager.getMailAccountList();
		// The latch is counted down once per account. With no accounts its count is zero and await
		// returns at once.
		CountDownLatch latch = new CountDownLatch(accountList.size());
		for(int k=0;k<accountList.size();k++){
			MailAccount account=accountList.get(k);
			MailConnectWorker worker=new MailConnectWorker(ctx,account,latch);
			worker.start();
		}
		try {
			latch.await();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}
	
	public static void closeStore(Store store){
	}
	public static int getMaxPlanCount(){
		// 2 protocol names × 2 ports × 2 = 8. This equals the number of attempts writeRightConfig
		// makes when none succeeds (2 ports × 2 servers × 2 login names).
		return protocals.length*ports.length*2;
	}
	/**
	 * Only rows with status 0 are loaded. The port is parsed with Integer.parseInt, so a
	 * non-numeric value throws NumberFormatException.
	 */
	private List<MailAccount> loadMailAccountList(){
		
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		String sql="SELECT mail_address,mail_account,mail_password,pop_server,status,port FROM mail_account WHERE status=0";
		Cursor cursor=dbHelper.rawQuery(sql, null);
		while(cursor.moveToNext()){
			String mailAddress=cursor.getString(cursor.getColumnIndexOrThrow("mail_address"));
			String mailAccount=cursor.getString(cursor.getColumnIndexOrThrow("mail_account"));
			String mailPassword=cursor.getString(cursor.getColumnIndexOrThrow("mail_password"));
			String popServer=cursor.getString(cursor.getColumnIndexOrThrow("pop_server"));
			String port=cursor.getString(cursor.getColumnIndexOrThrow("port"));
			MailAccount account=new MailAccount(popServer,mailAccount,mailPassword,mailAddress,Integer.parseInt(port));
			accountList.add(account);
		}
		cursor.close();
		dbHelper.closeclose();
		return accountList;
	}
	
	/**
	 * Uses only the first matching row with status 0, and returns null when there is none.
	 */
	public static MailAccount loadMailAccountByEmailAddress(Context ctx,String emailAddress){
		MailAccount account=null;
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		String sql="SELECT mail_address,mail_account,mail_password,pop_server,status,port FROM mail_account WHERE status=0 and mail_address='"+escapeSql(emailAddress)+"'";
		Cursor cursor=dbHelper.rawQuery(sql, null);
		if(cursor.moveToNext()){
			String mailAddress=cursor.getString(cursor.getColumnIndexOrThrow("mail_address"));
			String mailAccount=cursor.getString(cursor.getColumnIndexOrThrow("mail_account"));
			String mailPassword=cursor.getString(cursor.getColumnIndexOrThrow("mail_password"));
			String popServer=cursor.getString(cursor.getColumnIndexOrThrow("pop_server"));
			String port=cursor.getString(cursor.getColumnIndexOrThrow("port"));
			account=new MailAccount(popServer,mailAccount,mailPassword,mailAddress,Integer.parseInt(port));
		}
		cursor.close();
		dbHelper.closeclose();
		return account;
	}
	
	public List<MailAccount> getMailAccountList(){
		return accountList;
	}
	
	public void writeRightConfig(String mailAddress, String password,ProgressDialog myProgressDialog) {
		
		boolean popIsRight=false;
		
		String address=mailAddress;
		String pwd = password;
		String mailUserName = StrUtils.stringToArray(address, "@")[0];
		String serverName=StrUtils.stringToArray(address, "@")[1] ;
		
		String[] accounts={mailUserName,address};
		String[] popServers={"pop."+serverName,"pop3."+serverName};
		for(int p=0;p<ports.length;p++){
			for(int i=0;i<popServers.length;i++){
				for(int j=0;j<accounts.length;j++){
					String server=popServers[i];
					String account=accounts[j];
					int port=ports[p];
					myProgressDialog.incrementProgressBy(1);
					String loginResult=login(mailAddress,server,account,pwd, port);
					// A login that succeeds saves status 0 and stops. A message containing
					// "authorization" saves status 2. Any other failure saves status 1, but only
					// until an authorization failure has been seen, so a later unrelated error
					// cannot overwrite the status 2 row.
					if(loginResult.equals("")){//登陆成功
						updateAccountConfig(address,server,account,pwd,0,port);
						return;
					}else if(loginResult.indexOf("authorization")>=0){
						updateAccountConfig(address,server,account,pwd,2,port);
						popIsRight=true;
					}else if (!popIsRight){
						updateAccountConfig(address,server,account,pwd,1,port);
					}
				}
			}
		}

	}

	/**
	 * Returns "" when the connection opens. Otherwise it returns the exception message.
	 */
	private String login(String address,String popServer,String account,String password,int port){
		String loginResult="";
		Store store=null;
		try {
			// The URLName carries the host, port, user and password, so the no-argument
			// store.connect() below uses them.
			URLName url = new URLName("pop3", popServer, port,null,account, password);
			Properties prop=System.getProperties();
			Session session=null;
			
			//SSL:Secure Socket Layer,安全套接字层
			if("993".equals(port+"")||"995".equals(port+"")||"465".equals(port+"")){
				prop.put("mail.pop3.socketFactory.class","javax.net.ssl.SSLSocketFactory");
	            prop.put("mail.pop3.socketFactory.fallback", "false");
	            prop.put("mail.pop3.port",port);
				prop.put("mail.pop3.host", popServer);
				prop.put("mail.pop3.socketFactory.port",port);
			}else{
				prop.put("mail.pop3.socketFactory.class","");
				prop.put("mail.pop3.host", popServer);
				prop.put("mail.pop3.port", port);			
				prop.put("mail.pop3.auth", "true");
			}
			
			session=javax.mail.Session.getDefaultInstance(prop);
			store = session.getStore(url);
			store.connect();
		} catch (Exception ex) {
			// An exception with a null message gives the text "null", a failure that is not an
			// authorization one.
			loginResult=String.valueOf(ex.getMessage());
		}finally{
			try{
				if(store!=null&&store.isConnected()){
					closeStore(store);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return loginResult;
	}

	/**
	 * The delete runs before the insert, which leaves exactly one row per address. It is
	 * synchronized on this manager, so concurrent updates through one instance do not interleave.
	 */
	public synchronized void updateAccountConfig(String mailAddress,String popServer,String account,String password,int status,int port){
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		String sql="DELETE FROM mail_account WHERE mail_address='"+escapeSql(mailAddress)+"'";
		dbHelper.execSQL(sql);
		sql="INSERT INTO mail_account(mail_address,mail_account,mail_password,pop_server,status,port) VALUES('"+escapeSql(mailAddress)+"','"+escapeSql(account)+"','"+escapeSql(password)+"','"+escapeSql(popServer)+"',"+status+","+port+")";
		dbHelper.execSQL(sql);
		dbHelper.closeclose();
	}

	// doubles single quotes so a value can sit inside an SQL string literal
	static String escapeSql(String value){
		// For example, "O'Neil" becomes "O''Neil". A null value stays null, and string
		// concatenation then writes it as the text null.
		return value==null?null:value.replace("'", "''");
	}
}
