/*
 * Lists the files in one task's directory as rows of name, size in KB, last-modified time and an
 * icon, with a delete button on each row. The listing is a snapshot taken by loadFiles in the
 * constructor and again after each delete, which then calls notifyDataSetChanged. Names containing
 * ".3gp" past the first character get the recording drawable and other files get a 50x50 thumbnail
 * attempt. Rows carry no item object, so callers such as AttachmentListActivity read the file name
 * from the row's text view.
 */
package com.belribex.taskkiller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.utils.BitmapUtil;
import com.belribex.utils.DateTimeUtils;
import com.belribex.utils.FileUtils;
import com.belribex.utils.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentListAdapter extends BaseAdapter {
    Context ctx;
    String taskId;
    /**
     * One map per file with the FILE_NAME, FILE_SIZE and FILE_CREATETIME keys, in the order
     * File.listFiles returns, which is not sorted.
     */
    List<Map<String,String>> fileList;
    static String FILE_NAME = "FILE_NAME";
    static String FILE_SIZE = "FILE_SIZE";
    static String FILE_CREATETIME = "FILE_CREATE_TIME";
    public AttachmentListAdapter(Context ctx,String taskId)
    {
        this.ctx = ctx;
        this.taskId = taskId;
        loadFiles();
    }
    @Override
    public Object getItem(int i) {
        // Rows have no backing item; the displayed file name is the only key callers get.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        // A missing task directory gives an empty list and so a count of 0.
        return fileList==null?0:fileList.size();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent){

        if(fileList!=null) {
            // A recycled row is reused as is; every text, icon and delete listener below is set
            // again so nothing from its previous file remains.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.attachment_item, null);
            }
            TextView txtFileName = (TextView)convertView.findViewById(R.id.txt_filename);
            TextView txtFileSize = (TextView)convertView.findViewById(R.id.txt_fileSize);
            TextView txtCreateTime = (TextView)convertView.findViewById(R.id.txt_createtime);
            TextView txtFileIcon = (TextView)convertView.findViewById(R.id.txt_file_icon);
            Map<String,String> file = fileList.get(pos);
            txtFileName.setText(file.get(FILE_NAME));
            txtFileSize.setText(file.get(FILE_SIZE));
            txtCreateTime.setText(file.get(FILE_CREATETIME));
            String filePath = FileUtils.getTaskDirFromDataDir(taskId)+File.separator+file.get(FILE_NAME);
            //显示文件图标
            String fileName = file.get(FILE_NAME);
            // indexOf > 0 needs ".3gp" after the first character: "task_1.3gp" gives 6 and the
            // recording icon, while ".3gp" alone gives 0 and goes to the thumbnail branch.
            if(fileName.indexOf(".3gp")>0)
            {
                Drawable img = ctx.getResources().getDrawable( R.drawable.record_file);
                // setCompoundDrawables draws nothing without bounds, so they are set to the
                // drawable's minimum size.
                img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
                txtFileIcon.setCompoundDrawables(img, null, null, null);
                txtFileIcon.setText("");
            }
            else
            {
                Bitmap imgBitmap = null;
                try {
                    // Loads a 50x50 bitmap for every non-recording file; on FileNotFoundException
                    // imgBitmap stays null and is still passed to showImage.
                    imgBitmap = BitmapUtil.getBitmapByPath(filePath,BitmapUtil.getOptions(filePath),50,50);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                ImageUtils.showImage(txtFileIcon,filePath,imgBitmap,50,50);
            }
            // A final copy lets the anonymous click listeners capture this row's path.
            final String tmpFile=filePath;
            ImageView imgDeleteAttachment = (ImageView)convertView.findViewById(R.id.img_delete_attachment);
            imgDeleteAttachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(ctx).setTitle("提醒").setMessage("要删除该文件吗？")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The delete result is not checked; loadFiles rereads the
                                    // directory, so a file that could not be removed simply stays
                                    // in the list.
                                    File file = new File(tmpFile);
                                    file.delete();
                                    loadFiles();
                                    notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("取消",new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog,int which)
                                {

                                    dialog.dismiss();
                                }
                            }).show();

                }
            });
        }
        return convertView;
    }
    private void loadFiles()
    {
        // A new list each call; a missing directory, or a null from listFiles, leaves it empty.
        fileList = new ArrayList<Map<String,String>>();
        String path = FileUtils.getTaskDirFromDataDir(taskId);
        File dir = new File(path);
        if(dir.exists()) {
            File[] files = dir.listFiles();
            if(files!=null) {
                for (File file : files) {
                    Map<String, String> f = new HashMap<String, String>();
                    f.put(FILE_NAME, file.getName());
                    // Integer division truncates: 1500 bytes shows "1KB" and 900 bytes shows
                    // "0KB".
                    f.put(FILE_SIZE, (file.length() / 1024) + "KB");
                    // The "create time" column is the file's last-modified time, formatted by
                    // DateTimeUtils.
                    f.put(FILE_CREATETIME, DateTimeUtils.getFormatDateTime(new Date(file.lastModified())));
                    fileList.add(f);
                }
            }
        }
    }
}
