/*
 * Downloads one file from the dash camera's FTP server into the public Downloads/FineVu folder on
 * a background task, resuming from any partial copy, while a progress bar and percent label show
 * how far it has got. onCreate switches the connection manager into FTP mode and starts the task.
 * The task streams the file and posts percentages through a main-thread Handler, and onPostExecute
 * switches FTP mode off again. Fields set on the worker thread (success, mSavedFilePath,
 * downloadSize) are read afterwards in onPostExecute, and isCancel, set by the back key, is polled
 * by the copy loop. At the end the activity returns the path, plays an mp4, closes on cancel, or
 * deletes the file and shows an alert.
 */
package com.solronix.smartfinevu;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.fragment.ImagePagerFragment;
import com.solronix.smartfinevu.fragment.KbjAlertDialogFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;

import javax.net.SocketFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FtpFileDownloadActivity extends BaseActivity implements ImagePagerFragment.onClickEvent {
    private static final String TAG = FtpFileDownloadActivity.class.getSimpleName();
    /**
     * The message code the worker uses for progress updates, with the percent stored in the Bundle
     * under KEY_PERCENT.
     */
    private final int SEND_PROGRESS = 0;
    private final String KEY_PERCENT = "percent";
    ProgressBar progress;
    private FileDownloadTask fileDownloadTask;
    String mFilePath;
    String mFileType;
    long mFileSize;
    String mSavedFilePath;
    /**
     * Length of a partial local file found before the transfer starts. It is used both as the FTP
     * restart offset and as the starting byte count, so a percent counts the bytes already saved.
     */
    long mInitialSize = 0;
    double downloadSize = 0;
    String mMsg;
    /**
     * This is cleared in the task's finally block. downloadProgress sets it to true again on each
     * UI update.
     */
    boolean bDownloading = false;
    boolean success = false;
    /**
     * Set only by the first back press. The copy loop checks it after each chunk, and
     * onPostExecute uses it to tell a cancel apart from a failure.
     */
    boolean isCancel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on so the device does not sleep partway through a long transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_file_download);
        progress = (ProgressBar) findViewById(R.id.progressBar);
        mFilePath = getIntent().getStringExtra("FileUrl");
        mFileType = getIntent().getStringExtra("FileType");
        mFileSize = getIntent().getLongExtra("FileSize", 0);
        // This must come before the task starts; onPostExecute later calls fv_stopFtp(0) on every
        // run.
        FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_startFtp(0);
        downloadProgress(0);
        fileDownloadTask = new FileDownloadTask();
        fileDownloadTask.execute();
    }

    /**
     * Runs the whole FTP session on a worker thread. It works only through the activity's fields,
     * so it has no parameters or result.
     */
    private class FileDownloadTask extends AsyncTask<Void, Void, Void> {
        FTPClient ftpClient;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bDownloading = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ftpClient = new FTPClient();
            // The remote path is the file type used as a folder, then the file name; for example
            // "event" and "a.mp4" give "/event/a.mp4".
            String getPath = "/" + mFileType + "/" + mFilePath;
            try {
                String ip = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP();
                Logger.e(TAG, "# Connecting FTP : " + ip + ":" + 1404);

                // Bind to the Wi-Fi interface's IPv4 address
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        NetworkInterface networkInterface = NetworkInterface.getByName("wlan0");
                        Enumeration<InetAddress> netAddresses = networkInterface.getInetAddresses();
                        while(netAddresses.hasMoreElements()){
                            InetAddress inetAddress = netAddresses.nextElement();
                            if (inetAddress instanceof Inet4Address) {
                                Logger.e(TAG, "Bind socket");
                                SocketFactory factory = SocketFactory.getDefault();
                                Socket socket = factory.createSocket();
                                socket.bind(new InetSocketAddress(inetAddress, 0));
                                ftpClient.setSocketFactory(factory);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }


                // The IP address comes from the connection manager, and the port matches the one
                // in the log line above.
                ftpClient.connect(ip, 1404);
                ftpClient.login("root", "");
                ftpClient.setDataTimeout(2000);
                int bufferSize = 1024 * 100;
                ftpClient.setBufferSize(bufferSize);
                Logger.d(FileDownloadTask.class.getSimpleName(), "FTP buffer Size = " + ftpClient.getBufferSize());
                // Binary mode keeps video bytes unchanged. Passive mode has the client open the
                // data connection itself.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                double down_size = mFileSize;
                // A FileSize extra that is missing defaults to 0, so nothing is fetched and
                // success stays false. This also ensures mFileSize is at least 1 before it is used
                // as a divisor below.
                if (down_size < 1.0) {
                    bDownloading = false;
                    success = false;

                } else {
                    if (isExternalStorageWritable()) {
                        // mkdir creates only the last folder in the path, so the public Downloads
                        // folder itself must already exist.
                        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/FineVu";
                        File dir = new File(dirPath);
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        File file = new File(dirPath, mFilePath);
                        // If the name has ".." in it, for example "../x.mp4", it resolves outside
                        // FineVu, so the task stops before any file is created or written.
                        if (!isInsideDirectory(dir, file)) {
                            Logger.e(TAG, "Invalid file name : " + mFilePath);
                            bDownloading = false;
                            success = false;
                            return null;
                        }

                        OutputStream output = null;
                        if (!file.exists()) {
                            file.createNewFile();
                            output = new BufferedOutputStream(new FileOutputStream(file));
                            mInitialSize = 0;
                        } else {
                            // This resumes a partial download. For example, 80000 bytes already
                            // saved out of 200000 shows 40% at once, asks the server to start at
                            // byte 80000, and opens the file in append mode.
                            mInitialSize = file.length();
                            final int percent = (int) ((mInitialSize * 100) / mFileSize);
                            if (percent >= 0 && percent <= 100) {
                                final Message msg = new Message();
                                Bundle data = new Bundle();
                                data.putInt(KEY_PERCENT, percent);
                                msg.setData(data);
                                msg.what = SEND_PROGRESS;
                                downloadHandler.sendMessage(msg);
                            }
                            ftpClient.setRestartOffset(mInitialSize);
                            output = new BufferedOutputStream(new FileOutputStream(file, true));
                        }
                        // The path is stored before any bytes arrive so that onPostExecute can
                        // find the file and delete it if the download fails.
                        String savePath = file.getParent() + "/" + mFilePath;
                        mSavedFilePath = savePath;

                        byte[] data = new byte[4096];
                        int count;
                        long total = mInitialSize;
                        downloadSize = mInitialSize;
                        InputStream input = ftpClient.retrieveFileStream(getPath);

                        // Each chunk is flushed to disk as soon as it is written, so a cancel or
                        // error leaves a file whose length is a valid offset for resuming.
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                            output.flush();
                            total += count;
                            downloadSize = total;
                            // For example, 50000 of 200000 bytes gives 25. A value over 100, which
                            // can happen if the local file is already larger than expected, is not
                            // sent.
                            final int percent = (int) ((total * 100) / mFileSize);

                            if (percent >= 0 && percent <= 100) {
                                final Message msg = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putInt(KEY_PERCENT, percent);
                                msg.setData(bundle);
                                msg.what = SEND_PROGRESS;
                                downloadHandler.sendMessage(msg);
                            }
                            if (isCancel) {
                                Logger.d(FileDownloadTask.class.getSimpleName(), "다운로드 취소");
                                break;
                            }

                        }
                        input.close();
                        output.close();

                        // The download counts as complete only when the byte count equals the
                        // expected size exactly. A cancel or a short read leaves success false.
                        success = total == down_size;
                        if (success) {
                            if (downloadSize == down_size) {
                                String savedPath = file.getParent() + "/" + mFilePath;
                                mSavedFilePath = savedPath;
                                mMsg = "\"" + savedPath + "\" " + getString(R.string.txt_saved);
                                Logger.d(FileDownloadTask.class.getSimpleName(), "다운로드 성공");
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(file));
                                // The media scanner broadcast adds the new file to the device's
                                // media index, so gallery apps can see it.
                                sendBroadcast(intent);
                            }
                        } else {
                            if (isCancel) {
                                Logger.d(FileDownloadTask.class.getSimpleName(), "다운로드 취소됨");
                            } else {
                                Logger.d(FileDownloadTask.class.getSimpleName(), "다운로드 실패");
                            }

                        }
                    } else {
                        bDownloading = false;
                        success = false;
                    }
                }
            } catch (Exception ex) {
                Logger.e(FileDownloadTask.class.getSimpleName(), ex);
            } finally {
                // This runs on every exit path, so onPostExecute always sees bDownloading as
                // false, and the FTP connection is closed.
                bDownloading = false;
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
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
            Logger.d("onPostExecute", "before stopFtp");
            FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_stopFtp(0);
            Logger.d("onPostExecute", "after stopFtp");

            // This branch returns the saved path to the caller and finishes. It does not return
            // early, so the success and failure handling below still runs.
            if (mFileType.equalsIgnoreCase("internet")) {
                Intent intent = new Intent();
                intent.putExtra("savedFilePath", mSavedFilePath);
                setResult(RESULT_OK, intent);
                finish();
            }
            if (success) {
                // Only mp4 files are opened after a download; any other file type just stays on
                // the screen.
                if (mSavedFilePath != null && mSavedFilePath.endsWith("mp4")) {
                    if (downloadSize > 0) {
                        ExecuteMoviePlay(mSavedFilePath, mFilePath);
                    }
                }

            } else {
                // A cancelled download closes without deleting the file, so the next attempt for
                // the same name resumes from its current length.
                if(isCancel){
                    finish();
                }else {
                    Logger.d(TAG, "Download failed : " + mSavedFilePath);
                    // A failed, non-cancelled download deletes the partial file before the alert
                    // is shown. Any exception thrown here is caught, so the alert still appears.
                    try {
                        File file = new File(mSavedFilePath);
                        if (file.exists()) {

                            if (file.delete()) {
                                Logger.e(TAG, mSavedFilePath + " Deleted");
                            } else {
                                Logger.e(TAG, mSavedFilePath + " Delete failed");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showAlertDialog(R.string.txt_filedownload_fail, new KbjAlertDialogFragment.OnDialogButtonClick() {
                        @Override
                        public void firstBtnClick(String dialogType) {
                            // Only the first button does anything. It closes the dialog and the
                            // activity; the other two buttons have no effect.
                            resetDisconnectTimer();
                            closeDialog();
                            finish();
                        }

                        @Override
                        public void secondBtnClick(String dialogType) {

                        }

                        @Override
                        public void thirdBtnClick(String dialogType) {

                        }
                    }, "");


                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d("Download onDestroy");
        // Removes the pending forced finish set by onBackPressed so it cannot run after the
        // activity is destroyed.
        downloadHandler.removeCallbacks(finishing);
    }

    @Override
    public void onClickEvent() {
        // This only finishes the activity when the image fragment is present; otherwise the click
        // is ignored.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("imageView");
        if (prev != null) {
            getSupportFragmentManager().beginTransaction().remove(prev).commit();
            finish();
        }
    }
    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there and can touch views.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SEND_PROGRESS) {
                int percent = msg.getData().getInt(KEY_PERCENT);
                downloadProgress(percent);
            }
        }
    };

    /**
     * A backstop posted by the first back press. It closes the activity after 5 seconds even if
     * the worker has not yet seen isCancel.
     */
    private Runnable finishing = new Runnable() {
        @Override
        public void run() {
            Logger.d("다운로드 취소 타임아웃");
            finish();
        }
    };

    /**
     * The default back behaviour is not called. The first press requests a cancel and starts the
     * timeout, and any later presses are ignored.
     */
    @Override
    public void onBackPressed() {
        Logger.d("Download onBackPressed");
        if(!isCancel){
            Logger.d("다운로드 취소요청");
            isCancel = true;
            downloadHandler.postDelayed(finishing, 5000);
        }
    }


    /**
     * Returns quietly if the percent label is not in the layout. Otherwise it updates both the
     * label and the bar.
     */
    public void downloadProgress(int progressValue) {
        bDownloading = true;
        TextView tv_percent = (TextView)findViewById(R.id.tv_percent);
        if (tv_percent == null) return;
        tv_percent.setTextColor(Color.parseColor("#ba4b15"));
        tv_percent.setText(String.valueOf(progressValue)+"%");
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(progressValue);

    }
    private void ExecuteMoviePlay(String play_path, String mFileName) {
        // The player gets a content URI from the app's FileProvider, with leave to read it.
        Uri uri = FileProvider.getUriForFile(this, FinevuApp.FILE_PROVIDER, new File(play_path));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        finish();
    }

    /**
     * A separator is added to the base path so that a sibling folder such as "FineVu2" does not
     * count as being inside "FineVu". The folder path itself does not count as inside either.
     */
    private boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * External storage counts as writable only when it is fully mounted. Read-only or missing
     * media gives false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        } else {
            return false;
        }
    }


}
