/*
 * Previews scanned text as a list of its non-blank lines and, on confirmation, imports each
 * non-blank line. Depending on the scan-source extra, a line becomes either a new task row or a
 * sub-task of the task id passed in the intent. onCreate stores the extras and the split lines in
 * fields that the import button's listener reads later. Cancel, the action-bar home arrow and the
 * back key all just finish the activity.
 */
package com.belribex.taskkiller;

import android.content.ContentValues;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.belribex.utils.DBHelper;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.StrUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描结果列表页面
 *
 */
public class ScanListActivity extends ActionBarActivity {

    /**
     * Holds every split line, blanks included; only the displayed copy is filtered, so both import
     * methods must skip blank entries themselves.
     */
    String[] todoArray;
    String scanFrom="";
    String taskId="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_list);

        //获取扫描的内容，并将其转换为数组
        String content=getIntent().getStringExtra("content") + "";

        scanFrom=getIntent().getStringExtra(Constant.SCAN_FROM);
        taskId=getIntent().getStringExtra("TASKID");

        todoArray= StrUtils.stringToArray(content, "\\\\n");

        //去除空行
        List<String> tmpList=new ArrayList<String>();
        for (int i = 0; i < todoArray.length; i++) {
            if(todoArray[i].trim().length()>0){
                tmpList.add(todoArray[i]);
            }
        }

        //将tmpList的内容复制到新数组
        String[] strArray=new String[tmpList.size()];
        for(int i=0;i<tmpList.size();i++){
            strArray[i]=tmpList.get(i);
        }

        //内容列表
        ListView scanList=(ListView)findViewById(R.id.lst_scanlist);

        //设置适配器
        ArrayAdapter<String> arrayAdapter=new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, strArray);
        scanList.setAdapter(arrayAdapter);

        //取消按钮
        Button btnCancel=(Button)findViewById(R.id.btn_import_cancel);
        Button btnOk=(Button)findViewById(R.id.btn_import_ok);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        //导入按钮
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int count=0;
                // Any scan source other than the sub-task constant, including a missing one,
                // imports top-level tasks.
                if(Constant.SCAN_FROM_SUB_TASK.equals(scanFrom)){//扫描子任务
                    count=importSubTask(todoArray);
                    Toast.makeText(ScanListActivity.this, "成功导入"+count+"条子任务！", Toast.LENGTH_LONG).show();
                }else{//扫描主任务
                    count=importTask(todoArray);
                    Toast.makeText(ScanListActivity.this, "成功导入"+count+"条待办！", Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });

        // The up arrow on AppCompat's action bar is enabled on Honeycomb and later only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the action bar shows only the home arrow handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens one DBHelper for the whole loop and closes it after, inserting one "tasks" row per
     * non-blank line and returning how many rows were inserted. A null array returns 0 without
     * touching the database.
     */
    private int importTask(String[] todoList){
        int result=0;
        if(todoList!=null){
            DBHelper dbHelper=new DBHelper(this);
            dbHelper.open();
            //遍历数组
            for(int index=0; index < todoList.length; index ++)
            {
                String taskContent = todoList[index];
                if(taskContent!=null && taskContent.trim().length()>0){
                    // The category id is looked up by the name "工作" once per line, so every
                    // imported task goes into that category.
                    Category mCategory = new Category(ScanListActivity.this);
                    String cId = mCategory.getCategoryIdByName("工作");

                    ContentValues values = new ContentValues();
                    values.put("content", taskContent);
                    values.put("tasktype", "0");
                    values.put("category_id", cId);
                    // Creation time and next warning time both use getDateTimeStr(0), so the new
                    // task is due at import time.
                    values.put("createtime", DateTimeUtils.getDateTimeStr(0));
                    values.put("nextwarningtime", DateTimeUtils.getDateTimeStr(0));
                    values.put("warningtype", "0");
                    values.put("status", "0");
                    values.put("priority", "0");
                    values.put("content_type", "0");
                    dbHelper.insert("tasks", values);
                    result++;
                }
            }
            dbHelper.closeclose();
        }
        return result;
    }

    /**
     * Adds each non-blank line under taskId through SubTaskHelper and returns the number added, or
     * 0 for a null array.
     */
    private int importSubTask(String[] todoList){
        if(todoList!=null){
            int result=0;
            SubTaskHelper taskHelper=new SubTaskHelper(ScanListActivity.this, taskId);
            //遍历数组，跳过空行
            for(int index=0; index < todoList.length; index ++){
                String subContent = todoList[index];
                if(subContent!=null && subContent.trim().length()>0){
                    taskHelper.add(taskId, subContent);
                    result++;
                }
            }
            return result;
        }
        return 0;
    }


    /**
     * 友盟统计开始
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getLocalClassName());
        MobclickAgent.onResume(this);
    }

    /**
     * 友盟统计结束
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getLocalClassName());
        MobclickAgent.onPause(this);
    }

}
