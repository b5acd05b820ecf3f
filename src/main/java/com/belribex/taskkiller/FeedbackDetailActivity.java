/*
 * Shows the replies of one feedback thread in a list, fetched over HTTP as GBK-encoded XML by a
 * background task. onCreate binds an empty list to FeedbackDetailAdapter, reads the thread id from
 * the launching intent and starts the download. The task builds a new list into the dataList field
 * off the UI thread, and onPostExecute hands that list to the adapter and refreshes it. The write
 * button opens FeedbackWriterActivity with the same id, and onActivityResult downloads again so
 * new replies appear.
 */
package com.belribex.taskkiller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.belribex.utils.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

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

public class FeedbackDetailActivity extends ActionBarActivity {
	FeedbackDetailAdapter adapter;
	List<FeedbackDetail> dataList = null;
	ListView feedbackList = null;
	String id = null;
	/**
	 * Request code given to startActivityForResult and matched in onActivityResult, so the reload
	 * happens only after returning from the write screen.
	 */
	static int SUBMIT_FEEDBACK_DETAIL = 666;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features before setContentView; this enables the title-bar
		// spinner that DownloadFeedback turns on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_feedback_detail);
		// Starts empty so the adapter has a non-null list before the first download finishes, and
		// getCount reports zero until then.
		dataList = new ArrayList<FeedbackDetail>();
		feedbackList =(ListView)this.findViewById(R.id.lst_fk_detail);
		this.adapter = new FeedbackDetailAdapter(this,feedbackList,this.dataList);
		feedbackList.setAdapter(this.adapter);
		//获取上一个界面传来的反馈编号
		this.id = this.getIntent().getStringExtra("id");
		// Must come after id is read, because the task builds its URL from that field.
		this.loadData();
		final FeedbackDetailActivity context = this;
		Button btnWrite = (Button)this.findViewById(R.id.btn_fk_write);
		btnWrite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,FeedbackWriterActivity.class);
				intent.putExtra("id", context.id);
				context.startActivityForResult(intent, SUBMIT_FEEDBACK_DETAIL);
			}
		});
		// The up arrow is enabled only from Honeycomb on; its click arrives as android.R.id.home
		// in onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// The up arrow just closes this screen, returning to whatever started it.
	        	this.finish();
	            break;
	        default:
	        	result = super.onOptionsItemSelected(item);
	        break;
	    }
	    return result;
	}
	
	/**
	 * Each call starts a new task; doInBackground ignores the empty string argument.
	 */
	private void loadData() {
		DownloadFeedback task = new DownloadFeedback();
		task.execute("");
	}

	/**
	 * 下载数据
	 * 
	 */
	public class DownloadFeedback extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected String doInBackground(String... params) {
			boolean dateTimeHasPast = true;
			// With no connection nothing is fetched and null is returned, so onPostExecute redraws
			// the previous dataList unchanged.
			if (NetworkUtils.isNetworkConnected(FeedbackDetailActivity.this)
					&& dateTimeHasPast) {
				HttpURLConnection urlConn = null;
				InputStreamReader read = null;
				try {
					String strURL = "http://www.feedback-server.example/servlet/FeedbackServlet?action=list_detail&id="+FeedbackDetailActivity.this.id;

					// 新建一个URL对象
					URL url = new URL(strURL);
					// 打开一个HttpURLConnection连接
					urlConn = (HttpURLConnection) url.openConnection();
					// 得到InputStream
					read = new InputStreamReader(urlConn.getInputStream(), "GBK");
					BufferedReader bufReader = new BufferedReader(read);
					String line = "";
					String res = "";
					// 5 * 1024 + 120 = 5240 chars per read; the loop appends each chunk until read
					// returns -1, so a longer response is still read whole.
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
						// parsing goes on without it.
						dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					}
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

					// The text decoded as GBK is encoded back to GBK bytes, because the parser
					// reads a byte stream.
					ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(
							res.getBytes("GBK"));

					Document doc = dBuilder.parse(tInputStringStream);
					Element rootElement = doc.getDocumentElement();
					this.loadFeedback(rootElement);
				} catch (Exception e) {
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
			// Runs on the UI thread; the list must be passed again because loadFeedback replaced
			// the field with a list the adapter does not yet hold.
			adapter.updateData(dataList);
			adapter.notifyDataSetChanged();
			setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onCancelled(String xml) {

		}
		
		/**
		 * Expects records two levels down, e.g.
		 * <feedback><item><id>7</id><content>hi</content></item></feedback> gives one
		 * FeedbackDetail with id "7" and content "hi".
		 */
		private void loadFeedback(Element rootElement) {
			try {
				// 新列表在后台填好，onPostExecute里再交给adapter
				dataList = new ArrayList<FeedbackDetail>();
				
				NodeList nodelist = rootElement.getElementsByTagName("feedback") ;
				int columns = nodelist.getLength();
				 //循环所有的节点，columns就是记录条目    
				 for(int j = 0 ; j < columns ; j++) {   
					 Node table = nodelist.item(j);
					 NodeList nodes = table.getChildNodes();
					 if(nodes !=null && nodes.getLength() > 0) {
						 for(int i=0;i<nodes.getLength();i++){
							 Node node = nodes.item(i);
							 // Whitespace between elements shows up as text nodes; skipping them
							 // makes each element child of a feedback element one record.
							 if(node.getNodeType() != Node.TEXT_NODE){
								 //开始解析节点
								 NodeList fields = node.getChildNodes();
								 FeedbackDetail detail = new FeedbackDetail();
								 //循环节点中所有的字段   
								 for(int k = 0 ; k < fields.getLength() ; k++) {
									 //取得字段名字   
									 String nodeName=fields.item(k).getNodeName();   
									 // Names are matched exactly; other child names are ignored,
									 // and a missing field leaves its setter uncalled.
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
								 dataList.add(detail);
							 }
						 }
					 }
		        }
			 }catch(Exception e) {   
		        e.printStackTrace();    
		     } 
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code reloads, so returning from the write screen without submitting also
		// fetches again.
		if(requestCode == this.SUBMIT_FEEDBACK_DETAIL) {
			this.loadData();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Page start here pairs with page end in onPause, both keyed by the local class name.
		MobclickAgent.onPageStart(getLocalClassName());
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getLocalClassName());
		MobclickAgent.onPause(this);
	}
}
