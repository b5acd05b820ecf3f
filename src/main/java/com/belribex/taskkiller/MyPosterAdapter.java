/*
 * List adapter that parses a JSON array of posters and inflates every row up front, one view per
 * element, kept in itemViews in array order. getView and getItem hand out these prebuilt views by
 * position, and getCount follows the parsed array. The delete icon on a row opens a confirm
 * dialog, which starts a DeleteMyPosterFromServer task. That task sends a delete request for the
 * row's id, re-queries the list by the row's phone, and on a non-empty reply rebuilds jsonArray
 * and itemViews and notifies the list. The progress dialog is shared between the adapter field and
 * that task.
 */
package com.belribex.taskkiller;

import android.app.AlertDialog;
import android.app.Dialog;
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

import com.belribex.utils.NetworkUtils;
import com.belribex.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class MyPosterAdapter extends BaseAdapter {
    Context ctx;
    /**
     * One inflated row per element of jsonArray, at the same index.
     */
    List<View> itemViews = new ArrayList<View>();
    JSONArray jsonArray;
    String srcJson;
    /**
     * Created in onPreExecute and dismissed when the delete task ends.
     */
    ProgressDialog myProgressDialog;
    ListView listView;

    public MyPosterAdapter(Context ctx, String json, ListView listView) {
        this.ctx = ctx;
        this.srcJson = json;
        this.listView = listView;
        makeViews(json);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the prebuilt row for the position, so convertView is not reused.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View result = convertView;
        if (jsonArray != null || jsonArray.size() > 0) {
            result = itemViews.get(position);
        }
        return result;
    }

    @Override
    public int getCount() {
        int count = 0;
        // Returns 0 when the array is null or empty, the same cases in which makeViews clears
        // itemViews.
        if (jsonArray != null && jsonArray.size() != 0)
            count = jsonArray.size();
        return count;
    }

    @Override
    public Object getItem(int index) {
        // The item is the row View itself, not its JSON object.
        return itemViews.get(index);
    }

    private void makeViews(String json) {
        View convertView = null;
        TextView txtType;
        TextView txtContent;
        TextView txtTime;
        TextView txtId;
        // Empty input clears both the parsed array and the rows, which leaves the list empty.
        if (StrUtils.isEmpty(json)) {
            if (jsonArray != null) {
                jsonArray.clear();
            }
            itemViews.clear();
            return;
        }
        jsonArray = JSONArray.fromObject(json);
        if (jsonArray == null || jsonArray.size() == 0) {
            itemViews.clear();
            return;
        }
        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < jsonArray.size(); i++) {
            // Each row is inflated with no parent and kept in itemViews, so rows live as long as
            // the adapter does.
            convertView = inflater.inflate(R.layout.my_poster_item, null);
            txtType = (TextView) convertView.findViewById(R.id.txt_my_poster_type);
            txtContent = (TextView) convertView
                    .findViewById(R.id.txt_my_poster_content);
            txtTime = (TextView) convertView.findViewById(R.id.txt_my_poster_time);
            txtId = (TextView) convertView.findViewById(R.id.txt_my_poster_id);
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String type = jsonObject.getString("type");
            txtType.setText(type);
            String content = jsonObject.getString("content");
            txtContent.setText(content);
            txtTime.setText(jsonObject.getString("publishtime"));
            txtId.setText(jsonObject.getString("id"));
            // Final copies captured per row, so each delete listener targets its own poster id and
            // phone.
            final String id = jsonObject.getString("id");
            final String phone = jsonObject.getString("phone");
            ImageView imgDelete = (ImageView) convertView
                    .findViewById(R.id.img_delete_poster);
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog alertDialog;
                    alertDialog = new AlertDialog.Builder(ctx)
                            .setTitle("删除信息")
                            .setPositiveButton("删除",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // A new task is created on each confirm, and the ""
                                            // argument is not read by doInBackground.
                                            DeleteMyPosterFromServer deleteMyPosterFromServer = new DeleteMyPosterFromServer(
                                                    phone, id);
                                            deleteMyPosterFromServer.execute("");
                                        }
                                    })
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                        }
                                    }).create();
                    alertDialog.show();
                }
            });
            itemViews.add(convertView);
        }

    }

    private class DeleteMyPosterFromServer extends AsyncTask<String, Integer, String> {
        String json;
        String phone;
        String id;

        public DeleteMyPosterFromServer(String phone, String id) {
            this.phone = phone;
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and cancelable by back or an outside touch.
            myProgressDialog = ProgressDialog.show(ctx, "删除数据", "正在删除数据,请稍侯...", true);
            myProgressDialog.setCancelable(true);
            myProgressDialog.setCanceledOnTouchOutside(true);

        }

        @Override
        protected String doInBackground(String... params) {
            // With no network, json stays null and onPostExecute leaves the list untouched.
            // Otherwise the delete reply is ignored and the list is fetched again by phone.
            if (NetworkUtils.isNetworkConnected(ctx)) {
                String url = "http://www.poster-service.example/servlet/PosterServlet?action=delete&id=" + id;
                NetworkUtils.request(url);
                json = NetworkUtils.request("http://www.poster-service.example/servlet/PosterServlet?action=query&phone="
                        + phone);
            }
            myProgressDialog.dismiss();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            myProgressDialog.dismiss();
            // 没联网或查询失败时没有新列表，原列表不动
            if (StrUtils.isEmpty(json)) {
                return;
            }
            // Old rows are dropped before rebuilding; makeViews then parses the new reply into
            // jsonArray again.
            jsonArray.clear();
            itemViews.clear();
            makeViews(json);
            // Tells the ListView to ask again for count and rows, which now come from the rebuilt
            // itemViews.
            notifyDataSetChanged();
        }

        @Override
        protected void onCancelled(String result) {
        }
    }
}
