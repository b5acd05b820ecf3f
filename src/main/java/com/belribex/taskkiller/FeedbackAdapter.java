/*
 * Binds a list of Feedback entries to rows of the feedback_item layout, writing content, time,
 * user and id into each row's text views, and lets the list be swapped for a freshly downloaded
 * one.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class FeedbackAdapter extends BaseAdapter {

    Context ctx;    
    ListView listView;
    List<Feedback> dataList = null;
             
    public FeedbackAdapter(Context ctx, ListView listView,List<Feedback> dataList){
         this.ctx = ctx;
         this.listView = listView;
         this.dataList = dataList;
    }
    
    @Override 
    public long getItemId(int position) { 
        return position;
    } 
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(dataList != null){
            // Recycled rows are reused and only rebound, so every call sets all four text views.
            if (convertView == null) {
            	LayoutInflater inflater=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.feedback_item, null);
            }
            TextView txtContent = (TextView)convertView.findViewById(R.id.txt_feedback_content);
            TextView txtFeedbackTime = (TextView)convertView.findViewById(R.id.txt_feedback_time);
            TextView txtFeedbackUser = (TextView)convertView.findViewById(R.id.txt_feedback_user);
            // This id text is what FeedbackActivity reads back on a row click.
            TextView txtFeedbackId = (TextView)convertView.findViewById(R.id.txt_feedback_id);

            Feedback feedback =  dataList.get(position);
            txtContent.setText(feedback.getContent());
            txtFeedbackTime.setText(feedback.getFeedbackTime());
            txtFeedbackUser.setText(feedback.getUser());
            txtFeedbackId.setText(feedback.getId());
        }
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position; entries are read from dataList directly.
        return null;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty ListView.
        return dataList==null?0:dataList.size();
    }
    
    public void updateData(List<Feedback> dataList){
        // Only swaps the reference; the caller must then call notifyDataSetChanged for the
        // ListView to redraw.
        this.dataList = dataList;
    }

}
