/*
 * Supplies the team to-do list. updateData parses a JSON array into maps of eight string keys, and
 * getView shows one map per row: its content, status label, direction, the other member's name,
 * creation time and id. The direction is chosen by comparing send_user_id with the logon name read
 * once in the constructor. When the user is the sender, the row shows the outgoing icon and the
 * receiver's name; otherwise it shows the incoming icon and the sender's name.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.utils.StrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

public class TeamTodoListAdapter extends BaseAdapter {
	List<Map<String,String>> teamList=new ArrayList<Map<String,String>>();
	Context ctx;
	ListView listView; 
	/**
	 * Read once at construction, so a later change of logon name is seen only by a newly created
	 * adapter.
	 */
	String userId="";
	public TeamTodoListAdapter(Context ctx,ListView listView) {
		this.ctx = ctx;
		this.listView=listView;
		userId=SettingUtils.getLogonName(ctx);
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

	        // A recycled row is reused, and the item layout is inflated only when none is passed
	        // in.
	        if (view == null) {   
	        	LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService( 
                        Context.LAYOUT_INFLATER_SERVICE);
	            view = layoutInflater.inflate(R.layout.team_todo_list_item, null);
	        }
	        
	        //待办内容
	        final TextView txtContent = (TextView) view.findViewById(R.id.txt_team_todo_content);
	        final ImageView imgDirection = (ImageView) view.findViewById(R.id.img_todo_direction);
	        //对方成员
	        final TextView txtMember = (TextView) view.findViewById(R.id.txt_member_id);
	        //发送时间
	        final TextView txtCreateTime = (TextView) view.findViewById(R.id.txt_todo_create_time);
	        //团队待办Id
	        final TextView txtTeamTodoId = (TextView) view.findViewById(R.id.txt_team_todo_id);
	        //团队待办 状态
	        final TextView txtTodoStatus = (TextView) view.findViewById(R.id.txt_todo_status);
	        //团队待办 方向
	        final TextView txtTodoDirection = (TextView) view.findViewById(R.id.txt_team_todo_direction);
	        
	        Map<String,String> member=teamList.get(position);
	        
	        String content=""+member.get("content");
	        notNull(txtContent,content);
	        
	        // Only "50" and "0" set the status text; any other value leaves the status view's text
	        // unchanged.
	        String status=""+member.get("status");
	        //50显示为待评价,0显示为待办理
	        if("50".equals(status)){
	        	status="待评价";
	        	txtTodoStatus.setText("状态:"+status);
	        }else if("0".equals(status)){
	        	status="待办理";
	        	txtTodoStatus.setText("状态:"+status);
	        }
	        
	        //判断待办是收到的,还是发出去的,如果自己是发送人,显示为"发给:姓名"否则"来自:姓名"
	        
	        String sendUserId=""+member.get("send_user_id");
	        // A row counts as sent by the user when send_user_id equals the logon name; every
	        // other row is treated as received.
	        if(userId.equals(sendUserId)){//发送人
	        	imgDirection.setImageResource(R.drawable.todoout);
	        	// Null2Blank is applied to the name so the prefix stands alone when the name is
	        	// absent.
	        	txtMember.setText("发给:"+StrUtils.Null2Blank(member.get("receive_user_name")));
	        	txtTodoDirection.setText("委派待办");
	        }else{//接收人
	        	imgDirection.setImageResource(R.drawable.todoin);
	        	txtMember.setText("来自:"+StrUtils.Null2Blank(member.get("send_user_name")));
	        	txtTodoDirection.setText("我的待办");
	        }
	        
	        // create_time is shown exactly as it arrives from the server, without reformatting.
	        String createTime=""+member.get("create_time");
	        notNull(txtCreateTime,createTime);
	        
	        String id=""+member.get("id");
	        notNull(txtTeamTodoId,id);
	        
	        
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
	
	private void notNull(TextView tf,String username){
		if(null==username){
			username="";
		}
		tf.setText(username);
	}
	
	/**
	 * Clears the rows, then copies eight fields of each element; six go through Null2Blank while
	 * status and id are copied by a plain cast. Returns the element count, so "[]" gives 0.
	 */
	public int updateData(String content){
		JSONArray array=JSONArray.fromObject(content);
		teamList.clear();
		for(int i=0;i<array.size();i++){
			@SuppressWarnings("unchecked")
			Map<String,String> row = (Map)array.get(i);
			Map<String,String> map=new HashMap<String,String>();
			map.put("content",StrUtils.Null2Blank(row.get("content")));
			map.put("send_user_id",StrUtils.Null2Blank(row.get("send_user_id")));
			map.put("send_user_name",StrUtils.Null2Blank(row.get("send_user_name")));
			map.put("receive_user_id",StrUtils.Null2Blank(row.get("receive_user_id")));
			map.put("receive_user_name",StrUtils.Null2Blank(row.get("receive_user_name")));
			map.put("create_time",StrUtils.Null2Blank(row.get("create_time")));
			map.put("status",(String)row.get("status"));
			map.put("id",(String)row.get("id"));
			
			teamList.add(map);
		}
		return array.size();
	}
	
	public List<Map<String,String>> getData(){
		// Returns the adapter's own list, so any change made through it shows up after
		// notifyDataSetChanged.
		return this.teamList;
	}
		
}
