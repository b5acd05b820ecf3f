/*
 * Shows the pictures stored for one task in a Gallery. At construction it loads every temp picture
 * file matching "task_<taskId>*.*" into a Drawable array. getView wraps the drawable at each
 * position in a new fixed-size ImageView.
 */
package com.belribex.taskkiller;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.belribex.utils.FileUtils;

import java.io.File;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;

    String taskId = "tttt";

    public ImageAdapter(Context c,String taskId) {
        mContext = c;
        this.taskId=taskId;
        loadImages(taskId);
    }

    public int getCount() {
        return imgs.length;
    }

    public Object getItem(int position) {
        return imgs[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageview = new ImageView(mContext);
        imageview.setImageDrawable(imgs[position]);
        imageview.setLayoutParams(new Gallery.LayoutParams(240, 120));
        imageview.setScaleType(ImageView.ScaleType.CENTER);
        return imageview;
    }

    /**
     * Starts as an empty array, so getCount returns 0 when no files are found.
     */
    private Drawable[] imgs = new Drawable[]{};

    public void loadImages(String taskId) {
        // 设置相片位置
        String fileNamePatten = "task_" + taskId + "*.*";
        File[] files = FileUtils.getTempPicFilesByPatten(fileNamePatten);
        // When the lookup returns null, the previous array, empty at construction, is kept.
        if (files == null) {
            return;
        }

        imgs = new Drawable[files.length];
        for (int i = 0; i < files.length; i++) {
            // One drawable is decoded per matching file, at the same index as its file.
            imgs[i] = Drawable.createFromPath(files[i].getAbsolutePath());
        }
    }
}
