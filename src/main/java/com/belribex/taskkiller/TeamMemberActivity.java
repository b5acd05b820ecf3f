/*
 * Shows the logged-in user's team members in a list and lets the user refresh it. onCreate binds a
 * TeamMemberAdapter to the list view and starts a DownloadMembers task, passing the logon name as
 * the team id; the refresh menu item starts the same load again. The background step fetches the
 * member list over HTTP, decodes it as GBK into content, and sets success only when the body
 * begins with "[". onPostExecute then hands content to the adapter's updateData and redraws the
 * list, or shows an error toast. Analytics page tracking is opened in onResume and closed in
 * onPause.
 */
package com.belribex.taskkiller;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import com.belribex.utils.NetworkUtils;
import com.belribex.utils.StrUtils;
import com.belribex.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TeamMemberActivity extends ActionBarActivity {
	ListView lstTeam;
	TeamMemberAdapter adapter;
	public static int SELECTED_MEMBER=10001;
	   static final int MENU_DELETE = Menu.FIRST;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; it enables the title-bar spinner that DownloadMembers
		// switches on in onPreExecute and off in onPostExecute.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_team_member);
		lstTeam=(ListView)findViewById(R.id.lst_team);
		
		adapter=new TeamMemberAdapter(this,lstTeam);
		lstTeam.setAdapter(adapter);
		
		// The logon name is sent as the team id, so the team requested is the one keyed by the
		// current user's id.
		loadData(SettingUtils.getLogonName(this));
		
		// The up arrow is enabled only from Honeycomb on; tapping it arrives as android.R.id.home
		// in onOptionsItemSelected, which closes the screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){   
			getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.team_member, menu);
		
		// Forces every inflated item to show in the action bar rather than in the overflow menu.
		for(int i=0;i<menu.size();i++){
			MenuItem item = menu.getItem(i);
			MenuItemCompat.setShowAsAction(item,MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    boolean flag=true;
	    // Home and refresh are consumed and return true; any other id falls through to the
	    // superclass.
	    if(id==android.R.id.home){
	    	 finish();
	    }else if(id == R.id.menu_refresh_team_todolist){
	    	loadData(SettingUtils.getLogonName(this));
	    }else{
	    	flag=super.onOptionsItemSelected(item);
	    }
	    return flag;
	}
	
	 
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// onPageStart and onPageEnd, both keyed by the local class name, open and close one page
		// view; keep them paired with the calls in onPause.
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);      
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName()); 
		MobclickAgent.onPause(this);
	}	

	private void loadData(String teamId){
		// A fresh task is created on each call because an AsyncTask instance can be executed only
		// once.
		new DownloadMembers(teamId).execute("");
	}
	
	
	private class DownloadMembers extends AsyncTask<String, Integer, String> {
		String content = "";
		String teamId="";
		/**
		 * Stays false when there is no network, when any exception occurs, or when the body is
		 * empty or does not begin with "[".
		 */
		boolean success=false;
		public DownloadMembers(String teamId){
			this.teamId=teamId;
		}
		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
		}

		// the 2nd step.
		@Override
		protected String doInBackground(String... params) {
			if(NetworkUtils.isNetworkConnected(TeamMemberActivity.this)&&true){
				HttpURLConnection urlConn = null;
				URL url;
				InputStreamReader in=null;
				try {
					String urlStr="http://www.todoservice.example/servlet/TeamTodoListServlet?action=[GET_TEAM_MEMBERS]&"+"teamid="+this.teamId;
					url = new URL(urlStr);
					urlConn = (HttpURLConnection) url.openConnection();
					in = new InputStreamReader(urlConn.getInputStream(),"GBK");
					BufferedReader buffer = new BufferedReader(in);
					// Reads in 5240-char chunks and appends each one until read returns -1; for
					// example, a 12000-char body takes reads of 5240, 5240 and 1520.
					char[] bt = new char[5240];
					for(int k=0;;k++){
						int len=buffer.read(bt);
						if(len==-1){
							break;
						}
						content = content + new String(bt,0,len);
					}
					if(StrUtils.isNotEmpty(content)){
						// Only a body whose first character is "[" counts as success, which is the
						// JSON array shape that updateData parses.
						if(content.indexOf("[")==0){
							success=true;
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						in.close();urlConn.disconnect();
					} catch (Exception e) {e.printStackTrace();}
				}
			}
			// The result travels through the content and success fields rather than through the
			// return value.
			return null;
		}

		// the 3rd step.
		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		// the 4th step.
		@Override
		protected void onPostExecute(String result) {
			if(success){
				if(StrUtils.isNotEmpty(content)){
					// updateData replaces the adapter's rows and returns how many it parsed; with
					// zero rows a hint toast explains how members can join by scanning the team QR
					// code.
					int count = adapter.updateData(content);
					
					if(count==0){
						ToastUtils.show(getApplicationContext(), "用团队成员idodo扫码您的团队二维码可加入团队");
					}
					adapter.notifyDataSetChanged();
				}else{
					ToastUtils.show(getApplicationContext(), "网络不稳定,数据出错了");
				}
			}else{
				ToastUtils.show(getApplicationContext(), "网络不稳定,数据出错了");
			}
			// The spinner is hidden on every path, whether the load succeeded or failed.
			setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onCancelled(String result) {
		}

	}/* End of class */
	
}
