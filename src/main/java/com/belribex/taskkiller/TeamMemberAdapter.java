/*
 * Supplies the team member list from a list of string maps, each holding user_id, user_name and
 * team_id, which updateData fills from a JSON array. getView binds one map to a recycled row and
 * wires that row's delete icon. A tap asks for confirmation in a dialog, and only the positive
 * button runs DeleteMember. DeleteMember calls the server and, when the reply begins with "[",
 * rebuilds the rows from that reply. myProgressDialog is shared between the task's onPreExecute
 * and onPostExecute steps.
 */
package com.belribex.taskkiller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.utils.NetworkUtils;
import com.belribex.utils.StrUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

public class TeamMemberAdapter extends BaseAdapter {
	/**
	 * updateData clears and refills this list; its index is both the row position and the item id.
	 */
	List<Map<String,String>> teamList=new ArrayList<Map<String,String>>();
	Context ctx;
	ListView listView; 
	
	public TeamMemberAdapter(Context ctx,ListView listView) {
		this.ctx = ctx;
		this.listView=listView;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {

		// A recycled row is reused, and a layout is inflated only when none is passed in.
		if (view == null) {   
			LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService( 
					Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.team_member_item, null);
		}

		//联系人号码
		final TextView txtPhone = (TextView) view.findViewById(R.id.txt_phone);
		//联系人姓名
		final TextView txtName = (TextView) view.findViewById(R.id.txt_username); 
		//团队ID
		final TextView txtTeamId = (TextView) view.findViewById(R.id.txt_team_id);
		//用户ID
		final TextView txtUserId = (TextView) view.findViewById(R.id.txt_user_id);
		
		Map<String,String> member=teamList.get(position);
		String userName=""+member.get("user_name");
		String phone=""+member.get("user_id");
		String teamId=""+member.get("team_id");
		String userId=""+member.get("user_id");

		// notNull writes each value into its text view; the hidden team and user id views are read
		// back later by the delete click.
		notNull(txtName,userName);
		notNull(txtPhone,phone);
		notNull(txtTeamId,teamId);
		notNull(txtUserId,userId);
		
		ImageView imgDeleteMember  = (ImageView)view.findViewById(R.id.img_delete_member);
		// The ids are read from the row's text views at click time, so the delete targets whatever
		// member the row currently shows, not the position captured when the listener was set.
		imgDeleteMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String teamId="" + txtTeamId.getText();
				String userId="" + txtUserId.getText();
				deleteMember(teamId,userId);
			}
		});
		
		return view;
	}

	@Override
	public Object getItem(int arg0) {
        return null;
	}

	@Override
	public int getCount() {
		return teamList.size();
	}
	
	/**
	 * A null value is shown as an empty string.
	 */
	private void notNull(TextView tf,String username){
		if(null==username){
			username="";
		}
		tf.setText(username);
	}
	
	public int updateData(String content){
		// The list is cleared before parsing, so the result holds only this reply's rows; the
		// (String) casts expect each field to be a string.
		JSONArray array=JSONArray.fromObject(content);
		teamList.clear();
		for(int i=0;i<array.size();i++){
			@SuppressWarnings("rawtypes")
			Map row = (Map)array.get(i);
			Map<String,String> map=new HashMap<String,String>();
			map.put("user_id",(String) row.get("user_id"));
			map.put("user_name",(String) row.get("user_name"));
			map.put("team_id",(String) row.get("team_id"));
			teamList.add(map);
		}
		// Returns the number of array elements; for example, "[{…},{…}]" gives 2, and the activity
		// treats 0 as an empty team.
		return array.size();
	}
	
	public List<Map<String,String>> getData(){
		// Returns the adapter's own list, so any change made through it shows up after
		// notifyDataSetChanged.
		return this.teamList;
	}
	
	/**
	 * Created in DeleteMember.onPreExecute and dismissed in its onPostExecute.
	 */
	ProgressDialog myProgressDialog;
	public void deleteMember(final String teamId,final String userId){
		new AlertDialog.Builder(ctx).setTitle("删除成员").setIcon(
				android.R.drawable.ic_dialog_info).setMessage(
						"要删除该成员吗？").setPositiveButton("删除",
								new DialogInterface.OnClickListener() {
									// The task is started before the dialog is dismissed; the task
									// then opens its own progress dialog.
									public void onClick(DialogInterface dialog, int i) {
										//从服务器删除该成员
										new DeleteMember(teamId,userId).execute("");
										dialog.dismiss();
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int i) {
										dialog.dismiss();
									}

								}).show();
	}
	
	/**
	 * content gathers the reply on the background thread, and success tells onPostExecute whether
	 * to rebuild the list from it.
	 */
	private class DeleteMember extends AsyncTask<String, Integer, String> {
		String content = "";
		String teamId="";
		String userId="";
		boolean success=false;

		public DeleteMember(String teamId,String userId){
			this.teamId = teamId;
			this.userId = userId;
		}

		@Override
		protected void onPreExecute() {
			// Because the dialog can be cancelled by back or an outside touch, cancelling only
			// hides it and the request keeps running.
			myProgressDialog = ProgressDialog.show(ctx, "删除数据","正在删除,请稍侯...", true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(true);
		}

		@Override
		protected String doInBackground(String... params) {
			if(NetworkUtils.isNetworkConnected(ctx)&&true){
				HttpURLConnection urlConn = null;
				URL url;
				InputStreamReader in=null;
				try {
					// Sends the team and user ids to the server's delete action; the reply is
					// expected to be the remaining member list.
					String urlStr="http://www.todoservice.example/servlet/TeamTodoListServlet?action=[DELETE_FROM_TEAM]"+"&teamid="+this.teamId+"&userid="+this.userId;
					url = new URL(urlStr);
					urlConn = (HttpURLConnection) url.openConnection();
					in = new InputStreamReader(urlConn.getInputStream(),"GBK");
					BufferedReader buffer = new BufferedReader(in);
					char[] bt = new char[5240];
					for(int k=0;;k++){
						int len=buffer.read(bt);
						if(len==-1){
							break;
						}
						content = content + new String(bt,0,len);
					}
					if(StrUtils.isNotEmpty(content)){
						// As with the member download, only a reply whose first character is "["
						// sets success.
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
			return null;
		}


		//--------------------Methods below run on the UI thread------------------------//

		// the 3rd step.
		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		// the 4th step.
		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed and the toast is shown on every path; the list is rebuilt
			// only on success.
			myProgressDialog.dismiss();
			Toast.makeText(ctx, "数据加载完毕!",Toast.LENGTH_LONG).show();
			
			if(success){
				// The reply replaces all rows through updateData, so the list shows exactly what
				// the server returned.
				updateData(content);
				notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled(String result) {
		}

	}/* End of class. */
}
