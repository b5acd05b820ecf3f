/*
 * Lets the user write a new progress note for a task or edit an existing one, and stores it in the
 * local "progress" table. onCreate reads the intent extras "type", "id", "progressId" and
 * "progressContent", then wires buttons that insert text at the editor's cursor: a date picked in
 * a calendar dialog, clipboard text, or a scan or SMS result that returns through
 * onActivityResult. The menu save item and the back key both call save, which skips empty text and
 * otherwise calls saveReportTask to insert or update the row and stamp the task's last_datetime;
 * the activity then finishes. The date dialog and CalendarItemClickListener share the strDate,
 * calendar and canlendarTitle fields.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.Zxing.qrc.CaptureActivity;
import com.belribex.utils.CalendarView;
import com.belribex.utils.CalendarView.OnItemClickListener;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Date;

public class ReportActivity extends ActionBarActivity {
	/**
	 * Menu item id, used both when the item is added and when a selection is matched.
	 */
	public  static int SAVE = 0;
		
	/**
	 * Expected to be "ADD" or "EDIT"; any other value makes saveReportTask write no progress row
	 * but still stamp the task.
	 */
	String action;
	String progressId;
	/**
	 * Set only for EDIT, and read only in the EDIT branch of saveReportTask.
	 */
	String oldContent;
	
	@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		// The intent must carry extras, because getExtras returns null when it has none and this
		// call would then throw.
		action = getIntent().getExtras().getString("type");
		progressId =  getIntent().getExtras().getString("progressId");
		String progressContent = getIntent().getExtras().getString("progressContent");
		edtReport = (EditText) findViewById(R.id.edt_taskContent);
		// Both take the task "id": ADD for the insert, both to stamp the task's last_datetime. EDIT
		// fills the editor and keeps the original text so that saving can skip an unchanged update.
		if("ADD".equals(action)) {
			taskId = getIntent().getExtras().getString("id");
		} else if("EDIT".equals(action)) {
			taskId = getIntent().getExtras().getString("id");
			edtReport.setText(progressContent);
			oldContent = progressContent;
		}
		TextView imgInsertDate = (TextView) findViewById(R.id.imgv_insert_date);
		imgInsertDate.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showInsertDateForm();
				
			}
		});
		// Puts the cursor at the end, so that text inserted before the user moves it goes after
		// the prefilled content.
		edtReport.setSelection(edtReport.getText().toString().length());
		
		txtTaskVoice = (Button) findViewById(R.id.txt_task_voice);
		// One listener object handles both click and touch events and is given the button and the
		// editor.
		final VoiceButtonListener voiceListener = new VoiceButtonListener(this, txtTaskVoice, edtReport);
        txtTaskVoice.setOnClickListener(voiceListener);
        txtTaskVoice.setOnTouchListener(voiceListener);
        txtScanInput = (TextView) findViewById(R.id.txt_scan_input);
        txtScanInput.setOnClickListener(new OnClickListener() {
			
			public void onClick(View view) {
				Intent intent = new Intent(ReportActivity.this,CaptureActivity.class);
				// Asks for single-scan mode; the result arrives in onActivityResult under
				// SINGLE_SCAN_REQUEST.
				intent.putExtra(Constant.SCAN_TYPE, Constant.SINGLE_SCAN);
				startActivityForResult(intent, Constant.SINGLE_SCAN_REQUEST);
			}
		});
        
        TextView imgSms = (TextView) findViewById(R.id.img_sms);
        imgSms.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent imgSmsIntent = new Intent(ReportActivity.this, ReadSMSActivity.class);
				// The chosen message comes back in the "sms" extra, and it is inserted only when
				// the result is RESULT_OK.
				startActivityForResult(imgSmsIntent, Constant.SELECT_SMS_REQUEST);
			}
		});
        
        TextView txtPaste = (TextView) findViewById(R.id.txt_paste);
        txtPaste.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Inserts at the selection start, so selected text is kept and the pasted text
                // goes in front of it.
                int start =edtReport.getSelectionStart();
                String tmpContent = "" + cmb.getText();
    			StringBuilder str = new StringBuilder(edtReport.getText());
    			if(StrUtils.isEmpty(tmpContent)){
    				tmpContent = "";
    			}
    			str.insert(start, tmpContent);
    			edtReport.setText(str);
    			// The cursor ends up just after the inserted text: with start 4 and a 6-character
    			// paste it lands at 10.
    			edtReport.setSelection(tmpContent.length() + start);
			}
		});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
		PushAgent.getInstance(this).onAppStart();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuItemCompat.setShowAsAction(menu.add(0, SAVE, 0,"确定"), MenuItemCompat.SHOW_AS_ACTION_ALWAYS) ;
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
        boolean result = true;
        // The up arrow closes the screen without saving, while the back key saves first.
        if (id == android.R.id.home) {
            finish();
        } else {
            if(id == SAVE){
                // The save runs before the keyboard is hidden and the activity finishes.
                // toggleSoftInput flips the keyboard's state, so it is called only while the input
                // method is active.
                save();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm.isActive()) {  
                	imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);  
                }  
                
        		finish();
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
	}
	
	/**
	 * Returns true only when a progress row is written: for ADD that is every time, and for EDIT
	 * only when the text has changed. The task's last_datetime is stamped either way, so an
	 * unchanged edit still touches the task but shows no toast.
	 */
	private boolean saveReportTask(String tid, String content) {
		boolean saved = false;

		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();
		ContentValues values = new ContentValues();
		
		
		if("ADD".equals(action)) {
			values.put("reportcontent", content);
			values.put("reporttime", DateTimeUtils.getCurrentDateTime());
			values.put("reportuserid", Constant.SELF);
			values.put("type", "0");
			values.put("taskid", tid);
			dbHelper.insert("progress", values);
			saved = true;
			
		} else if("EDIT".equals(action)) {
			if(!oldContent.equals(content)) {
				// Doubling single quotes keeps the SQL literal intact, so "it's" is stored as
				// it''s and read back as it's.
				String sql = "UPDATE progress SET reportcontent='" + content.replace("'", "''") + "' WHERE id=" + progressId;
				dbHelper.execSQL(sql);
				saved = true;
			}
			
		}
		String sql = "UPDATE tasks set last_datetime='" + DateTimeUtils.getCurrentDateTime() + "' WHERE id=" + tid;
		dbHelper.execSQL(sql);
		dbHelper.closeclose();
		return saved;
	}
	
	private void save(){
		String content = edtReport.getText().toString();
		// With empty text nothing is stored and the task is not stamped, but the callers still
		// finish the activity.
		if(StrUtils.isEmpty(content)) {
			return;
		}
		boolean saved = saveReportTask(taskId, content);
		if(saved){
			Toast.makeText(this, "待办进展已保存！", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){  
    	boolean result ;
        if(keyCode==KeyEvent.KEYCODE_BACK){  
            // Saves and finishes, then returns true so the default back handling does not run a
            // second time.
            save();
            finish();
            result = true;
        }else{
        	result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
	
	/**
	 * The editor that every insertion path writes into; it is set in onCreate before any listener
	 * can fire.
	 */
	EditText edtReport;
	String taskId;
	Button txtTaskVoice;
	TextView txtScanInput;
	/**
	 * Builds a new calendar dialog on each call. strDate starts from DateTimeUtils.getDateStr(0),
	 * so confirming without tapping a day inserts that value; tapping a day replaces it through
	 * CalendarItemClickListener.
	 */
	private void showInsertDateForm() {
		LayoutInflater factory = LayoutInflater.from(this);   
        final View selectDateView = factory.inflate(R.layout.select_date_form, null);
        strDate = DateTimeUtils.getDateStr(0);
        calendar = (CalendarView) selectDateView.findViewById(R.id.alert_setting_calendar);
        calendar.setWidthFactor(0.85);
        canlendarTitle = (TextView) selectDateView.findViewById(R.id.calendarCenter);
        // Expects a hyphen-separated year and month, and the title is built from the first two
        // parts.
        String[] ya = calendar.getYearAndmonth().split("-");
        canlendarTitle.setText(ya[0] + "年" + ya[1] + "月");
        ImageButton cLeftButton = (ImageButton) selectDateView.findViewById(R.id.calendarLeft);
        cLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Paging only changes the month shown and its title; strDate keeps the last tapped
				// or default day.
				calendar.clickLeftMonth();
				String[] ya = calendar.getYearAndmonth().split("-");
				canlendarTitle.setText(ya[0] + "年" + ya[1] + "月");
			}
		});
        ImageButton cRightButton = (ImageButton) selectDateView.findViewById(R.id.calendarRight);
        cRightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				calendar.clickRightMonth();
				String[] ya = calendar.getYearAndmonth().split("-");
				canlendarTitle.setText(ya[0] + "年" + ya[1] + "月");
			}
		});
        calendar.setOnItemClickListener(new CalendarItemClickListener());
        
        
		new AlertDialog.Builder(this)
        .setTitle("选择日期")
        .setIcon(android.R.drawable.ic_dialog_info)
        .setView(selectDateView)
        .setPositiveButton("插入日期", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	int start =edtReport.getSelectionStart();
            	String strDateTmp = "";
    			try {
    				// dayForWeek is treated as 1-based, since 1 is subtracted before indexing
    				// WEEKS. If it throws, strDateTmp stays empty, so the insertion adds nothing
    				// and the cursor does not move.
    				strDateTmp = strDate + " 周" + RepeatSetting.WEEKS[(DateTimeUtils.dayForWeek(strDate) -1)];
    			} catch(Exception e) {
    				e.printStackTrace();
    			}
    			
    			StringBuilder str = new StringBuilder(edtReport.getText());  
    			str.insert(start, strDateTmp);
    			edtReport.setText(str);
    			edtReport.setSelection(strDateTmp.length() + start);
    			dialog.dismiss();
            }
        })
        .setNegativeButton("取消", null)
        .show()
       ;
        
	}
	/**
	 * These fields are reassigned each time the dialog opens and are read by its listeners and by
	 * CalendarItemClickListener.
	 */
	String strDate;
    CalendarView calendar;
    TextView canlendarTitle;
    
    /**
     * Stores the tapped day as strDate and sets the title from that day's year and month, so
     * getFormatDate is expected to give hyphen-separated parts.
     */
    class CalendarItemClickListener implements OnItemClickListener{
    	@Override
		public void OnItemClick(Date date) {
    		strDate = DateTimeUtils.getFormatDate(date);
    		String[] ya = strDate.split("-");
            canlendarTitle.setText(ya[0] + "年" + ya[1] + "月");
		}
    }

	@Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {  
         super.onActivityResult(requestCode, resultCode, data);  
         // The SMS branch requires RESULT_OK. The scan branch does not check resultCode and only
         // returns early when no data intent comes back.
         if(resultCode == RESULT_OK && requestCode==Constant.SELECT_SMS_REQUEST){  
                    if(data != null) {
                    	// Concatenation with "" turns the extra, whatever its type, into a String.
                    	String tmpContent = "" + data.getExtras().get("sms");
                    	int start =edtReport.getSelectionStart();
            			StringBuilder str = new StringBuilder(edtReport.getText());  
            			str.insert(start, tmpContent);
            			edtReport.setText(str);
            			edtReport.setSelection(tmpContent.length() + start);
                    }
         } else if(requestCode==Constant.SINGLE_SCAN_REQUEST) {  
             if(data == null) {
            	 return;
             }
             String tmpContent = data.getStringExtra("content");
          	int start =edtReport.getSelectionStart();
			StringBuilder str = new StringBuilder(edtReport.getText());  
			str.insert(start, tmpContent);
			edtReport.setText(str);
			edtReport.setSelection(tmpContent.length() + start);
         }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Page tracking is keyed by the local class name and paired with the end call in onPause.
		MobclickAgent.onPageStart(this.getLocalClassName());
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getLocalClassName());
		MobclickAgent.onPause(this);
	}
}
