/*
 * Feeds a ListView with team members from the local database, each row showing name, phone, id and
 * task count plus a delete icon. loadData replaces teamList with a fresh snapshot of rows whose
 * status is 1, sorted by name then phone. The constructor calls it, so getCount never sees a null
 * list. Tapping delete removes that member's row by id, reloads the list and reattaches the same
 * adapter so the ListView redraws from the new data.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belribex.utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamAdapter extends BaseAdapter {
	Context ctx;
    ListView listView;
	/**
	 * One map per row, holding the string values under the keys id, name, phone and mytaskcount.
	 */
	List<Map<String,String>> teamList; 

	public TeamAdapter(Context ctx,ListView listView){
		teamList = null;
		this.ctx =ctx;
		this.listView=listView;
		loadData();
	}
	@Override
	public int getCount() {
		return teamList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view==null){
			LayoutInflater inflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view=inflater.inflate(R.layout.team_item, null);
		}
		final TextView txt_name=(TextView)view.findViewById(R.id.txt_name);
		final TextView txt_phone=(TextView)view.findViewById(R.id.txt_phone);
		// The id is kept in a view so the delete listener reads which member this possibly
		// recycled row currently shows.
		final TextView txt_id=(TextView)view.findViewById(R.id.txt_teamid);
		TextView txt_count=(TextView)view.findViewById(R.id.txt_mytaskcount);
		ImageView img_delete_member=(ImageView)view.findViewById(R.id.img_delete_member);
		// A new listener is set on every bind, replacing the one a recycled view carried before.
		img_delete_member.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//手动删除成员
				String teamid=txt_id.getText()+"";
				deleteMember(teamid);
				loadData();
				TeamAdapter adapter=(TeamAdapter)listView.getAdapter();
				// Setting the same adapter again makes the ListView rebuild its rows from the
				// reloaded teamList.
				listView.setAdapter(adapter);
			}});
		Map<String,String> mp=teamList.get(position);
		txt_name.setText(mp.get("name"));
		txt_count.setText(mp.get("mytaskcount")+"个");
		txt_phone.setText(mp.get("phone")+"");
		txt_id.setText(mp.get("id"));
		return view;
	}
	
	public void loadData(){
		// A new list is built rather than cleared in place, so a failed query leaves the old list
		// unreferenced only once the query starts.
		teamList = new ArrayList<Map<String,String>>();
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		String sql="SELECT * from team where status=1 order by name,phone";
		Cursor c = dbHelper.rawQuery(sql,null);
		while (c.moveToNext()) {
			String id=c.getString(c.getColumnIndexOrThrow("id"));
			String name=c.getString(c.getColumnIndexOrThrow("name"));
			String phonenumber=c.getString(c.getColumnIndexOrThrow("phone"));
			String mytaskcount=c.getString(c.getColumnIndexOrThrow("mytaskcount"));
			Map<String,String> map=new HashMap<String,String>();
			map.put("id", id);
			map.put("name", name);
			map.put("phone", phonenumber);
			map.put("mytaskcount", mytaskcount);
			teamList.add(map);
		}
		c.close();
		dbHelper.closeclose();
	}
	private void deleteMember(String id) {
		//从团队表中删除该成员
		DBHelper dbHelper=new DBHelper(ctx);
		dbHelper.open();
		// The id is quoted and escaped as an SQL string literal before being concatenated.
		String sql="DELETE FROM team where id="+DatabaseUtils.sqlEscapeString(id);
		dbHelper.execSQL(sql);
		dbHelper.closeclose();
	}

}
