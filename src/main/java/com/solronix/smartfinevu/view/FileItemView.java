/*
 * Shows one row of a remote file list and lets the user play or fetch that file. The constructor
 * inflates the row layout and formats the name into the label. It tints the download button by
 * whether a full local copy exists under the public Downloads folder in FineVu. It shades the row
 * by its list index. Tapping the label or the button only reacts to names ending in "mp4". If the
 * local file exists and its length equals the expected size, the file opens in a video player.
 * Otherwise FtpFileDownloadActivity starts, or, when free space is short, a local broadcast is
 * sent.
 */
package com.solronix.smartfinevu.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.smartfinevu.FinevuApp;
import com.solronix.smartfinevu.FtpFileDownloadActivity;
import com.solronix.smartfinevu.R;
import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.common.Utils;

import java.io.File;

public class FileItemView extends LinearLayout {

    /**
     * The click handlers read these fields after construction; mFilePath serves as the label
     * source, the local file name and the download URL extra.
     */
    String mFilePath, mFileType, mContainPath;
    long mFileSize;
    Context mContext = null;

    /**
     * index only picks the row shade; fileSize is the byte count a local copy must match to count
     * as downloaded.
     */
    public FileItemView(Context context, String filePath, String fileType, String containPath, long fileSize, int index) {
        super(context);
        this.mContext = context;
        this.mFilePath = filePath;
        this.mFileType = fileType;
        this.mFileSize = fileSize;
        this.mContainPath = containPath;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_filelist_item, this, true);

        TextView tv = (TextView) findViewById(R.id.tvFilePath);

        // Each dash goes in at an index already shifted by earlier inserts, so dashes land after
        // original characters 4, 6, 12 and 15. For example, ABCDEFGHIJKLMNOPQRS becomes
        // ABCD-EF-GHIJKL-MNO-PQRS. The name needs at least 15 characters, or insert throws
        // StringIndexOutOfBoundsException.
        StringBuffer date = new StringBuffer(filePath);
        date.insert(4, "-");
        date.insert(7, "-");
        date.insert(14, "-");
        date.insert(18, "-");

        tv.setText(date);
        Log.d("####filepath###",""+date);
        Button btn = (Button) this.findViewById(R.id.btnDown);
        // This is the same path the click handlers check. A partial file whose length differs from
        // fileSize still shows the plain download icon.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/FineVu/"+mFilePath;
        File f = new File(path);
        if(f.exists() && (f.length() == fileSize) ){
            btn.setBackgroundResource(R.drawable.btn_down_c);
        } else {
            btn.setBackgroundResource(R.drawable.btn_download);
        }
        LinearLayout list_Event_Layout = (LinearLayout) findViewById(R.id.llFileItem);
        // Even indexes get the first shade and odd ones the second, so neighbouring rows
        // alternate.
        if(index%2==0)
            list_Event_Layout.setBackgroundColor(Color.parseColor("#202733"));
        else
            list_Event_Layout.setBackgroundColor(Color.parseColor("#27313F"));

        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Non-mp4 entries ignore taps entirely: no playback, no download.
                if(!mFilePath.endsWith("mp4")) {
                    return;
                }
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/FineVu/"+mFilePath;
                File f = new File(path);
                // Plays the local copy only when its size matches, through a content URI from the
                // app's FileProvider that the player may read; otherwise the file is downloaded
                // again.
                if (f.exists() && (f.length() == mFileSize)) {
                    Uri uri = FileProvider.getUriForFile(mContext, FinevuApp.FILE_PROVIDER, f);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                    intent.setDataAndType(uri, "video/mp4");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getContext().startActivity(intent);

                } else {
                    // The download only starts when free space covers the full expected size.
                    // Otherwise nothing starts here and a listener registered for the
                    // insufficient-space action must inform the user.
                    if (Utils.getFreeSpaceInBytes() >= mFileSize) {
                        Logger.d("FileUrl = " + mFilePath + ", FileType = " + mFileType + ", FileSize = " + mFileSize);
                        // The extra keys FileUrl, FileType and FileSize are what the download
                        // screen receives; renaming them here breaks that link.
                        Intent i = new Intent(mContext, FtpFileDownloadActivity.class);
                        i.putExtra("FileUrl", mFilePath);
                        i.putExtra("FileType", mFileType);
                        i.putExtra("FileSize", mFileSize);
                        mContext.startActivity(i);
                    } else {
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.solronix.finevudev.insufficient_space"));
                    }
                }
            }
        });
        // Same play-or-download flow as the label tap, so either control gives the same result.
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!mFilePath.endsWith("mp4")) {
                    return;
                }
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/FineVu/" + mFilePath;
                File f = new File(path);
                if (f.exists() && (f.length() == mFileSize)) {
                    Uri uri = FileProvider.getUriForFile(mContext, FinevuApp.FILE_PROVIDER, f);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                    intent.setDataAndType(uri, "video/mp4");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mContext.startActivity(intent);

                } else {
                    if (Utils.getFreeSpaceInBytes() >= mFileSize) {
                        Logger.d("FileUrl = " + mFilePath + ", FileType = " + mFileType + ", FileSize = " + mFileSize);
                        Intent i = new Intent(mContext, FtpFileDownloadActivity.class);
                        i.putExtra("FileUrl", mFilePath);
                        i.putExtra("FileType", mFileType);
                        i.putExtra("FileSize", mFileSize);
                        mContext.startActivity(i);
                    } else {
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.solronix.finevudev.insufficient_space"));
                    }
                }
            }
        });
    }
}
