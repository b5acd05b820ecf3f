/*
 * Shows feedback entries fetched from the server as XML, lets the user write new feedback or open
 * one entry's detail, and reloads the list whenever either of those screens returns. loadData
 * starts a new DownloadFeedback task, which downloads and parses on a background thread into a
 * fresh dataList. In onPostExecute that task hands the list to FeedbackAdapter and hides the
 * title-bar spinner. A row click reads the entry id from the row's txt_feedback_id view and passes
 * it to the detail screen as the extra "id".
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("NewApi")
public class FeedbackActivity extends ActionBarActivity {

	List<Feedback> dataList;
	ListView feedbackList;
	FeedbackAdapter adapter ;
	/**
	 * Request codes for the two child screens; onActivityResult reloads the list for either.
	 */
	static int WRITE_FEEDBACK = 777;
	static int SHOW_FEEDBACK_DETAIL = 756;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; it enables the spinner the download task
		// toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_feedback);
		dataList = new ArrayList<Feedback>();
		feedbackList = (ListView) findViewById(R.id.lst_feedback);
		// The adapter starts with this empty list; each download replaces dataList with a new list
		// and passes it through updateData.
		adapter = new FeedbackAdapter(this,feedbackList,dataList);
		feedbackList.setAdapter(adapter);
		Button btnFeedback = (Button)findViewById(R.id.btn_feedback);
		btnFeedback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent feedbackIntent = new Intent(FeedbackActivity.this,FeedbackWriterActivity.class);
				startActivityForResult(feedbackIntent, WRITE_FEEDBACK);
			}
		});
		
		loadData();
		
		feedbackList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView txtId = (TextView)view.findViewById(R.id.txt_feedback_id);
				// Concatenating with an empty string turns the CharSequence text into a String for
				// the extra.
				String strId = "" + txtId.getText();
				Intent intent = new Intent(FeedbackActivity.this, FeedbackDetailActivity.class);
				intent.putExtra("id", strId);
				startActivityForResult(intent, SHOW_FEEDBACK_DETAIL);
			}
		});
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;
		// The action bar up arrow closes this screen.
		if(item.getItemId()==android.R.id.home){
			finish();
			b=true;
		}else{
			b=super.onOptionsItemSelected(item);
		}
		return b;
	}
	
	private void loadData(){
		// A new task each time, since an AsyncTask instance can execute only once.
		new DownloadFeedback().execute("");
	}
	
	private class DownloadFeedback extends AsyncTask<String, Integer, String>{
		
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
		}

		@SuppressWarnings("finally")
		@Override
		protected String doInBackground(String... params) {
			// Without a network nothing is parsed, and onPostExecute re-shows the existing
			// dataList.
			if(NetworkUtils.isNetworkConnected(FeedbackActivity.this)){
				HttpURLConnection urlConn = null;
				boolean dateTimeHasPast = true;
				if (dateTimeHasPast) {
					InputStreamReader inputReader = null;
					try {
						String urlStr = "http://www.todo-service.example/servlet/FeedbackServlet?action=list";
						URL url = new URL(urlStr);
						urlConn = (HttpURLConnection) url.openConnection();
				
						inputReader = new InputStreamReader(urlConn.getInputStream(), "GBK");
			            BufferedReader buffer = new BufferedReader(inputReader);
			            String content="";
			            char[] readBuffer = new char[5 * 1048];
			            int len = 0;
			            while ((len = buffer.read(readBuffer)) != -1) {
			            	content += new String(readBuffer,0,len);
			            }
			            DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			            // do not expand entity references from the server response
			            factory.setExpandEntityReferences(false);
			            DocumentBuilder builder=factory.newDocumentBuilder();
			            // The accumulated text is turned back into GBK bytes because the parser
			            // reads from a byte stream.
			            ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(content.getBytes("GBK"));
			            Document doc= builder.parse(tInputStringStream);
				        Element rootElement = doc.getDocumentElement();
				        // Runs on this background thread and replaces dataList, which
				        // onPostExecute reads afterwards on the UI thread.
				        loadFeedback(rootElement);
					}catch(Exception e){
						// A failure before loadFeedback leaves the previous dataList, so the old
						// entries are shown again.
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
			// Runs on the UI thread after doInBackground, so the adapter receives the list only
			// once parsing has finished.
			adapter.updateData(dataList);
			adapter.notifyDataSetChanged();
			
			setProgressBarIndeterminateVisibility(false);
		}

		protected void onCancelled(String result) {
			
		}
		
		private void loadFeedback(Element root){
			try{
				// 新列表在后台填好，onPostExecute里再交给adapter
				dataList = new ArrayList<Feedback>();
				// Expected shape: each feedback element holds row elements whose children are
				// fields named id, content, user, createtime and updatetime, so
				// <feedback><row><id>7</id></row></feedback> gives one Feedback with id 7.
				NodeList nodelist=root.getElementsByTagName("feedback");		// 查找节点
		        int size=nodelist.getLength();
		        for(int i=0; i<size; i++){
		        	Node table = nodelist.item(i);
		        	NodeList rows = table.getChildNodes();
		        	if((rows != null)&&(rows.getLength()>0)){
		        		for(int j=0; j<rows.getLength(); j++){
		        			Node row = rows.item(j);
		        			// Skips text nodes, such as whitespace between rows; every other
		        			// child, whatever its name, becomes one Feedback.
		        			if(row.getNodeType()!= Node.TEXT_NODE){
		        				NodeList fields = row.getChildNodes();
		        				Feedback feedback = new Feedback();
		        				// Fields with other names are ignored, and a missing field leaves
		        				// its setter uncalled.
		        				for(int k=0; k<fields.getLength(); k++){
		        					String fieldName=fields.item(k).getNodeName();
		        					if ("id".equals(fieldName)) {
		        						String fieldValue=fields.item(k).getTextContent();
		        						feedback.setId(fieldValue);
		        					}
		        					if ("content".equals(fieldName)) {
		        						String fieldValue=fields.item(k).getTextContent();
		        						feedback.setContent(fieldValue);
		        					}
		        					if ("user".equals(fieldName)) {
		        						String fieldValue=fields.item(k).getTextContent();
		        						feedback.setUser(fieldValue);
		        					}
		        					if ("createtime".equals(fieldName)) {
		        						String fieldValue=fields.item(k).getTextContent();
		        						feedback.setFeedbackTime(fieldValue);
		        					}
		        					if ("updatetime".equals(fieldName)) {
		        						String fieldValue=fields.item(k).getTextContent();
		        						feedback.setUpdateTime(fieldValue);
		        					}
		        				}
		        				dataList.add(feedback);	
		        			}
		        		}
		        	}
		        }
		        return;
			}catch(Exception e){
				// A parse error here keeps the rows added so far, since dataList was already
				// replaced.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads after either child screen returns, whatever the result code.
		if(requestCode==WRITE_FEEDBACK||requestCode==SHOW_FEEDBACK_DETAIL){
			loadData();
		}
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Page tracking uses the activity's class name relative to the package; onPause ends the
    	// same page.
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
