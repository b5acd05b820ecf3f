/*
 * Binds the replies of a feedback thread to list rows and lets the device that posted a reply
 * delete it. The adapter draws from the list passed in by its activity, which updateData replaces.
 * getView fills each row's text, labels every row after the first with its position, and shows the
 * delete icon only when the row's phone id matches the id PhoneUtils.getUID returns. Confirming a
 * delete runs DeleteFeedbackDetail, which calls the server's delete action. It parses the XML that
 * comes back into a new list the same way the activity does, swaps that list in and sets the
 * ListView's adapter again so the rows redraw.
 */
package com.belribex.taskkiller;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.belribex.utils.PhoneUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeedbackDetailAdapter extends BaseAdapter{
	Activity activity;
	Context ctx;
	String phoneId;
	ListView listView;
	List<FeedbackDetail> dataList = null;
	public FeedbackDetailAdapter(Context ctx,ListView listView,List<FeedbackDetail> dataList) {
		// ctx must be an Activity or this cast throws; the activity is needed to toggle its
		// title-bar spinner during a delete.
		this.activity = (Activity) ctx;
		this.ctx = ctx;
		this.listView = listView;
		this.dataList = dataList;
		// Read once here and compared with each row's phoneid in getView.
		phoneId = PhoneUtils.getUID(this.ctx);
	}
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so getView is not asked for any.
		return this.dataList == null ? 0 : this.dataList.size();
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(this.dataList != null) {
			// A recycled row from the ListView is reused; a new one is inflated only when none is
			// given.
			if(convertView == null) 
			{
				LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.feedback_detail_item,null);
			}
			TextView txtContent = (TextView)convertView.findViewById(R.id.txt_fk_detail_content);
			TextView txtFeedbackTime = (TextView)convertView.findViewById(R.id.txt_fk_detail_time);
			TextView txtFeedbackUser = (TextView)convertView.findViewById(R.id.txt_fk_detail_user);
			TextView txtFeedbackId = (TextView)convertView.findViewById(R.id.txt_fk_detail_id);
			FeedbackDetail feedbackDetail = this.dataList.get(position);
			txtContent.setText(feedbackDetail.getContent());
			txtFeedbackTime.setText(feedbackDetail.getFeedbackTime());
			txtFeedbackUser.setText(feedbackDetail.getUser());
			txtFeedbackId.setText(feedbackDetail.getId());
			// Copied into a final local for the listener; because the listener is set again on
			// every bind, a recycled row deletes the item it currently shows.
			final String id = feedbackDetail.getId();
			ImageView imgDeleteFeedback = (ImageView)convertView.findViewById(R.id.img_fk_delete);
			imgDeleteFeedback.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Only the positive button starts the delete; the negative button has no
					// listener and just closes the dialog.
					new AlertDialog.Builder(ctx).setTitle("删除提醒").setMessage("确定要删除该信息吗？").setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("确定",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							FeedbackDetailAdapter.DeleteFeedbackDetail detail = new FeedbackDetailAdapter.DeleteFeedbackDetail(id);
							detail.execute("");
							dialog.dismiss();
						}
					}).setNegativeButton("取消", null).show();
				}
			});
			// Visibility is set in both branches because a recycled row keeps the previous row's
			// state.
			if(this.phoneId.equals(feedbackDetail.getPhoneid())) {
				imgDeleteFeedback.setVisibility(View.VISIBLE);
			} else {
				imgDeleteFeedback.setVisibility(View.GONE);
			}
			TextView txtFloor = (TextView)convertView.findViewById(R.id.txt_floor);
			// Row 0 gets no floor label; later rows show their position, e.g. position 3 shows
			// "3楼".
			if(position > 0) {
				txtFloor.setText(position + "楼");
				txtFloor.setVisibility(View.VISIBLE);
			} else {
				txtFloor.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	/**
	 * Only swaps the reference; the ListView redraws only after notifyDataSetChanged or a fresh
	 * setAdapter.
	 */
	public void updateData(List<FeedbackDetail> dataList) {
		this.dataList = dataList;
	}
	
	/**
	 * 删除反馈详细信息
	 * 
	 */
	private class DeleteFeedbackDetail extends AsyncTask<String, Integer, String> {
		String id;
		/**
		 * Stays null unless parsing begins, so onPostExecute keeps the old data when the network
		 * or request fails.
		 */
		List<FeedbackDetail> list;
		public DeleteFeedbackDetail(String id) {
			this.id = id;
		}
		@Override
		protected void onPreExecute() {
			// Turns on the same spinner the activity uses while loading.
			FeedbackDetailAdapter.this.activity.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected String doInBackground(String... params) {
			boolean dateTimeHasPast = true;
			// With no connection nothing is sent, list stays null, and the rows are only redrawn.
			if (NetworkUtils.isNetworkConnected(FeedbackDetailAdapter.this.ctx)
					&& dateTimeHasPast) {
				HttpURLConnection urlConn = null;
				InputStreamReader read = null;
				try {
					// The delete action's response is parsed like the list response, so afterwards
					// the rows shown are whatever records it returns.
					String strURL = "http://www.feedback-server.example/servlet/FeedbackServlet?action=delete&id="+id;

					// 新建一个URL对象
					URL url = new URL(strURL);
					// 打开一个HttpURLConnection连接
					urlConn = (HttpURLConnection) url.openConnection();
					// 得到InputStream
					read = new InputStreamReader(urlConn.getInputStream(), "GBK");
					BufferedReader bufReader = new BufferedReader(read);
					String line = "";
					String res = "";
					// 5240-char chunks are appended until read returns -1.
					int bufferLength = 1024 * 5 + 120;
					char[] buf = new char[bufferLength];
					while (true) {
						int count = bufReader.read(buf);
						if (count == -1) {
							break;
						}
						line = new String(buf, 0, count);
						res += line;
					}
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory
							.newInstance();
					// 禁止DOCTYPE声明，防止加载外部实体
					try {
						// If the parser lacks this feature, the exception is only printed and
						// parsing continues.
						dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

					ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(
							res.getBytes("GBK"));

					Document doc = dBuilder.parse(tInputStringStream);
					Element rootElement = doc.getDocumentElement();
					this.loadFeedback(rootElement);
				} catch (Exception e) {
					// Errors are only logged; onPostExecute still runs and turns the spinner off.
					e.printStackTrace();
				}finally {
					try {
						read.close();
						urlConn.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(String xml) {
			// Runs on the UI thread, so swapping the list here does not race with getView.
			if (list != null) {
				updateData(list);
			}
			FeedbackDetailAdapter detailAdapter = (FeedbackDetailAdapter) FeedbackDetailAdapter.this.listView.getAdapter();
			// Setting the same adapter again makes the ListView rebuild its rows from getCount and
			// getView, which redraws the new list.
			FeedbackDetailAdapter.this.listView.setAdapter(detailAdapter);
			FeedbackDetailAdapter.this.activity.setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onCancelled(String xml) {

		}
		
		/**
		 * Same parse as the activity's: each element child of a feedback element becomes one
		 * FeedbackDetail, filled from its id, content, user, createtime, updatetime and phoneid
		 * children.
		 */
		private void loadFeedback(Element rootElement) {
			try {
				// 新列表在后台填好，onPostExecute里再换上
				list = new ArrayList<FeedbackDetail>();
				
				NodeList nodelist = rootElement.getElementsByTagName("feedback") ;
				int columns = nodelist.getLength();
				 //循环所有的节点，columns就是记录条目    
				 for(int j = 0 ; j < columns ; j++) {   
					 Node table = nodelist.item(j);
					 NodeList nodes = table.getChildNodes();
					 if(nodes !=null && nodes.getLength() > 0) {
						 for(int i=0;i<nodes.getLength();i++){
							 Node node = nodes.item(i);
							 // Text nodes are whitespace between elements; skipping them keeps one
							 // record per element.
							 if(node.getNodeType() != Node.TEXT_NODE){
								 //开始解析节点
								 NodeList fields = node.getChildNodes();
								 FeedbackDetail detail = new FeedbackDetail();
								 //循环节点中所有的字段   
								 for(int k = 0 ; k < fields.getLength() ; k++) {
									 //取得字段名字   
									 String nodeName=fields.item(k).getNodeName();   
									 if("id".equals(nodeName)){  
										 String data = fields.item(k).getTextContent();
										 detail.setId(data);
									 }
									 if("content".equals(nodeName)){  
										 String data = fields.item(k).getTextContent();
										 detail.setContent(data);
									 }
									 if("user".equals(nodeName)){  
										 String data = fields.item(k).getTextContent();
										 detail.setUser(data);
									 }
									 if("createtime".equals(nodeName)){  
										 String data = fields.item(k).getTextContent();
										 detail.setFeedbackTime(data);
									 }
									 if("updatetime".equals(nodeName)){  
										 String data = fields.item(k).getTextContent();
										 detail.setUpdateTime(data);
									 }
									 if("phoneid".equals(nodeName)){  
										 String data = fields.item(k).getTextContent();
										 detail.setPhoneid(data);
									 }
								 }
								 // Filled in the background and only handed to the adapter in
								 // onPostExecute.
								 list.add(detail);
							 }
						 }
					 }
		        }
			 }catch(Exception e) {   
		        // A failure partway leaves a partial list, which onPostExecute still swaps in.
		        e.printStackTrace();    
		     } 
		}
	}
}
