/*
 * Fetches a team's member list over HTTP on a background thread, then on the UI thread asks
 * whether to assign a task from the phone's contacts or from that team. doInBackground accumulates
 * the raw reply in responseContent, and onPostExecute parses it as a JSON array kept in array.
 * Choosing the team shows a single-choice list, and confirming publishes the task (taskId and
 * content) to the chosen member's id. An empty team list instead offers a dialog with the team's
 * join QR code.
 */
package com.belribex.taskkiller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.belribex.utils.Chinese;
import com.belribex.utils.NetworkUtils;
import com.belribex.utils.StrUtils;
import com.belribex.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import net.sf.json.JSONArray;

public class DownloadMember extends AsyncTask<String, Integer, String>{
	
	/**
	 * Team queried for its members; the publish request at confirm time uses the logged-in name
	 * instead.
	 */
	String teamId;
	Activity ctx;
	/**
	 * Filled by doInBackground and read by onPostExecute; the task's result value is always null,
	 * so this field carries the reply.
	 */
	String responseContent="";
	/**
	 * Index chosen in the member list; it stays -1 until a row is tapped, which the confirm
	 * handler checks.
	 */
	int selected=-1;			//选中的用户
	boolean dialogIsShowing=false;
	int installedMemberCount=0;	//标示已安装的成员
	JSONArray array=null;
	String taskId;
	String content;
	
	public DownloadMember(Activity ctx, String teamid, String taskId,String content){
		this.teamId=teamid;
		this.ctx=ctx;
		this.taskId=taskId;
		this.content=content;
	}
	
	protected void onPreExecute() {
		
	}

	@Override
	protected String doInBackground(String... params) {
		if(NetworkUtils.isNetworkConnected(ctx)){
			HttpURLConnection urlConn = null;
			boolean dateTimeHasPast = true;
			if (dateTimeHasPast) {
				InputStreamReader inputReader = null;
				try {
					String urlStr = "http://www.todo-service.example/servlet/TeamTodoListServlet?action=[GET_TEAM_MEMBERS]&teamid=" + teamId;
					URL url = new URL(urlStr);
					urlConn = (HttpURLConnection) url.openConnection();
			
					// The reply is decoded as GBK text.
					inputReader = new InputStreamReader(urlConn.getInputStream(), "GBK");
		            BufferedReader buffer = new BufferedReader(inputReader);
		            // Reads in chunks of 5 * 1048 = 5240 chars, appending each to responseContent,
		            // until read returns -1 at end of stream.
		            char[] readBuffer = new char[5 * 1048];
		            int len = 0;
		            while ((len = buffer.read(readBuffer)) != -1) {
		            	responseContent += new String(readBuffer,0,len);
		            }
				}catch(Exception e){
					// A failure leaves responseContent holding whatever was read so far, which
					// onPostExecute then trims and tries to parse.
					e.printStackTrace();
				}finally{
					try{
						inputReader.close();
						urlConn.disconnect();
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
			}
		}
		return null;
	}
	
	protected void onProgressUpdate(Integer... progress) {
	}
	
	protected void onPostExecute(String result) {
		dialogIsShowing=true;
		responseContent=responseContent.trim();
		if(StrUtils.isNotEmpty(responseContent)){
			try{
				// A reply that is not a JSON array throws here and lands in the catch, which shows
				// the same toast as an empty reply.
				array=JSONArray.fromObject(responseContent);
				// getInstatllMemberCount returns 0 until this point is reached.
				installedMemberCount=array.size();
				new AlertDialog.Builder(ctx).setTitle("选择成员位置").setMessage("您的团队成员在哪里？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("通讯录", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The picked contact comes back through the hosting Activity's
						// onActivityResult, not through this task.
						pickContact();
						dialog.dismiss();
					}
				})
				.setNeutralButton("我的团队", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						showTeamMemberList(array);
						dialog.dismiss();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialogIsShowing=false;
						dialog.dismiss();
					}
				}).show();
			} catch(Exception e){
				e.printStackTrace();
				ToastUtils.show(ctx, "网络不稳定,数据出错了");
			}
		}else{
			ToastUtils.show(ctx, "网络不稳定,数据出错了");
		}
	}

	protected void onCancelled(String result) {
		
	}
	
	public int getInstatllMemberCount(){
		return installedMemberCount;
	}
	
	private void pickContact(){
		Intent intent=new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
		// The request code lets the Activity tell the contact result apart from its other results.
		ctx.startActivityForResult(intent, Constant.PICK_CONTACT_REQUEST_CODE);
	}
	
	private void showTeamMemberList(JSONArray array){
		final String[] members = new String[array.size()];
		for(int i=0; i<array.size(); i++){
			// Each element is read as a Map, since json-lib's JSONObject implements Map; user_name
			// Li and user_id 42 give the label Li(42).
			Map<String,String> row=(Map<String,String>)array.get(i);
			String member = row.get("user_name")+"("+row.get("user_id")+")";
			members[i]=member;
		}
		// An empty team gets the join QR code offer so members can be added.
		if(array.size()==0){
			new AlertDialog.Builder(ctx).setTitle("团队成员")
				.setMessage("您的团队清单中还没有成员,请让团队成员用其idodo待办扫描您的团队二维码加入您的团队")
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNegativeButton("团队二维码", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						showTeamQRCodeForm();
						dialog.dismiss();
					}
				}).show();
		}else{
			new AlertDialog.Builder(ctx).setTitle("选择接受任务成员").setSingleChoiceItems(members, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only records the tapped row; nothing is sent until the confirm
							// button.
							selected=which;
						}
	
			}).setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// No row tapped yet: warn and send nothing.
					if (selected < 0) {
						ToastUtils.show(ctx, "请先选择接受任务的成员");
						dialogIsShowing=false;
						return;
					}
					String memberStr = members[selected];
					// Recovers the id from the label by taking the text after the first '(' and
					// removing ')', so Li(42) gives 42) and then 42.
					String phone=memberStr.substring(memberStr.indexOf("(")+1).replace(")", "");
					
					String receiveUserId=phone;
					String privateTaskId=taskId;
					String startTime="";
					String endTime="";
					
					// Shadows the field: the team id and sender id in the request are both the
					// logged-in name, not the teamId that was queried.
					String teamId=SettingUtils.getLogonName(ctx);
					// Only content is URL-encoded; start and end times are sent empty.
					String url="http://www.todo-service.example/servlet/TeamTodoListServlet?action=[PUBLISH_TEAM_TODO]&teamid="+teamId+"&senduserid="+teamId+"&receiveuserid="+receiveUserId+"&taskid="+privateTaskId
							+"&content="+Chinese.URLEncode(content)+"&starttime="+startTime+"&endtime="+endTime;
					
					// Issued asynchronously; the success toast below follows at once without
					// waiting for the server's answer.
					NetworkUtils.requestByAsyn(url);
					dialog.dismiss();
					ToastUtils.show(ctx, "待办委派成功！");
					dialogIsShowing=false;
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialogIsShowing=false;
					dialog.dismiss();
				}
			}).show();
		}
	}
	
	private void showTeamQRCodeForm(){
		// A login is needed because the QR code carries the logged-in name, and a network because
		// the WebView loads the image from the server.
		if(!SettingUtils.isLogon(ctx)){
			ToastUtils.show(ctx, "您还没有登录哦");
			return;
		}
		if(!NetworkUtils.isNetworkConnected(ctx)){
			ToastUtils.show(ctx, "还没有联网哦");
			return;
		}
		LayoutInflater inflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View form=inflater.inflate(R.layout.team_qrcode_form, null);
		WebView wvQRCode=(WebView)form.findViewById(R.id.wv_qrcode);
		StringBuffer htmlCode=new StringBuffer();
		// Builds an img tag whose src asks the server's code servlet for an image of [JOIN_TEAM]
		// followed by the logged-in name.
		htmlCode.append("<img src=\"").append("http://www.todo-service.example/servlet/CodeServlet?content=");
		htmlCode.append("[JOIN_TEAM]").append(SettingUtils.getLogonName(ctx)).append("\" ");
		htmlCode.append(" />");
		wvQRCode.loadDataWithBaseURL("http://www.todo-service.example",htmlCode.toString(), "text/html", "utf-8", null);
		new AlertDialog.Builder(ctx).setTitle("扫码入团").setIcon(android.R.drawable.ic_dialog_info).setView(form)
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
		}).show();
	}
}
