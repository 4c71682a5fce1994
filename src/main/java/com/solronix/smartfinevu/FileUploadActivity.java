/*
 * Uploads firmware, safe-drive and parking-cam files chosen by the caller to the connected device
 * over FTP and shows the progress on screen. onCreate reads up to six local paths from the intent
 * and asks the connection manager to start FTP in a mode based on which paths are present. It then
 * runs ClearTask, whose onPostExecute starts FileUploadTask, so leftover "_broken" files on the
 * device are deleted before any upload begins. FileUploadTask sends the files in a fixed order
 * over one FTPClient, stops at the first failure, and posts percentages to uploadHandler so the UI
 * thread can redraw. Only after every upload and the rename succeed does it delete the local
 * folders, clear the shared download state, stop FTP and finish with RESULT_OK.
 */
package com.solronix.smartfinevu;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.common.Utils;
import com.solronix.smartfinevu.fragment.ImagePagerFragment;
import com.solronix.smartfinevu.fragment.KbjAlertDialogFragment;
import com.solronix.smartfinevu.network.IFineVuConnectionListener;
import com.solronix.smartfinevu.network.IFineVuFileUploadListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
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
import org.apache.commons.net.ftp.FTPFile;

/**
 * Of the interface callbacks, only onClickEvent from the image pager does anything; the connection
 * and upload listener methods below are empty.
 */
public class FileUploadActivity extends BaseActivity implements ImagePagerFragment.onClickEvent, IFineVuConnectionListener, IFineVuFileUploadListener {
    private static final String TAG = FileUploadActivity.class.getSimpleName();

    /**
     * Message.what code for a progress update; the percent travels in the message's Bundle under
     * KEY_PERCENT.
     */
    private final int SEND_PROGRESS = 0;
    private final String KEY_PERCENT = "percent";

    /**
     * Receives progress messages from the worker thread of FileUploadTask and applies them to the
     * views.
     */
    private Handler uploadHandler;

    /**
     * Local paths taken from intent extras in onCreate; a null or empty path means that slot is
     * skipped both when uploading and when deleting local folders.
     */
    String mFwFilePath = null;
    String mSafeDriveFilePath0 = null;
    String mSafeDriveFilePath1 = null;
    String mParkingCamFilePath0 = null;
    String mParkingCamFilePath1 = null;
    String mParkingCamFilePath2 = null;
    ProgressBar progress;

    public FileUploadActivity() {
        // The no-argument Handler binds to the looper of the thread that constructs the activity,
        // which is the main thread, so handleMessage may touch views while uploadFile posts from a
        // background thread.
        uploadHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SEND_PROGRESS:
                        int percent = msg.getData().getInt(KEY_PERCENT);
                        uploadProgress(percent);
                }
            }
        };
    }

    /**
     * Bytes of the current file written so far; uploadFile resets it to 0 for each file.
     */
    long uploadSize;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on, and turns it on, while this screen shows, so the display does not
        // sleep during a long transfer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_file_upload);

        progress = findViewById(R.id.progressBar);
        mFwFilePath = getIntent().getStringExtra("savedFirmwarePath");
        mSafeDriveFilePath0 = getIntent().getStringExtra("savedSafeDrivePath0");
        mSafeDriveFilePath1 = getIntent().getStringExtra("savedSafeDrivePath1");

        mParkingCamFilePath0 = getIntent().getStringExtra("mParkingCamZipFilePath0");
        mParkingCamFilePath1 = getIntent().getStringExtra("mParkingCamZipFilePath1");
        mParkingCamFilePath2 = getIntent().getStringExtra("mParkingCamZipFilePath2");


        // FTP 모드: 펌웨어 없음 2, 펌웨어만 1, 펌웨어와 함께 다른 파일도 있으면 3
        int connectMode=2;
        // Only the first safe-drive and first parking-cam paths are checked: firmware plus
        // mSafeDriveFilePath0 gives 3, firmware plus only mSafeDriveFilePath1 gives 1, and any set
        // without firmware gives 2.
        if(mFwFilePath != null && mFwFilePath.length() > 0){
            if (mSafeDriveFilePath0 != null && mSafeDriveFilePath0.length() > 0) {
                connectMode=3;
            } else if (mParkingCamFilePath0 != null && mParkingCamFilePath0.length() > 0){
                connectMode=3;
            } else {
                connectMode=1;
            }
        }

        // FTP is started on the device before ClearTask makes its first connection.
        FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_startFtp(connectMode);

        // percent 0으로 초기화
        uploadProgress(0);
        // ClearTask must finish before uploading, because its onPostExecute is what starts
        // FileUploadTask.
        new ClearTask().execute();
    }

    /**
     * Connects to the device and deletes every regular file whose name contains "_broken",
     * removing leftovers from an earlier incomplete update before new files are sent.
     */
    private class ClearTask extends AsyncTask<Void, Void, Void> {
        FTPClient ftpClient;

        @Override
        protected Void doInBackground(Void... params) {
            ftpClient = new FTPClient();
            try {
                String ip = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP();

                Logger.e(TAG, "# Connecting FTP : " + ip + ":1404");

                // On Android P and later, walks the IPv4 addresses of wlan0 and, for each one,
                // binds a new socket to it and sets the default socket factory on the client. Any
                // exception here, such as a missing wlan0, is only logged, and the connection
                // still goes ahead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        NetworkInterface netInterface = NetworkInterface.getByName("wlan0");
                        Enumeration<InetAddress> netAddresses = netInterface.getInetAddresses();
                        while (netAddresses.hasMoreElements()) {
                            InetAddress ip_netAddress = netAddresses.nextElement();
                            if (ip_netAddress instanceof Inet4Address) {
                                Logger.e(TAG, "Bind socket");
                                SocketFactory factory = SocketFactory.getDefault();
                                Socket socket = factory.createSocket();
                                socket.bind(new InetSocketAddress(ip_netAddress, 0));
                                ftpClient.setSocketFactory(factory);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The device's FTP server listens on port 1404 at the IP address saved by the
                // connection manager.
                ftpClient.connect(ip, 1404);

                ftpClient.login("root", "");

                // Lists the working directory after login; each matching name is deleted with a
                // "/" prefix, so the files are addressed from the server root.
                FTPFile[] files = ftpClient.listFiles();

                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {

                        if (files[i].getName().contains("_broken")) {
                            if (ftpClient.deleteFile("/" + files[i].getName())) {
                                Logger.i(TAG, "FTP delete success : " + files[i].getName());
                            } else {
                                Logger.e(TAG, "FTP delete fail : " + files[i].getName());
                            }
                        }
                    }
                }


            } catch (Exception e) {
                // A connection, login or listing failure is only logged; doInBackground still
                // returns and the upload is still started.
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after cleanup, whether or not the cleanup succeeded; if the
            // device is unreachable, the failure shows up later in uploadFile and dispFail.
            FileUploadTask uploadTask = new FileUploadTask();
            uploadTask.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClickEvent() {
        // Only when the fragment tagged "imageView" is present is it removed and the activity
        // finished; otherwise the click does nothing.
        FragmentManager mgr = getSupportFragmentManager();
        Fragment fragment = mgr.findFragmentByTag("imageView");
        if (fragment != null) {
            mgr.beginTransaction().remove(fragment).commit();
            finish();
        }
    }

    /**
     * Deletes the parent directory of each local path unless that directory ends with "/FineVu".
     * For example, "/sdcard/FineVu/fw/a.zip" deletes "/sdcard/FineVu/fw", but
     * "/sdcard/FineVu/a.zip" leaves "/sdcard/FineVu" alone. A path with no '/' throws inside
     * substring, and the catch then skips every remaining path.
     */
    private void deleteUploadedFolder() {

        try {
            if (mFwFilePath != null && mFwFilePath.length() > 0) {
                String outFileName = mFwFilePath.substring(0, mFwFilePath.lastIndexOf('/'));

                if (outFileName != null && !outFileName.endsWith("/FineVu")) {
                    Utils.deleteDirectory(outFileName);
                }
            }

            if (mSafeDriveFilePath0 != null && mSafeDriveFilePath0.length() > 0) {
                String outFileName = mSafeDriveFilePath0.substring(0, mSafeDriveFilePath0.lastIndexOf('/'));

                if (outFileName != null && !outFileName.endsWith("/FineVu")) {
                    Utils.deleteDirectory(outFileName);
                }
            }

            if (mSafeDriveFilePath1 != null && mSafeDriveFilePath1.length() > 0) {
                String outFileName = mSafeDriveFilePath1.substring(0, mSafeDriveFilePath1.lastIndexOf('/'));

                if (outFileName != null && !outFileName.endsWith("/FineVu")) {
                    Utils.deleteDirectory(outFileName);
                }
            }

            if (mParkingCamFilePath0 != null && mParkingCamFilePath0.length() > 0) {
                String outFileName = mParkingCamFilePath0.substring(0, mParkingCamFilePath0.lastIndexOf('/'));

                if (outFileName != null && !outFileName.endsWith("/FineVu")) {
                    Utils.deleteDirectory(outFileName);
                }
            }

            if (mParkingCamFilePath1 != null && mParkingCamFilePath1.length() > 0) {
                String outFileName = mParkingCamFilePath1.substring(0, mParkingCamFilePath1.lastIndexOf('/'));

                if (outFileName != null && !outFileName.endsWith("/FineVu")) {
                    Utils.deleteDirectory(outFileName);
                }
            }

            if (mParkingCamFilePath2 != null && mParkingCamFilePath2.length() > 0) {
                String outFileName = mParkingCamFilePath2.substring(0, mParkingCamFilePath2.lastIndexOf('/'));

                if (outFileName != null && !outFileName.endsWith("/FineVu")) {
                    Utils.deleteDirectory(outFileName);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checked after each chunk in uploadFile to stop the copy loop; it is reset to false at the
     * start of each file.
     */
    boolean isCancel = false;

    /**
     * Uploads the files one by one, renames them on the device, and either completes the update or
     * shows the failure dialog.
     */
    private class FileUploadTask extends AsyncTask<Void, Void, Void> {
        FTPClient ftpClient;
        boolean isFail = false;

        @Override
        protected Void doInBackground(Void... params) {
            isFail = false;

            // This one client is shared by uploadFile and renameFile, and each call connects and
            // logs in on it again.
            ftpClient = new FTPClient();


            // Order is firmware, safe drive 0 and 1, then parking cam 0 to 2; once isFail is set,
            // every later slot is skipped, so dispFail runs at most once for uploads.
            if (mFwFilePath != null && mFwFilePath.length() > 0 && isFail == false) {

                if (!uploadFile(mFwFilePath)) {
                    isFail = true;
                    dispFail(mFwFilePath);
                }
            }

            if (mSafeDriveFilePath0 != null && mSafeDriveFilePath0.length() > 0 && isFail == false) {

                if (!uploadFile(mSafeDriveFilePath0)) {
                    isFail = true;
                    dispFail(mSafeDriveFilePath0);
                }
            }

            if (mSafeDriveFilePath1 != null && mSafeDriveFilePath1.length() > 0 && isFail == false) {

                if (!uploadFile(mSafeDriveFilePath1)) {
                    isFail = true;
                    dispFail(mSafeDriveFilePath1);
                }
            }

            if (mParkingCamFilePath0 != null && mParkingCamFilePath0.length() > 0 && isFail == false) {

                if (!uploadFile(mParkingCamFilePath0)) {
                    isFail = true;
                    dispFail(mParkingCamFilePath0);
                }
            }

            if (mParkingCamFilePath1 != null && mParkingCamFilePath1.length() > 0 && isFail == false) {

                if (!uploadFile(mParkingCamFilePath1)) {
                    isFail = true;
                    dispFail(mParkingCamFilePath1);
                }
            }

            if (mParkingCamFilePath2 != null && mParkingCamFilePath2.length() > 0 && isFail == false) {

                if (!uploadFile(mParkingCamFilePath2)) {
                    isFail = true;
                    dispFail(mParkingCamFilePath2);
                }
            }

            // Files are renamed on the device only after every upload has succeeded, so a partial
            // set never loses its "_broken" suffix. A failed rename fails the update like an upload.
            // After that, the local copies are deleted, the static download paths and new-version
            // flags are reset, and FTP is stopped.
            if (!isFail && !renameFile()) {
                isFail = true;
                dispFail("rename");
            }
            if(!isFail) {
                deleteUploadedFolder();

                FinevuApp.mFirmwareZipFilePath = "";
                IntroActivity.mbIsNewVersionAvailableFirmware = false;

                FinevuApp.mSafeDriveZipFilePath = "";
                IntroActivity.mbIsNewVersionAvailableSafeDrive = false;

                FinevuApp.mParkingCamZipFilePath = "";
                IntroActivity.mbIsNewVersionAvailableParking = false;

                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_stopFtp(1);


                MainActivity.mbIsUpdateCanceled = false;

                // Create intent to deliver some kind of result data
                Intent result = new Intent();
                // The result is set before finish so the caller receives RESULT_OK with an empty
                // intent.
                setResult(RESULT_OK, result);
                finish();
            }

            return null;
        }

        /**
         * Sends one local file to the server root under its own name and returns true only if the
         * server confirms the store and the number of bytes sent equals the local file length. Any
         * exception returns false.
         */
        protected boolean uploadFile(String filePath) {
            try {

                // Resets the bar to 0% at the start of each file, so the percentage shown is per
                // file, not for the whole set.
                Message msg = new Message();    // 메시지 생성
                Bundle bundle = new Bundle();
                bundle.putInt(KEY_PERCENT, 0);

                msg.setData(bundle);
                msg.what = SEND_PROGRESS;

                // 메시지 전달
                uploadHandler.sendMessage(msg);

                Logger.i(TAG, "[FileUploadTask] Uploading : " + filePath);

                // The name keeps its leading slash: "/data/fw/update.zip" becomes "/update.zip",
                // which is stored in the server root.
                String outFileName = filePath.substring(filePath.lastIndexOf('/'));
                String ip = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP();

                Logger.e(TAG, "# Connecting FTP : " + ip + ":1404");

                // upload
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        NetworkInterface netInterface = NetworkInterface.getByName("wlan0");
                        Enumeration<InetAddress> netAddresses = netInterface.getInetAddresses();
                        while (netAddresses.hasMoreElements()) {
                            InetAddress ip_netAddress = netAddresses.nextElement();
                            if (ip_netAddress instanceof Inet4Address) {
                                Logger.e(TAG, "Bind socket");
                                SocketFactory factory = SocketFactory.getDefault();
                                Socket socket = factory.createSocket();
                                socket.bind(new InetSocketAddress(ip_netAddress, 0));
                                ftpClient.setSocketFactory(factory);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ftpClient.connect(ip, 1404);

                ftpClient.login("root", "");

                File uploadFile = new File(filePath);
                long fileSize = uploadFile.length();
                Logger.d("FileUploadTask", "on going file-->" + filePath );
                // Reads through a 16 KiB buffer and copies in 4 KiB chunks into the client's 100
                // KiB buffer.
                BufferedInputStream bin = new BufferedInputStream(new FileInputStream(uploadFile), 1024 * 16);

                ftpClient.setBufferSize(1024 * 100);
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                // Passive mode makes the client open the data connection to the server.
                ftpClient.enterLocalPassiveMode();

                isCancel = false;

                // Commons Net returns null here when the data connection cannot be opened; the
                // write below then throws and the catch returns false.
                OutputStream bos = ftpClient.storeFileStream(outFileName);

                byte[] buffer = new byte[4096];
                uploadSize = 0;
                while (true) {

                    int bytesRead = bin.read(buffer);
                    if (bytesRead == -1) break;
                    bos.write(buffer, 0, bytesRead);
                    // Flushing each chunk makes uploadSize track bytes handed to the data stream,
                    // not bytes still held in buffers.
                    bos.flush();
                    uploadSize += bytesRead;

                    // calculate the upload file percent
                    int percent = (int) ((uploadSize * 100) / fileSize);

                    // For example, 16384 bytes sent of a 65536-byte file gives 25. A zero-length
                    // file never reaches this division, because the first read returns -1.
                    if (percent >= 0 && percent <= 100) {
                        Message msg1 = new Message();    // 메시지 생성
                        Bundle bundle1 = new Bundle();
                        bundle1.putInt(KEY_PERCENT, percent);

                        msg1.setData(bundle1);
                        msg1.what = SEND_PROGRESS;

                        // 메시지 전달
                        uploadHandler.sendMessage(msg1);

                    }

                    // A cancel is seen only after the current chunk has been written, and it
                    // leaves uploadSize short of fileSize.
                    if (isCancel) {
                        break;
                    }
                }

                bin.close();
                bos.close();
                // completePendingCommand must follow closing the stream returned by
                // storeFileStream. Without it, the server reply is never read and the next command
                // on this client gets out of step. A refused or aborted store fails the upload.
                if (ftpClient.completePendingCommand()) {
                    Logger.i(TAG, "FTP file " + outFileName + " is uploaded successfully.");
                } else {
                    Logger.e(TAG, "FTP file " + outFileName + " is not completed uploading");
                    return false;
                }

                // Success requires the byte count to match exactly; a cancelled or short copy
                // returns false after the server has already acknowledged the store.
                if (uploadSize == fileSize) {
                    if (uploadSize == fileSize) {
                        Logger.d(TAG, filePath + " uploaded size:" + uploadSize);
                    } else {
                        Logger.d(TAG, filePath + " size mismatch uploadSize:" + uploadSize + ", fileSize:" + fileSize);
                    }
                    return true;
                } else {
                    if (isCancel) {
                        Logger.d(TAG, "업로드 취소");
                        return false;
                    } else {
                        Logger.e(TAG, "업로드 실패");
                        return false;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Deletes the local folders even on failure, then shows a dialog whose first button resets
         * the disconnect timer, closes the dialog and finishes; the other two buttons do nothing.
         */
        protected void dispFail(String s) {
            deleteUploadedFolder();
            Logger.e(TAG, "Upload fail :" + s);

            showAlertDialog(R.string.txt_fileupload_fail, new KbjAlertDialogFragment.OnDialogButtonClick() {
                @Override
                public void firstBtnClick(String tag) {
                    resetDisconnectTimer();
                    closeDialog();
                    finish();
                }

                @Override
                public void secondBtnClick(String tag) {

                }

                @Override
                public void thirdBtnClick(String tag) {

                }
            }, "");
        }

        /**
         * Reconnects with the same client and strips the "_broken" marker from every root-level
         * file that carries it. Each successful rename also marks an update in progress and stores
         * the server versions as the device's versions. Returns false when the reconnect, the
         * listing or a rename fails.
         */
        protected boolean renameFile() {
            Logger.i(TAG,"########## Start file name change sequence ##########");
            boolean isRenamed = true;
            try {
                String ip = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP();
                Logger.e(TAG, "# Connecting FTP : " + ip + ":1404");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        NetworkInterface netInterface = NetworkInterface.getByName("wlan0");
                        Enumeration<InetAddress> netAddresses = netInterface.getInetAddresses();
                        while (netAddresses.hasMoreElements()) {
                            InetAddress ip_netAddress = netAddresses.nextElement();
                            if (ip_netAddress instanceof Inet4Address) {
                                Logger.e(TAG, "Bind socket");
                                SocketFactory factory = SocketFactory.getDefault();
                                Socket socket = factory.createSocket();
                                socket.bind(new InetSocketAddress(ip_netAddress, 0));
                                ftpClient.setSocketFactory(factory);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                ftpClient.connect(ip, 1404);
                ftpClient.login("root", "");

                FTPFile[] files = ftpClient.listFiles();

                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {

                        if (files[i].getName().contains("_broken")) {
                            // Assumes a four-character extension right after "_broken":
                            // "fw_broken.zip" (13 characters) keeps ".zip", drops the last 11
                            // characters to get "fw", and becomes "fw.zip".
                            String ext = files[i].getName().substring(files[i].getName().length() - 4, files[i].getName().length());
                            String newName = files[i].getName().substring(0, files[i].getName().length() - 11) + ext;
                            if (ftpClient.rename(files[i].getName(), newName)) {
                                Logger.i(TAG, "FTP : " + files[i].getName() + " renamed to " + newName);

                                Logger.e(TAG, "##### PREF_KEY_FW_VER : "+FinevuApp.firmwareServerVersion);
                                Logger.e(TAG, "##### PREF_KEY_SAFEDRIVE_VER : "+FinevuApp.safeDriveServerVersion);
                                Logger.e(TAG, "##### PREF_KEY_PARKINGCAM_VER : "+FinevuApp.parkingCamServerVersion);

                                // These preference writes repeat with the same values for each
                                // renamed file; if no file carries "_broken", nothing is stored,
                                // yet the method still returns true.
                                MainActivity.mbUpdateing = true;
                                prefManager.setString("PREF_KEY_FW_VER", FinevuApp.firmwareServerVersion);
                                prefManager.setString("PREF_KEY_SAFEDRIVE_VER", FinevuApp.safeDriveServerVersion);
                                prefManager.setString("PREF_KEY_PARKINGCAM_VER", FinevuApp.parkingCamServerVersion);
                            } else {
                                Logger.e(TAG, "FTP file rename fail : " + files[i].getName());
                                isRenamed = false;
                            }
                        }
                    }
                }

                Logger.i(TAG, "############### File name change done ###############");
            }catch (Exception e){
                e.printStackTrace();
                // An exception returns false even if some files were already renamed.
                return false;
            }
            return isRenamed;
        }

        /**
         * Progress goes through uploadHandler instead of publishProgress, so neither this nor
         * onPostExecute does anything beyond the base class.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }

    }

    /**
     * Shows the percent in tv_percent as, for example, "42%", and sets the bar to the same value;
     * it does nothing if the layout has no tv_percent.
     */
    public void uploadProgress(int percent) {
        TextView textView = findViewById(R.id.tv_percent);
        if (textView == null) {
            return;
        }

        textView.setTextColor(Color.parseColor("#ba4b15"));
        textView.setText(percent + "%");
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(percent);

    }

    /**
     * Connection and upload events from the listener interfaces are ignored on this screen.
     */
    @Override
    public void onErrorBrokenChannel() {

    }

    @Override
    public void onErrorTimeout() {

    }

    @Override
    public void onFileUploadComplete() {

    }

    @Override
    public void onFvInfo(Object obj) {

    }

    @Override
    public void onReboot(int rebootTime) {

    }

    @Override
    public void onBusyTime(int type, int busyTime) {

    }

    @Override
    public void onEventStartSession(int sessionId) {

    }

    @Override
    public void onEventStopSession(int sessionId) {

    }

    /**
     * The back button is ignored, so this screen can only be left through finish().
     */
    @Override
    public void onBackPressed() {

    }
}
