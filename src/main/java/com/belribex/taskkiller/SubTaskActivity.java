/*
 * Lists the sub-tasks of the task whose id arrives in the "id" extra and lets the user add new
 * ones through a multi-line dialog. loadData rebuilds the list by creating a fresh SubTaskAdapter
 * for taskId and lstSubTask. It runs in onCreate and again after each successful add, so a new
 * sub-task appears at once. The add item and the home arrow are handled in onOptionsItemSelected.
 */
package com.belribex.taskkiller;

import android.support.v7.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belribex.utils.DialogHelper;
import com.belribex.utils.StrUtils;

public class SubTaskActivity extends ActionBarActivity {

    SubTaskAdapter adapter;
    ListView lstSubTask;
    String taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_task);

        // Must be set before loadData, since the adapter and later every SubTaskHelper use this
        // id.
        taskId=getIntent().getStringExtra("id");

        lstSubTask=(ListView)findViewById(R.id.lst_subtask);

        //加载子任务
        loadData();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sub_task, menu);
        for(int i=0;i<menu.size();i++){
            // Forces every inflated item into the action bar instead of the overflow menu.
            MenuItemCompat.setShowAsAction(menu.getItem(i), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // After opening the dialog, control still falls through to the superclass, whose result is
        // returned.
        if(id==R.id.menu_add_subtask){
            addSubTask();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 添加子任务
     */
    private void addSubTask(){
        // Declared final so the dialog's click listener can read its text.
        final EditText edtContent=new EditText(SubTaskActivity.this);
        edtContent.setSingleLine(false);
        edtContent.setLines(5);
        edtContent.setGravity(Gravity.TOP|Gravity.LEFT);

        AlertDialog.Builder alertDialog=new AlertDialog.Builder(SubTaskActivity.this)
                .setTitle("添加子任务")
                .setView(edtContent)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Concatenating with "" converts the Editable to a String.
                                String strContent=""+edtContent.getText();
                                // Blank input adds nothing and shows a hint toast instead of
                                // reloading the list.
                                if(StrUtils.isNotEmpty(strContent)){
                                    SubTaskHelper subTask=new SubTaskHelper(SubTaskActivity.this, taskId);
                                    subTask.add(taskId, strContent);
                                    //刷新
                                    loadData();
                                    DialogHelper.close(dialog, true);
                                }else{
                                    Toast.makeText(SubTaskActivity.this, "没有输入子待办哦~", Toast.LENGTH_LONG).show();
                                    DialogHelper.close(dialog, false);
                                }
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                DialogHelper.close(dialog, true);
                            }
                        });
        alertDialog.show();
    }

    /**
     * 加载数据
     */
    private void loadData(){
        // A new adapter replaces the old one on every call rather than updating it in place.
        adapter=new SubTaskAdapter(this, taskId, lstSubTask);
        lstSubTask.setAdapter(adapter);
    }
}
