/*
 * Feeds a ListView from a list of video entries. setData swaps in a list and redraws. getView
 * builds one row per entry, passing the entry's name, type and size, the shared contain path and
 * the row's position.
 */
package com.solronix.smartfinevu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solronix.smartfinevu.Data.VideoFileData;
import com.solronix.smartfinevu.view.FileItemView;

import java.util.ArrayList;

/**
 * The recorded-video list of BlackboxVideoActivity: one FileItemView a file.
 */
public class FileListAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<VideoFileData> mData = new ArrayList<>();
    /**
     * Shared by every row. setContainPath does not redraw, so rows already on screen keep the old
     * path until the next redraw.
     */
    private String mContainPath = "";

    public FileListAdapter(Context context) {
        mContext = context;
    }

    public void setData(ArrayList<VideoFileData> data) {
        // The caller's list itself is kept, not a copy, so later changes to it show on the next
        // redraw. The list must not be null, because getCount reads its size.
        mData = data;
        notifyDataSetChanged();
    }

    public void setContainPath(String containPath) {
        mContainPath = containPath;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoFileData data = mData.get(position);
        // A fresh FileItemView is built on every call, so each row reflects the current data and
        // path.
        return new FileItemView(mContext, data.getFileName(), data.getFileType(), mContainPath, data.getFileSize(), position);
    }
}
