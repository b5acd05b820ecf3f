/*
 * Shows the files kept in one task's directory and adds to it by camera photo, microphone
 * recording, or copying a file picked through the system chooser. Every path is the task directory
 * from FileUtils joined with a file name. After each addition a new AttachmentListAdapter is set
 * on the list; it reads the directory in its constructor, so replacing it is how the list
 * refreshes. The photo path survives recreation because the camera result arrives later. The
 * recorder fields are shared by startRecording, stopRecording, the timing dialog and onDestroy,
 * and stopping is valid only after a successful start.
 */
package com.belribex.taskkiller;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.FileUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class AttachmentListActivity extends ActionBarActivity {
    /**
     * Task id from the launching intent's "taskId" extra; it selects the directory that the list,
     * the camera, the recorder and the chooser copy all use.
     */
    String taskId;
    AttachmentListAdapter adapter;
    ListView attachListView;
    /**
     * Set by takePhoto just before the camera starts and read back in onActivityResult; saved in
     * onSaveInstanceState so the result still finds its file after recreation.
     */
    private String mPhotoPath;
    private File mPhotoFile;
    /**
     * Non-null only between a successful startRecording and the following stopRecording, which
     * releases it and sets it back to null.
     */
    MediaRecorder mRecorder;
    /**
     * True while the recorder runs; the dialog button and onDestroy check it so stopRecording is
     * not reached with a null recorder.
     */
    boolean isRecording = false;
    boolean hasRecorded = false;
    String photoFileName;
    @Override
    protected  void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment_list);
        taskId = getIntent().getStringExtra("taskId");
        // 相机在前台时本界面可能被重建,拍照结果要靠保存的路径找回
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString("mPhotoPath");
        }
        this.attachListView = (ListView)findViewById(R.id.lst_attachment);
        attachListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adpterView,View v,int position,long id)
            {
                // The adapter's getItem returns null, so the file name is read back from the row's
                // text view and joined onto the task directory.
                TextView txtFileName = (TextView) v.findViewById(R.id.txt_filename);
                String filePath = FileUtils.getTaskDirFromDataDir(taskId) + File.separator + txtFileName.getText();
                Intent intent = FileUtils.openFile(filePath);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(AttachmentListActivity.this, "没有能打开这个附件的应用", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The adapter loads the directory listing in its constructor, so the count checked by
        // showFileListInfo on the next line is already filled in.
        adapter = new AttachmentListAdapter(this,taskId);
        attachListView.setAdapter(adapter);
        showFileListInfo();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.attachment_list_actionbar, menu);
        // Forces every inflated item into the action bar instead of the overflow menu.
        for(int i=0;i<menu.size();i++)
        {
            MenuItemCompat.setShowAsAction(menu.getItem(i),MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the handled ids (home, photo, recording, add file); any other id falls
        // through to the superclass result.
        boolean returnAction = true;
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            finish();
        }
        else if (id == R.id.menu_takephoto) {
            takePhoto();
        }
        else if (id == R.id.menu_recording) {
            showRecordTimingForm();
        }
        else if (id == R.id.menu_addfiles) {
            showFileChooser();
        }else
        {
            returnAction =super.onOptionsItemSelected(item);
        }
        return returnAction;
    }

    /**
     * The camera writes to a file created beforehand in the task directory; CAMERA_RESULT ties
     * the result back to mPhotoPath.
     */
    private void takePhoto()
    {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The name is the current date-time string with spaces, hyphens and colons stripped,
            // prefixed "task_" with ".jpg"; two calls that see the same string give the same name.
            photoFileName = getShortPhotoFileName();
            mPhotoPath = FileUtils.getTaskDirFromDataDir(taskId) + File.separator + photoFileName;
            mPhotoFile = new File(mPhotoPath);
            // An empty file is made before the camera runs; if nothing is written its length stays
            // 0, which onActivityResult uses to tell a capture from a cancel.
            if (!mPhotoFile.exists()) {
                mPhotoFile.createNewFile();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
            startActivityForResult(intent, Constant.CAMERA_RESULT);
        }
        catch(Exception ex)
        {

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, so a photo taken while this activity was destroyed is still
        // checked against the right file.
        outState.putString("mPhotoPath", mPhotoPath);
    }

    private String getShortPhotoFileName() {
        String datetime = DateTimeUtils.getCurrentDateTime().replace(" ", "").replace("-", "").replace(":", "");
        String mFileName = "task_" + datetime + ".jpg";
        return mFileName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not consulted: a file with length above 0 counts as a taken photo and the
        // list is rebuilt, while a zero-length placeholder is deleted.
        if (requestCode == Constant.CAMERA_RESULT) {
            BitmapFactory.decodeFile(mPhotoPath, null);
            File photoFile = new File(mPhotoPath);
            if(photoFile.length()>0) {
                adapter = new AttachmentListAdapter(this, taskId);
                attachListView.setAdapter(adapter);
            }
            else
            {
                photoFile.delete();
            }
        }
        // FILE_SELECT_REQUEST is the file chooser; the picked file is copied into the task directory
        // under its own name, replacing any file with that name.
        if (requestCode == Constant.FILE_SELECT_REQUEST) {
            // data is null when the chooser returns no intent, for example on cancel, and nothing
            // is copied.
            if(data!=null) {
                Uri uri = data.getData();
                String path = FileUtils.getPath(this, uri);
                File srcFile = new File(path);
                // The copy keeps the source's own name, so a picked file named like an existing
                // attachment lands on that same path.
                String destPath = FileUtils.getTaskDirFromDataDir(taskId) + File.separator + srcFile.getName();
                File destFile = new File(destPath);
                FileUtils.Copy(srcFile, destFile);
                adapter = new AttachmentListAdapter(this, taskId);
                attachListView.setAdapter(adapter);
            }
        }
    }
    //显示录音计时窗口
    private void showRecordTimingForm()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View recorderTimingView = inflater.inflate(R.layout.timing_form, null);
        //实例化chronometer
        Chronometer chm = (Chronometer)recorderTimingView.findViewById(R.id.chm_timer);
        // The chronometer starts counting before the recorder is prepared, so its display may run
        // slightly ahead of the audio.
        chm.start();

        startRecording();
        // startRecording clears isRecording on failure, so no dialog appears and the failure toast
        // is the only feedback.
        if (!isRecording) {
            return;
        }

        // Not cancelable, so the stop button, or onDestroy, is the way a recording ends.
        new AlertDialog.Builder(this).setTitle("正在录音").setView(recorderTimingView)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setNegativeButton("停止录音",new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog,int which)
                {
                    if (isRecording) {
                        //释放mrecorder
                        stopRecording();
                    }
                    dialog.dismiss();
                }
            }).setCancelable(false).show();
    }

    private void startRecording()
    {
        // Set before prepare/start; cleared again below if starting throws.
        isRecording = true;
        //创建mediarecorder
        mRecorder = new MediaRecorder();
        // MediaRecorder requires this order: source, then output format, then encoder, then output
        // file, then prepare, then start.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);


        try {
            //设置输出的录音文件
            String fileName = getShortRecordFileName();
            // Recordings use the ".3gp" extension; AttachmentListAdapter picks the recording icon
            // for names containing ".3gp".
            String fullFileName = FileUtils.getTaskDirFromDataDir(taskId)+File.separator+fileName;
            mRecorder.setOutputFile(fullFileName);
            mRecorder.prepare();
            mRecorder.start();
        }catch(Exception e)
        {
            e.printStackTrace();
            // Resets the shared state so the caller skips the dialog and onDestroy does not try to
            // stop a recorder that was released here.
            isRecording = false;
            mRecorder.release();
            mRecorder = null;
            Toast.makeText(this, "录音失败", Toast.LENGTH_SHORT).show();
        }

    }
    private void stopRecording()
    {
        try {
            // Cleared before stop so the flag is already false if stop throws; MediaRecorder.stop
            // throws a RuntimeException when no valid data was recorded.
            isRecording = false;
            //停止录音
            mRecorder.stop();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Runs whether or not stop succeeded, so the recorder is always released and the field
            // is null afterwards.
            mRecorder.release();
            mRecorder = null;
        }
        // A new adapter rereads the directory so the new recording file appears in the list.
        adapter = new AttachmentListAdapter(this,taskId);
        attachListView.setAdapter(adapter);
    }

    private String getShortRecordFileName()
    {
        // Same stripped date-time scheme as the photo names, with ".3gp" instead of ".jpg".
        String datetime = DateTimeUtils.getCurrentDateTime().replace(" ", "").replace("-", "").replace(":", "");
        String mFileName = "task_" + datetime + ".3gp";
        return mFileName;
    }
    public void showFileListInfo()
    {
        // The hint appears only when an adapter exists and the task directory listing came back
        // empty.
        if(adapter!=null && adapter.getCount()==0) {
            Toast.makeText(this, "还没有附件，点右上角图标录音或者拍照", Toast.LENGTH_LONG).show();
        }
    }
    private void showFileChooser()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try
        {
            startActivityForResult(Intent.createChooser(intent, "选择加入的文件"), Constant.FILE_SELECT_REQUEST);
        }
        catch (ActivityNotFoundException ex)
        {
            Toast.makeText(this, "奇怪,你没有装文件管理器啊？", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Page tracking is paired with onPageEnd/onPause below, using the class name as the page
        // label.
        MobclickAgent.onPageStart(this.getLocalClassName());
        MobclickAgent.onResume(this);
        showFileListInfo();
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getLocalClassName());
        MobclickAgent.onPause(this);
    }
    @Override
    protected void onDestroy() {
        // 录音时界面被关闭或重建,先结束录音,已录的部分留在文件里
        if (isRecording) {
            stopRecording();
        }
        super.onDestroy();
    }
}
