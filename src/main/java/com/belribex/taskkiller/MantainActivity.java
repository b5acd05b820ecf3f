/*
 * Lets the user write one task's text and store it, either as a new row in the tasks table (when
 * the OPERATE_TYPE extra is "ADD") or as an update of the row whose id comes in the "id" extra
 * (when it is "EDIT"). The text box can be filled by typing, pasting from the clipboard, voice
 * input, a scanned code or an SMS picked in another activity; the last two come back through
 * onActivityResult and are inserted at the cursor. Both the action-bar confirm item and the back
 * key call saveData and then finish. After saving, the temp directory is cleared and the
 * home-screen widget is refreshed, each on its own thread.
 */
package com.belribex.taskkiller;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.Zxing.qrc.CaptureActivity;
import com.belribex.utils.Config;
import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.FileUtils;
import com.belribex.utils.StrUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;

/**
 * Add or update task capture
 */
public class MantainActivity extends ActionBarActivity {
    EditText edt_task_content;
    String[] categories;
    /**
     * The old* values are filled only by loadInfo in EDIT mode; saveData compares oldContent with
     * the current text to skip unchanged edits.
     */
    String oldCategory;
    String oldContent;
    String oldPicFileName;
    /**
     * File name under the temp directory that the context-menu delete removes.
     */
    String fileName;
    /**
     * Position in categories of the matching category name; stays 0 when no name matches.
     */
    int categoryIndex = 0;
    Category category;
    ImageView imgPic;
    /**
     * "ADD" or "EDIT"; with any other value saveData writes nothing to the database.
     */
    String operateType;
    /**
     * The DATE extra, used in the add title and, in ADD mode, to choose the day offset of the new
     * task.
     */
    String dateType;
    /**
     * Set only in EDIT mode; it is the key used by loadInfo and by the update in saveData.
     */
    String taskId;
    TextView txtScanInput;
    Button txtTaskVoice;
    TextView txtRecording;
    final static int MENU_DELETE = 1;
    static int SAVE = 0;

    /**
     * Shows a toast with a 1-based number, so position 0 shows "图片 1".
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Toast.makeText(MantainActivity.this, "图片 " + (position + 1), Toast.LENGTH_SHORT).show();
        }
    };

    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mantain);
        edt_task_content = (EditText) findViewById(R.id.edt_taskContent);
        operateType = getIntent().getStringExtra("OPERATE_TYPE");
        dateType = getIntent().getExtras().getString("DATE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (StrUtils.isNotEmpty(dateType)) {
                getSupportActionBar().setTitle("添加" + dateType + "待办");
            }
        }
        txtScanInput = (TextView) findViewById(R.id.txt_scan_input);
        txtScanInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MantainActivity.this,
                        CaptureActivity.class);
                // The scan result comes back to onActivityResult under SINGLE_SCAN_REQUEST as the
                // "content" extra.
                intent.putExtra(Constant.SCAN_TYPE, Constant.SINGLE_SCAN);
                startActivityForResult(intent, Constant.SINGLE_SCAN_REQUEST);
            }
        });
        TextView imgSms = (TextView) findViewById(R.id.img_sms);
        imgSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent imgSmsIntent = new Intent(MantainActivity.this,
                        ReadSMSActivity.class);
                // The chosen message comes back under SELECT_SMS_REQUEST as the "sms" extra.
                startActivityForResult(imgSmsIntent, Constant.SELECT_SMS_REQUEST);
            }
        });
        TextView txtPaste = (TextView) findViewById(R.id.txt_paste);
        txtPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Pasted text goes in at the cursor and is not appended. For example, with "abc"
                // and the cursor at 1, pasting "XY" gives "aXYbc" and moves the cursor to 3.
                int start = edt_task_content.getSelectionStart();
                String toAppend = cmb.getText() + "";
                StringBuilder text = new StringBuilder(edt_task_content.getText());
                toAppend = StrUtils.isEmpty(toAppend) ? "" : toAppend;
                text.insert(start, toAppend);
                edt_task_content.setText(text);
                edt_task_content.setSelection(start + toAppend.length());
            }
        });
        txtTaskVoice = (Button) findViewById(R.id.txt_task_voice);
        // One listener receives both click and touch events of the voice button and writes into
        // the task text box.
        VoiceButtonListener voiceListener = new VoiceButtonListener(this, txtTaskVoice, edt_task_content);
        txtTaskVoice.setOnClickListener(voiceListener);
        txtTaskVoice.setOnTouchListener(voiceListener);
        Category category = new Category(this);
        // Categories must be loaded before loadInfo runs or the ADD-mode lookup below, because
        // both match names against this array.
        categories = category.getCategories();
        if ("EDIT".equals(operateType)) {
            setTitle("修改待办");
            taskId = (String) getIntent().getExtras().get("id");
            loadInfo(taskId);
        } else {
            setTitle("添加待办");
            String latestName = getLatestCategoryName();
            // There is no break, so the last matching name wins; with no match categoryIndex stays
            // 0.
            for (int i = 0; i < categories.length; i++) {
                if (latestName.equals(categories[i])) {
                    categoryIndex = i;
                }
            }
        }
        // Runs after loadInfo so that, in EDIT mode, the cursor lands after the loaded text.
        edt_task_content.setSelection(edt_task_content.getText().toString().length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        PushAgent.getInstance(this).onAppStart();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the single confirm item, whose id SAVE (0) is what onOptionsItemSelected checks.
        MenuItemCompat.setShowAsAction(menu.add(0, SAVE, 0, "确定"), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Up/home closes the screen without saving; only the confirm item and the back key save.
        if (item.getItemId() == android.R.id.home) {
            // 默认情况下，返回键就为finish,无需处理，直接返回true
            finish();
            result = true;
        } else if (item.getItemId() == SAVE) {
            saveData(edt_task_content.getText().toString());
            this.finish();
        }
        // In the SAVE branch result stays false, so the superclass also sees the item.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DELETE) {
            // Builds the path from the temp directory and fileName.
            String sPath = FileUtils.getTempDir() + File.separator + fileName;
            FileUtils.deleteFile(sPath);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Save task data
     */
    private void saveData(String taskContent) {
        // Blank or all-whitespace text writes nothing but still reaches the cleanup and widget
        // refresh at the end.
        if (taskContent != null && taskContent.trim().length() > 0) {
            Category category = new Category(this);
            // A new task gets the id of the last-used category name from Config, not one picked on
            // this screen.
            String cId = category.getCategoryIdByName(getLatestCategoryName());
            if ("ADD".equals(operateType)) {
                DBHelper dbHelper = new DBHelper(this);
                dbHelper.open();
                ContentValues values = new ContentValues();
                values.put("content", taskContent);
                values.put("tasktype", "0");
                values.put("category_id", cId);
                String nWarningTime;
                // dateType must be non-null here. TODAY, TOMMORROW and AFTERTOMMORROW map to day
                // offsets 0, 1 and 2, and any other value maps to Constant.FUTURE. The create time
                // and the next warning time both get the same string, e.g. TOMMORROW gives
                // getDateTimeStr(1) for both.
                if (dateType.equals(TasksAdapter.TODAY)) {
                    values.put("createtime", DateTimeUtils.getDateTimeStr(0));
                    nWarningTime = DateTimeUtils.getDateTimeStr(0);
                    values.put("nextwarningtime", nWarningTime);
                    values.put("warningtype", "0");
                } else if (dateType.equals(TasksAdapter.TOMMORROW)) {
                    values.put("createtime", DateTimeUtils.getDateTimeStr(1));
                    nWarningTime = DateTimeUtils.getDateTimeStr(1);
                    values.put("nextwarningtime", nWarningTime);
                    values.put("warningtype", "0");
                } else if (dateType.equals(TasksAdapter.AFTERTOMMORROW)) {
                    values.put("createtime", DateTimeUtils.getDateTimeStr(2));
                    nWarningTime = DateTimeUtils.getDateTimeStr(2);
                    values.put("nextwarningtime", nWarningTime);
                    values.put("warningtype", "0");
                } else {
                    values.put("createtime", DateTimeUtils.getDateTimeStr(Constant.FUTURE));
                    nWarningTime = DateTimeUtils.getDateTimeStr(Constant.FUTURE);
                    values.put("nextwarningtime", nWarningTime);
                    values.put("warningtype", "0");
                }
                values.put("status", "0");
                values.put("priority", "0");
                // The finish time is the last time of the day on which the task is first due.
                values.put("finish_time", DateTimeUtils.getLastTimeOfDay(nWarningTime));
                values.put("content_type", Constant.TEXT_TYPE);
                dbHelper.insert("tasks", values);
                dbHelper.closeclose();
                Toast.makeText(this, "待办已经保存！", Toast.LENGTH_LONG).show();
            } else if ("EDIT".equals(operateType)) {
                String newContent = edt_task_content.getText() + "";
                // 检测是否更改数据，如果未更改，不需要更新数据库
                if (oldContent.equals(newContent))
                    return;
                DBHelper dbHelper = new DBHelper(this);
                dbHelper.open();
                ContentValues initialValues = new ContentValues();
                initialValues.put("content", edt_task_content.getText().toString());
                initialValues.put("content_type", "0");
                // Only content and content_type change; category and times of the edited task are
                // kept.
                dbHelper.update("tasks", initialValues, "id = ?", new String[]{taskId});
                dbHelper.closeclose();
                // Send update ui broadcast
                Intent intent = new Intent("com.belribex.taskkiller.UPDATE_TASK");
                sendBroadcast(intent);
                Toast.makeText(this, "待办已经保存！", Toast.LENGTH_LONG).show();
            }
        }
        // Runs after both branches and after blank input, but not after the unchanged-edit return.
        clearTempDirectoryInThread();
        notifyWidgetInThread();
    }

    private void clearTempDirectoryInThread() {
        // 当正常结束时，页面会在后台线程执行清理缓存数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.clearTempDirectory();
            }
        }).start();
    }

    private void notifyWidgetInThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread holds the activity as Context, and the activity may already have
                // finished by the time it runs.
                TaskListWidgetProvider.notifyWidget(MantainActivity.this);
            }
        }).start();
    }

    private String getLatestCategoryName() {
        Config config = new Config(this);
        // "个人" is the default when Config has no value stored.
        String latestName = config.getValue(Constant.LATEST_CATEGORY_NAME, "个人");
        return latestName;
    }

    private void loadInfo(String taskId) {
        DBHelper dbHelper = new DBHelper(this);
        dbHelper.open();
        // The inner join on category_id means a task whose category row is missing returns no row
        // at all.
        String sql = "SELECT t.content,c.category,t.content_type,t.attachment_name FROM tasks t,category c WHERE t.id=?"
                + " and t.category_id=c.id";
        Cursor cursor = dbHelper.rawQuery(sql, new String[]{taskId});
        // Only the first row is read; with no row the old* fields stay null and the text box stays
        // empty.
        if (cursor.moveToNext()) {
            String content = cursor.getString(cursor
                    .getColumnIndexOrThrow("content"));
            String categoryName = cursor.getString(cursor
                    .getColumnIndexOrThrow("category"));
            String attachmentName = cursor.getString(cursor
                    .getColumnIndexOrThrow("attachment_name"));
            oldCategory = categoryName + "";
            oldContent = content + "";
            oldPicFileName = attachmentName + "";
            // An empty attachment name is stored as "".
            oldPicFileName = StrUtils.isEmpty(oldPicFileName) ? "" : oldPicFileName;
            edt_task_content.setText(content);
            for (int i = 0; i < categories.length; i++) {
                if (categoryName.equals(categories[i])) {
                    categoryIndex = i;
                    break;
                }
            }
        }
        cursor.close();
        dbHelper.closeclose();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The superclass still handles every key first, but a back press always saves and finishes
        // and reports the event as handled; other keys return the superclass result.
        boolean eventBackProcessed = super.onKeyDown(keyCode, event);
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            saveData(edt_task_content.getText().toString());
            this.finish();
            eventBackProcessed = true;
        }
        return eventBackProcessed;
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SMS path needs RESULT_OK, while the scan path below checks only the request code and
        // non-null data.
        if (resultCode == RESULT_OK && requestCode == Constant.SELECT_SMS_REQUEST) {
            if (data != null) {
                String sms = data.getExtras().get("sms") + "";
                int start = edt_task_content.getSelectionStart();
                String toAppend = sms;
                StringBuilder text = new StringBuilder(edt_task_content.getText());
                text.insert(start, toAppend);
                edt_task_content.setText(text);
                // 设置光标移到插入的文字后面
                edt_task_content.setSelection(start + toAppend.length());
            }
        } else if (requestCode == Constant.SINGLE_SCAN_REQUEST) {
            if (data != null) {
                String tmpContent = data.getStringExtra("content");
                int start = edt_task_content.getSelectionStart();
                // Literal backslash-n pairs in the scanned text become real line breaks; e.g.
                // "a\nb" written with a backslash becomes two lines.
                String toAppend = tmpContent.replace("\\n", "\n");
                StringBuilder text = new StringBuilder(edt_task_content.getText());
                text.insert(start, toAppend);
                edt_task_content.setText(text);
                // 设置光标移到插入的文字后面
                edt_task_content.setSelection(start + toAppend.length());
            }
        }
    }

    /**
     * Clears a task's attachment by resetting content_type to "0" and attachment_name to "".
     */
    public void updateAttachmentData(String taskId) {
        DBHelper dbHelper = new DBHelper(this);
        dbHelper.open();
        ContentValues values = new ContentValues();
        values.put("content_type", "0");
        values.put("attachment_name", "");
        dbHelper.update("tasks", values, "id = ?", new String[]{taskId});
        dbHelper.closeclose();
    }

    /**
     * 页面Statics所需的代码
     */
    @Override
    public void onResume() {
        super.onResume();
        // Page start here and page end in onPause bracket the time this screen is visible for the
        // analytics agent.
        MobclickAgent.onPageStart(this.getLocalClassName()); // 统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }
}
