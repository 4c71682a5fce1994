/*
 * Downloads up to three update files, whose URLs arrive as intent extras, one after another on a
 * background task, and writes each into an "FineVu/Update" folder under the public Downloads
 * directory. The worker thread posts percentages as messages to downloadHandler, which runs
 * downloadProgress to update the label and bar. The shared mSavedFilePath holds the path of the
 * latest download, and doInBackground copies it into the firmware, safe-drive or parking-cam field
 * only when downloadFile reports success. onPostExecute returns the non-empty paths with
 * RESULT_OK, and a back press deletes a partly written file.
 */
package com.solronix.smartfinevu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.fragment.ImagePagerFragment;
import com.solronix.smartfinevu.fragment.KbjAlertDialogFragment;
import com.solronix.smartfinevu.network.HttpManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadActivity extends BaseActivity implements ImagePagerFragment.onClickEvent {
    private final String TAG = FileDownloadActivity.class.getSimpleName();

    private TextView mtv_percent;

    private final int SEND_PROGRESS  = 0;
    private final String KEY_PERCENT = "percent";

    private String mFwDownUrl = "";
    private String mSafeDriveDownUrl = "";
    private String mParkingCamDownUrl = "";
    private String mSavedFirmwarePath = "";
    private String mSavedSafeDrivePath = "";
    private String mSavedParkingCamPath = "";
    private String mSavedFilePath;

    ProgressBar progress;
    String mMsg;
    /**
     * True while bytes are being written, and also set by every progress update; onBackPressed
     * deletes the partial file only while it is true.
     */
    boolean bDownloading = false;
    /**
     * Set when the failure dialog is shown so that onPostExecute leaves the activity open for the
     * dialog's button to finish it.
     */
    boolean bFailShown = false;

    @SuppressLint({"HandlerLeak", "SetTextI18n"})
    private Handler downloadHandler = new Handler(){
        public void handleMessage(Message msg) {
            if(msg.what == SEND_PROGRESS){
                int percent = msg.getData().getInt(KEY_PERCENT);
                downloadProgress(percent);
            }
        }
    };

    @SuppressLint("SetTextI18n")
    public void downloadProgress(int percent) {
        // Called with 0 from onCreate before the task starts, so the bar is visible and
        // bDownloading is already true from the start.
        bDownloading = true;
        if(mtv_percent == null)
            return;
        mtv_percent.setTextColor(Color.parseColor("#ba4b15"));
        mtv_percent.setText(percent+"%");
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(percent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on so that a long download is not stopped by the screen turning off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_file_download);

        mtv_percent = findViewById(R.id.tv_percent);
        progress = findViewById(R.id.progressBar);

        mFwDownUrl = getIntent().getStringExtra("FwDownUrl");
        mSafeDriveDownUrl = getIntent().getStringExtra("SafeDriveDownUrl");
        mParkingCamDownUrl = getIntent().getStringExtra("ParkingCamDownUrl");

        // Shows 0% before any bytes arrive.
        downloadProgress(0);

        new FileDownloadTask().execute();
    }

    @Override
    public void onClickEvent(){
        // Finishes the activity only if a fragment tagged "imageView" is present; otherwise the
        // click does nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("imageView");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(fragment)
                    .commit();

            this.finish();
        }
    }

    private class FileDownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns true only when the byte count read matches the reported content length; a bad
         * URL, a 5-second connect or read timeout, an I/O error or a length mismatch all return
         * false.
         */
        protected boolean downloadFile(String fileUrl) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt(KEY_PERCENT, 0);

                msg.setData(bundle);
                msg.what = SEND_PROGRESS;
                downloadHandler.sendMessage(msg);

                Logger.i(TAG, "[FileDownloadTask] Downloading : " + fileUrl);
                int slashIndex = fileUrl.lastIndexOf('/');
                // The file keeps the last path segment of the URL as its name, e.g.
                // ".../fw/update.bin" is saved as "update.bin".
                String fileName = fileUrl.substring(slashIndex + 1);

                URL url = new URL(fileUrl);
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.connect();
                is = connection.getInputStream();
                byte[] buffer = new byte[HttpManager.FILE_DOWNLOAD_BUFFER_SIZE];
                double total = 0;
                double fin = connection.getContentLength();

                // A length below 1, such as -1 when the server sends no length, gives no total for
                // the percentage, so the download stops before any file is created.
                if(fin < 1) {
                    is.close();
                    return false;
                }

                if(isExternalStorageWritable()) {
                    String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/FineVu/Update";

                    File dir = new File(path);
                    if(!dir.exists()) {
                        dir.mkdirs();
                    }

                    File file = new File(path, fileName);
                    // An existing file of the same name is reused and then truncated, because the
                    // stream opens with append set to false.
                    if(!file.exists()) {
                        file.createNewFile();
                    }

                    // Output stream
                    fos = new FileOutputStream(file, false);

                    String savedFilePath = file.getParent() + "/" + fileName;
                    // The path is stored before the first write so that a back press during the
                    // loop can find and delete the partial file.
                    mSavedFilePath = savedFilePath;

                    bDownloading = false;

                    int len = 0;
                    while (true) {
                        len = is.read(buffer);
                        // A read result of 0 or -1 ends the loop; the file counts as complete only
                        // if the total read equals the content length.
                        if (len <= 0) {
                            fos.close();
                            bDownloading = false;
                            if(total == fin) {
                                savedFilePath = file.getParent() + "/" + fileName;
                                mSavedFilePath = savedFilePath;
                                mMsg = "\"" + savedFilePath + "\" 2131624355";
                                Logger.d(TAG, "[FileDownloadTask] Download complete : " + savedFilePath);
                                return true;
                            } else {
                                Logger.d(TAG, "[FileDownloadTask] Download fail : " + savedFilePath);
                                showAlertDialog(R.string.txt_filedownload_fail
                                        ,new KbjAlertDialogFragment.OnDialogButtonClick() {
                                            @Override
                                            public void firstBtnClick(String str) {
                                                resetDisconnectTimer();
                                                closeDialog();
                                                FileDownloadActivity.this.finish();
                                            }

                                            @Override
                                            public void secondBtnClick(String str) {

                                            }

                                            @Override
                                            public void thirdBtnClick(String str) {

                                            }
                                        }
                                        , "");

                                // the screen stays until the dialog is closed; onPostExecute sets the result
                                bFailShown = true;
                                return false;
                            }
                        }
                        bDownloading = true;
                        fos.write(buffer, 0, len);
                        total += len;
                        // With a content length of 2000 and 500 bytes read so far, this gives (500
                        // / 2000) * 100 = 25.
                        int percent = (int) ((total / fin) * 100);

                        // A server that sends more bytes than it reported would push the value
                        // past 100, so such updates are not posted.
                        if(percent >= 0 && percent <= 100){
                            msg = new Message();
                            bundle = new Bundle();
                            bundle.putInt(KEY_PERCENT, percent);

                            msg.setData(bundle);
                            msg.what = SEND_PROGRESS;
                            downloadHandler.sendMessage(msg);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                bDownloading = false;
            } finally {
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (Exception e) {
                    FileDownloadActivity.this.finish();
                }
            }

            // Reached when storage is not mounted for writing or an exception was caught; the
            // finally block has already closed the streams.
            return false;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The three URLs are tried in order, and each one that is null or empty is skipped;
            // one failure does not stop the next download.
            if(mFwDownUrl != null && mFwDownUrl.length() > 0) {
                if(downloadFile(mFwDownUrl) == true) {
                    // mSavedFilePath still holds an earlier path after a failure, so it is copied
                    // only when this call returns true.
                    mSavedFirmwarePath = mSavedFilePath;
                }
            }

            if(mSafeDriveDownUrl != null && mSafeDriveDownUrl.length() > 0) {
                if(downloadFile(mSafeDriveDownUrl) == true) {
                    mSavedSafeDrivePath = mSavedFilePath;
                }
            }

            if(mParkingCamDownUrl != null && mParkingCamDownUrl.length() > 0) {
                if(downloadFile(mParkingCamDownUrl) == true) {
                    mSavedParkingCamPath = mSavedFilePath;
                }
            }

            return null;
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Intent intent = new Intent();

            // Only the paths of successful downloads are added, so the caller gets RESULT_OK even
            // when every download failed, just with fewer extras.
            if(mSavedFirmwarePath != null && mSavedFirmwarePath.length() > 0) {
                intent.putExtra("savedFirmwarePath", mSavedFirmwarePath);
            }
            if(mSavedSafeDrivePath != null && mSavedSafeDrivePath.length() > 0) {
                intent.putExtra("savedSafeDrivePath", mSavedSafeDrivePath);
            }
            if(mSavedParkingCamPath != null && mSavedParkingCamPath.length() > 0) {
                intent.putExtra("savedParkingCamPath", mSavedParkingCamPath);
            }

            setResult(RESULT_OK, intent);
            if (!bFailShown) FileDownloadActivity.this.finish();
        }
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts as writable; a read-only mount makes downloadFile return
        // false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onBackPressed() {
        // Before the first download starts mSavedFilePath is null, so nothing is deleted and the
        // activity simply finishes.
        if(mSavedFilePath != null && bDownloading == true) {
            File file = new File(mSavedFilePath);

            if(file.exists()) {
                file.delete();
            }
        }

        finish();
    }

}
