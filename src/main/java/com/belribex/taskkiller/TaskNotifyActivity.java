/*
 * Full-screen reminder for one task, whose id comes from the "id" extra. onCreate shows a
 * greeting, a random quote, the task content read from the tasks table and the current time.
 * notifyUser then plays a ringtone and vibrates according to preferences. For a task that
 * RepeatSetting reports as non-repeating, the reminder is cleared in the database at once. Tapping
 * any of the text views, or pressing Back or most other keys, stops the sound and finishes the
 * activity. While run, the TimerTask keeps sending message 11111 to the handler, which calls
 * notifyUser again, until the static isOpened flag is cleared in onPause.
 */
package com.belribex.taskkiller;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class TaskNotifyActivity extends Activity implements View.OnClickListener {
	MediaPlayer mMediaPlayer;
	String id; // 待办任务ID
	String path;
	Timer timer = new Timer();
	/**
	 * Static, so the flag is shared by every instance of this activity.
	 */
	static boolean isOpened = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_task_notify);

		// 播放声音对象
		mMediaPlayer = new MediaPlayer();
		// Releasing on completion or error frees the player once the sound ends or fails.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mMediaPlayer.release();
					}
				});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer player, int arg1, int arg2) {
				mMediaPlayer.release();
				return false;
			}
		});
		
		// 日期
		TextView txtGreet = (TextView)this.findViewById(R.id.text_greet);
		txtGreet.setOnClickListener(this);
		txtGreet.setText(DateTimeUtils.getGreet());
		TextView txtFamousWords = (TextView)this.findViewById(R.id.txt_famouswords);
		txtFamousWords.setOnClickListener(this);
		txtFamousWords.setText(this.getFamousWords());
		
		// 待办任务
		id = this.getIntent().getExtras().getString("id");
		if(StrUtils.isEmpty(id)) {
			this.finish();
		}
		TextView txtTaskContent = (TextView)this.findViewById(R.id.txt_taskcontent);
		txtTaskContent.setOnClickListener(this);
		TextView txtNotifyTitle = (TextView)this.findViewById(R.id.txt_notify_title);
		txtNotifyTitle.setOnClickListener(this);
		RelativeLayout notifyTitle = (RelativeLayout)this.findViewById(R.id.notify_title);
		notifyTitle.setOnClickListener(this);
		TextView txtAlertTime = (TextView)this.findViewById(R.id.txt_alerttime);
		try {
			String content = getTaskContent(id);
			// getTaskContent returns "" when no row has this id.
			if(StrUtils.isEmpty(content)) {
				this.finish();
			}
			txtTaskContent.setText(content);
			txtAlertTime.setText(DateTimeUtils.getOnlyTime(DateTimeUtils.getCurrentDateTime()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		isOpened = true;
		notifyUser();
	}
	
	// 提醒用户
	private void notifyUser() {
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Sound is tried only when the ring-stream volume is above zero, so a silenced phone gets
		// at most vibration.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int volume = audioManager
				.getStreamVolume(AudioManager.STREAM_RING);
		// 手机有音量
		if (volume > 0) {
			// 默认设置为有铃声
			boolean isRing = settings.getBoolean("notifications_alarm_ringtone_status", true);
			// 如果有铃声
			if (isRing) {
				// 获取手机默认闹钟铃声
				Uri defaultURI = RingtoneManager.getActualDefaultRingtoneUri(this,
						RingtoneManager.TYPE_ALARM);
				// 优先选择自己选择的路径
				path = settings.getString("notifications_new_message_ringtone",
						"");
				// 如果自己没有选择
				if ("".equals(path) && defaultURI != null) {
					// The ringtone chosen in preferences wins; the system alarm tone is used only
					// when that preference is empty.
					path = defaultURI.toString();
				}
				// 如果有路径
				if (!"".equals(path)) {
					// setDataSource, prepare and start must run in this order; any failure is
					// printed and the reminder continues without sound.
					try {
						// 设置播放对象
						mMediaPlayer.setDataSource(this, Uri.parse(path));
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		
		// 是否需要震动
		boolean vibrate = settings.getBoolean("notifications_new_message_vibrate", true);
		if(vibrate) {
			Vibrator vib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			// Waits 0 ms, then vibrates 200, pauses 100, vibrates 200, pauses 200 and vibrates
			// 1000; the -1 index plays it once without repeating.
			long[] pattern = { 0, 200, 100, 200, 200, 1000 };
			vib.vibrate(pattern, -1);
		}
		
		// RepeatSetting is looked up by the same task id.
		RepeatSetting setting = new RepeatSetting(this, id);
		// 非重复任务
		if(!StrUtils.isEmpty(id) && !setting.isRepeatTask()) {
			this.closeNotify(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	// 获取名言警句
	private String getFamousWords() {
		String[] strArray = this.getResources().getStringArray(R.array.famous_words);
		// Math.random() is below 1, so the index stays within 0..length-1; with 10 entries and
		// 0.97 it is 9.
		int inx = (int) (Math.random() * strArray.length);
		return strArray[inx].trim();
	}
	
	public String getTaskContent(String id) throws Exception {
		String content = "";
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();
		Cursor returnCursor = dbHelper.findList("tasks", new String[] {
				"id", 
				"content"
			}, 
			"id = ?", new String[] { id }, null, null,
				"id desc");
		// Only the first row's content is read; an empty cursor leaves content as "".
		if (returnCursor.moveToFirst()) {
			content = returnCursor.getString(returnCursor.getColumnIndexOrThrow("content"));
		}
		returnCursor.close();
		dbHelper.closeclose();
		
		return content;
	}
	
	@Override
	public void onClick(View v) {
		this.stopPlay();
		this.finish();
	}
	
	public void closeNotify(String taskId) {
		// 获取数据库操作的方法
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.open();

		ContentValues initialValues = new ContentValues();
		// warningtype and alert_time are set in two separate updates on the same row, and the
		// helper is closed after both.
		initialValues.put("warningtype", "1");
		dbHelper.update("tasks",
				initialValues, "id = ?", new String[] { taskId });
		
		ContentValues alertValues = new ContentValues();
		alertValues.put("alert_time", "");
		dbHelper.update("tasks",
				alertValues, "id = ?", new String[] { taskId });
		dbHelper.closeclose();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Menu is swallowed; Back and any other key stop the sound and close the screen.
		switch(keyCode) {
			case KeyEvent.KEYCODE_MENU:
				result = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				this.stopPlay();
				this.finish();
				result = true;
				break;
			default:
				this.stopPlay();
				this.finish();
				result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
	// 停止播放
	private void stopPlay() {
		try {
			// Exceptions are caught so that closing the screen still goes ahead when the player
			// cannot be stopped or released.
			if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.reset();
				mMediaPlayer.stop();
			}
			if(mMediaPlayer != null) {
				mMediaPlayer.reset();
				mMediaPlayer.release();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	TimerTask task = new TimerTask() {
		public void run() {
			while(isOpened){
				Message message = new Message();      
                message.what = 11111;    
                handler.sendMessage(message);  
                
                try {
					Thread.sleep(Constant.NOTIFY_PERIOD);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
       }  
    };  
    
    /**
     * The Handler is created with the activity, so notifyUser runs on the main thread even when
     * the message comes from the timer thread.
     */
    Handler handler = new Handler(){
		@Override
	    public void handleMessage(Message msg){     
	          switch (msg.what)
	          {     
	              case 11111:
	            	  notifyUser();
	              break;      
	          }      
	          super.handleMessage(msg);  
	       }  
	};
	
	@Override
    public void onResume() {
    	super.onResume();
    	MobclickAgent.onPageStart(this.getLocalClassName());
    	MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd(this.getLocalClassName());
    	MobclickAgent.onPause(this);
    	// Clearing the flag ends the TimerTask loop at its next check.
    	isOpened = false;
    }
}
