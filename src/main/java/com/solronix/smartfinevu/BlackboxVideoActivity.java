/*
 * Lists the video files stored on the connected recorder, one recording category and one camera at
 * a time. Tab handlers set fileType and ask the shared FineVuConnectionMgr for that category's
 * list. onFileList parses the JSON reply into filelist, sorts it and posts DataSetRunnable to the
 * main-thread Handler, which filters by nCameraType and hands the result to the adapter and the
 * app object. The activity registers itself as the manager's connection and file-list listener in
 * onCreate, after the adapter exists, and closes itself through a dialog when the session stops or
 * the channel breaks. An image pager fragment can be laid over the content and removed again by
 * its tag.
 */
package com.solronix.smartfinevu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.smartfinevu.Data.VideoFileData;
import com.solronix.smartfinevu.adapter.FileListAdapter;
import com.solronix.smartfinevu.fragment.ImagePagerFragment;
import com.solronix.smartfinevu.network.FineVuConnectionMgr;
import com.solronix.smartfinevu.network.IFineVuConnectionListener;
import com.solronix.smartfinevu.network.IFineVuFileListListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlackboxVideoActivity extends BaseActivity implements ImagePagerFragment.onClickEvent, IFineVuConnectionListener, IFineVuFileListListener {
    /**
     * Read from preferences under "clientIP" in onCreate, with a fixed fallback when the key is
     * absent; the file-list requests below go through the shared connection manager instead.
     */
    String BLACKBOX_IP;
    private FileListAdapter adapter;
    private ListView mFileView;
    /**
     * Camera whose files are shown: 0 keeps entries tagged from "_F_" names and 1 those from "_R_"
     * names; it is read only when a list arrives, in setFileListforCamera.
     */
    int nCameraType = 0;     // 0 : front

    /**
     * Every valid entry of the last reply for the current category, both cameras, newest first;
     * cleared at the start of each onFileList.
     */
    ArrayList<VideoFileData> filelist = new ArrayList<>();

    /**
     * Subset of filelist for nCameraType; the same list object is cleared and refilled in place on
     * each update, not replaced.
     */
    ArrayList<VideoFileData> fileListforCamera = new ArrayList<>();

    /**
     * Created in onCreate on the main thread, so runnables posted from onFileList run on the main
     * thread.
     */
    Handler handler;

    DataSetRunnable dataSetRunnable;
    /**
     * Category of the last request; onFileList stamps it on every entry it builds, so it must be
     * set before the request goes out.
     */
    String fileType;

    /**
     * True between onPause and onResume; the disconnect callbacks use it to choose between an
     * immediate and a delayed dialog.
     */
    boolean isPause = false;

    /**
     * Shows a short toast when the "insufficient_space" local broadcast arrives; it is registered
     * in onCreate and unregistered in onDestroy, so it only acts while this activity exists.
     */
    BroadcastReceiver insufficientSpaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.solronix.finevudev.insufficient_space")) {
                //보여주면 되는 것
                Toast.makeText(getApplicationContext(), getString(R.string.txt_filedownload_insufficient_space), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on and lets it turn the screen on while this list is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_blackbox_video);

        BLACKBOX_IP = prefManager.getString("clientIP", "192.168.43.54");

        FineVuConnectionMgr mgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();

        fileType = "normal";

        handler = new Handler();
        dataSetRunnable = new DataSetRunnable();

        // initLayout must run before the listeners are set and the first list is requested,
        // because a reply ends in adapter.setData and mFileView.setAdapter, which need both to
        // exist.
        initLayout();
        LocalBroadcastManager.getInstance(this).registerReceiver(insufficientSpaceReceiver, new IntentFilter("com.solronix.finevudev.insufficient_space"));
        mgr.setCurrentActivity(this);
        mgr.setConnectionListener(this);
        mgr.setFileListListener(this);

        // The screen opens on the Normal category; with no connection, nothing is requested and
        // the list stays empty.
        loadBlackboxNormalFileList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws rows from the adapter's current data, which may have been replaced while the
        // activity was paused.
        adapter.notifyDataSetChanged();
        isPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        isPause = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would still hold this
        // activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(insufficientSpaceReceiver);
    }

    /**
     * Sets the connection icon, then creates the adapter and attaches it to the list view; both
     * are used by every later list update.
     */
    protected void initLayout() {
        updateConnection();

        adapter = new FileListAdapter(this);

        mFileView = (ListView) findViewById(R.id.lvFileList);
        mFileView.setAdapter(adapter);
    }

    /**
     * Picks the synced or not-synced icon from the manager's current state; wrapped in
     * runOnUiThread so callers off the main thread can use it, and on the main thread it runs at
     * once.
     */
    private void updateConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
                    findViewById(R.id.icon_connect).setBackgroundResource(R.drawable.icon_sync_o);
                } else {
                    findViewById(R.id.icon_connect).setBackgroundResource(R.drawable.icon_sync_n);
                }
            }
        });
    }

    /**
     * Lays an ImagePagerFragment over the whole content under the tag "imageView", reusing a
     * fragment already under that tag and giving a new one this activity's intent extras;
     * onClickEvent removes it by the same tag.
     */
    public void kbjTest(View v) {

        String tag = "imageView";

        Fragment imageFragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (imageFragment == null) {
            imageFragment = new ImagePagerFragment();
            imageFragment.setArguments(this.getIntent().getExtras());
        }

        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, imageFragment, tag).commit();
    }



    //---------------------------------------------------------------------
    public void onBtnBackClicked(View v) {
        onBackPressed();
    }

    //---------------------------------------------------------------------
    public void onBtnLiveFrontClicked(View v) {
        // Switching camera also resets the category tabs to Normal and asks for the Normal list
        // again; the new camera filter is applied when that reply arrives.
        nCameraType = 0;

        findViewById(R.id.btnLiveFront).setBackgroundResource(R.drawable.btn_tab_c);
        findViewById(R.id.btnLiveRear).setBackgroundResource(R.drawable.btn_tab_n);

        findViewById(R.id.btnNormal).setBackgroundResource(R.drawable.tab01_normal_o);
        findViewById(R.id.btnParking).setBackgroundResource(R.drawable.tab03_parking_n);
        findViewById(R.id.btnEvent).setBackgroundResource(R.drawable.tab02_event_n);
        findViewById(R.id.btnMotion).setBackgroundResource(R.drawable.tab04_motion_n);
        findViewById(R.id.btnCamcoder).setBackgroundResource(R.drawable.tab05_camcoder_n);
        findViewById(R.id.btnMyFolder).setBackgroundResource(R.drawable.tab06_myfolder_n);

        loadBlackboxNormalFileList();
    }

    public void onBtnLiveRearClicked(View v) {
        // Same as the front tab but selects camera 1; the Normal list is requested again even if
        // another category was open.
        nCameraType = 1;

        findViewById(R.id.btnLiveFront).setBackgroundResource(R.drawable.btn_tab_n);
        findViewById(R.id.btnLiveRear).setBackgroundResource(R.drawable.btn_tab_c);

        findViewById(R.id.btnNormal).setBackgroundResource(R.drawable.tab01_normal_o);
        findViewById(R.id.btnParking).setBackgroundResource(R.drawable.tab03_parking_n);
        findViewById(R.id.btnEvent).setBackgroundResource(R.drawable.tab02_event_n);
        findViewById(R.id.btnMotion).setBackgroundResource(R.drawable.tab04_motion_n);
        findViewById(R.id.btnCamcoder).setBackgroundResource(R.drawable.tab05_camcoder_n);
        findViewById(R.id.btnMyFolder).setBackgroundResource(R.drawable.tab06_myfolder_n);
        loadBlackboxNormalFileList();
    }

    //-----------------------------------------------------------------
    //
    // Normal video 파일 리스트를 내려 받습니다.
    //
    //-----------------------------------------------------------------
    private void loadBlackboxNormalFileList() {      // Normal
        // The number passed to fv_fileList selects the category: 0 here, 2 for parking, 1 for
        // event, 3 for motion, 4 for camcorder and 5 for my folder, as the methods below show.
        fileType = "normal";

        if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected())
            FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_fileList(0);
    }

    //-----------------------------------------------------------------
    //
    // Parking video 파일 리스트를 내려 받습니다.
    //
    //-----------------------------------------------------------------
    private void loadBlackboxParkingFileList() {     // Parking
        fileType = "parking";

        if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected())
            FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_fileList(2);
    }

    //-----------------------------------------------------------------
    //
    // Event video 파일 리스트를 내려 받습니다.
    //
    //-----------------------------------------------------------------
    private void loadBlackboxEventFileList() {      // Event
        fileType = "event";

        if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected())
            FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_fileList(1);
    }

    //-----------------------------------------------------------------
    //
    // Motion video 파일 리스트를 내려 받습니다.
    //
    //-----------------------------------------------------------------
    private void loadBlackboxMotionFileList() {      // Motion
        fileType = "motion";

        if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected())
            FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_fileList(3);
    }

    //-----------------------------------------------------------------
    //
    // Camcoder video 파일 리스트를 내려 받습니다.
    //
    //-----------------------------------------------------------------
    private void loadBlackboxCamcorderFileList() {      // Camcoder
        fileType = "camcorder";

        if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected())
            FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_fileList(4);
    }

    //-----------------------------------------------------------------
    //
    // Myfoler video 파일 리스트를 내려 받습니다.
    //
    //-----------------------------------------------------------------
    private void loadBlackboxMyFolderFileList() {      // Myfolder
        fileType = "myfolder";

        if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected())
            FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_fileList(5);
    }

    /**
     * Each category handler highlights its own tab, turns the other five off and asks for that
     * category's list; the camera tabs are left as they are.
     */
    public void onBtnNomalClicked(View v) {      // Normal
        findViewById(R.id.btnNormal).setBackgroundResource(R.drawable.tab01_normal_o);
        findViewById(R.id.btnParking).setBackgroundResource(R.drawable.tab03_parking_n);
        findViewById(R.id.btnEvent).setBackgroundResource(R.drawable.tab02_event_n);
        findViewById(R.id.btnMotion).setBackgroundResource(R.drawable.tab04_motion_n);
        findViewById(R.id.btnCamcoder).setBackgroundResource(R.drawable.tab05_camcoder_n);
        findViewById(R.id.btnMyFolder).setBackgroundResource(R.drawable.tab06_myfolder_n);

        loadBlackboxNormalFileList();
    }

    public void onBtnParkingClicked(View v) {      // Parking
        findViewById(R.id.btnNormal).setBackgroundResource(R.drawable.tab01_normal_n);
        findViewById(R.id.btnParking).setBackgroundResource(R.drawable.tab03_parking_o);
        findViewById(R.id.btnEvent).setBackgroundResource(R.drawable.tab02_event_n);
        findViewById(R.id.btnMotion).setBackgroundResource(R.drawable.tab04_motion_n);
        findViewById(R.id.btnCamcoder).setBackgroundResource(R.drawable.tab05_camcoder_n);
        findViewById(R.id.btnMyFolder).setBackgroundResource(R.drawable.tab06_myfolder_n);

        loadBlackboxParkingFileList();
    }

    public void onBtnEventClicked(View v) {      // Event
        findViewById(R.id.btnNormal).setBackgroundResource(R.drawable.tab01_normal_n);
        findViewById(R.id.btnParking).setBackgroundResource(R.drawable.tab03_parking_n);
        findViewById(R.id.btnEvent).setBackgroundResource(R.drawable.tab02_event_o);
        findViewById(R.id.btnMotion).setBackgroundResource(R.drawable.tab04_motion_n);
        findViewById(R.id.btnCamcoder).setBackgroundResource(R.drawable.tab05_camcoder_n);
        findViewById(R.id.btnMyFolder).setBackgroundResource(R.drawable.tab06_myfolder_n);

        loadBlackboxEventFileList();
    }

    public void onBtnMotionClicked(View v) {     // Motion
        findViewById(R.id.btnNormal).setBackgroundResource(R.drawable.tab01_normal_n);
        findViewById(R.id.btnParking).setBackgroundResource(R.drawable.tab03_parking_n);
        findViewById(R.id.btnEvent).setBackgroundResource(R.drawable.tab02_event_n);
        findViewById(R.id.btnMotion).setBackgroundResource(R.drawable.tab04_motion_o);
        findViewById(R.id.btnCamcoder).setBackgroundResource(R.drawable.tab05_camcoder_n);
        findViewById(R.id.btnMyFolder).setBackgroundResource(R.drawable.tab06_myfolder_n);

        loadBlackboxMotionFileList();
    }

    public void onBtnCamcoderClicked(View v) {   // Camcoder
        findViewById(R.id.btnNormal).setBackgroundResource(R.drawable.tab01_normal_n);
        findViewById(R.id.btnParking).setBackgroundResource(R.drawable.tab03_parking_n);
        findViewById(R.id.btnEvent).setBackgroundResource(R.drawable.tab02_event_n);
        findViewById(R.id.btnMotion).setBackgroundResource(R.drawable.tab04_motion_n);
        findViewById(R.id.btnCamcoder).setBackgroundResource(R.drawable.tab05_camcoder_o);
        findViewById(R.id.btnMyFolder).setBackgroundResource(R.drawable.tab06_myfolder_n);

        loadBlackboxCamcorderFileList();
    }

    public void onBtnMyFolderClicked(View v) {   // My folder
        findViewById(R.id.btnNormal).setBackgroundResource(R.drawable.tab01_normal_n);
        findViewById(R.id.btnParking).setBackgroundResource(R.drawable.tab03_parking_n);
        findViewById(R.id.btnEvent).setBackgroundResource(R.drawable.tab02_event_n);
        findViewById(R.id.btnMotion).setBackgroundResource(R.drawable.tab04_motion_n);
        findViewById(R.id.btnCamcoder).setBackgroundResource(R.drawable.tab05_camcoder_n);
        findViewById(R.id.btnMyFolder).setBackgroundResource(R.drawable.tab06_myfolder_o);

        loadBlackboxMyFolderFileList();
    }

    /**
     * Runs on the main thread through DataSetRunnable; filters by camera, stores the result in the
     * app object, gives it to the adapter and sets the adapter on the list view again so the list
     * redraws.
     */
    public void SetFileData() {
        setFileListforCamera(nCameraType);
        FinevuApp.getSharedInstance().setVideoFileList(fileListforCamera);
        adapter.setData(fileListforCamera);
        mFileView.setAdapter(adapter);
    }


    @Override
    public void onClickEvent() {
        // Closes the pager opened by kbjTest; the tag must match the one used there, and nothing
        // happens if no pager is showing.
        Fragment imageFragment = getSupportFragmentManager().findFragmentByTag("imageView");
        if (imageFragment != null) getSupportFragmentManager().beginTransaction().remove(imageFragment).commit();
    }

    /**
     * Connection callbacks
     */
    @Override
    public void onEventStartSession(int result) {

    }

    @Override
    public void onEventStopSession(int result) {
        // Refreshes the icon first, then offers the disconnect dialog whose action finishes this
        // activity.
        updateConnection();

        // When paused, a local "disconnected" broadcast goes out at once and the dialog is posted
        // through runnableHandler to appear 1000 ms later; when in front, the dialog is shown
        // straight away.
        if (isPause) {
            Intent it = new Intent("com.solronix.finevu.disconnected");
            LocalBroadcastManager.getInstance(this).sendBroadcast(it);

            runnableHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDisconnectedDlg(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }, 1000);
        } else {
            showDisconnectedDlg(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    public void onErrorBrokenChannel() {
        // Handles a broken channel exactly as a stopped session: icon refresh, then the paused or
        // immediate disconnect dialog.
        updateConnection();

        if (isPause) {
            Intent it = new Intent("com.solronix.finevu.disconnected");
            LocalBroadcastManager.getInstance(this).sendBroadcast(it);

            runnableHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDisconnectedDlg(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }, 1000);
        } else {
            showDisconnectedDlg(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    public void onErrorTimeout() {

    }

    @Override
    public void onBusyTime(int reserved, int leftSecond) {

    }

    @Override
    public void onReboot(int reserved_for_future) {

    }

    @Override
    public void onFvInfo(Object fv_info) {

    }

    /**
     * File list callback
     */
    @Override
    public void onFileList(JSONObject filelist_data) {
        // Reply shape: an optional "param" string handed to the adapter as its containing path,
        // and a "listing" array whose items each have one key, the file name, mapped to an info
        // string that starts with the size followed by " bytes".
        filelist.clear();

        try {
            if (filelist_data.has("param"))
                adapter.setContainPath(filelist_data.getString("param"));

            JSONArray listing = filelist_data.getJSONArray("listing");
            JSONObject file_item;
            JSONArray file_names;

            for (int i = 0; i < listing.length(); i++) {
                file_item = listing.getJSONObject(i);
                file_names = file_item.names();

                // Items with no key are skipped; for items with several keys only the first name
                // is used.
                if (file_names.length() <= 0) continue;

                VideoFileData videoFile = new VideoFileData();
                videoFile.setFileType(fileType);

                String fileName = file_names.getString(0);

                if (isValidFilename(fileName)) {
                    // A name containing both "_F_" and "_R_" ends up as camera 1, since the rear
                    // check runs second.
                    if(fileName.contains("_F_")) {
                        videoFile.setCameraType(0);
                    }
                    if(fileName.contains("_R_")) {
                        videoFile.setCameraType(1);
                    }

                    videoFile.setFileName(fileName);

                    String info = file_item.getString(fileName);

                    // The size is the text before " bytes", for example "1048576 bytes" gives
                    // 1048576; if " bytes" is missing or the number does not parse, the exception
                    // leaves the loop, the list keeps only the earlier entries and no update is
                    // posted.
                    String file_size_string = info.substring(0, info.indexOf(" bytes"));
                    videoFile.setFileSize( Long.parseLong(file_size_string));
                    filelist.add(videoFile);
                }
            }

            // newest first (names start with the recording date and time)
            Collections.sort(filelist, new Comparator<VideoFileData>() {
                @Override
                public int compare(VideoFileData f1, VideoFileData f2) {
                    // Reversed string order; the digit fields have fixed width, so text order and
                    // time order agree.
                    return f2.getFileName().compareTo(f1.getFileName());
                }
            });

            // The list is built on the callback's thread and shown only through this post, so the
            // adapter is touched on the main thread.
            handler.post(dataSetRunnable);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts names like "11112233-04h05m06s_R_E.mp4": eight digits, a dash, two digits each
     * before h, m and s, an underscore, the camera letter, an underscore, one uppercase letter and
     * the mp4 extension.
     */
    boolean isValidFilename(String file_name) {
        if (!file_name.endsWith("mp4")) return false;

        boolean okay = true;
        String filename_format = "\\d\\d\\d\\d\\d\\d\\d\\d-\\d\\dh\\d\\dm\\d\\ds_[F|R]_[A-Z]\\.[m|M][p|P]4";

        okay = file_name.matches(filename_format);

        // Names containing "_myN." are checked against a second pattern whose result replaces the
        // first, so "11112233-04h05m06s_F_myN.mp4" is accepted even though "myN" is not one
        // uppercase letter.
        if (file_name.contains("_myN."))
            okay= file_name.matches("\\d\\d\\d\\d\\d\\d\\d\\d-\\d\\dh\\d\\dm\\d\\ds_[F|R]_myN\\.[m|M][p|P]4");

        return okay;
    }

    /**
     * Copies, in order, the filelist entries whose camera type equals camNum; entries whose camera
     * type was never set keep whatever VideoFileData starts with.
     */
    private void setFileListforCamera(int camNum) {
        fileListforCamera.clear();
        for(int i = 0; i < filelist.size(); i++) {
            VideoFileData sVideoFileData = filelist.get(i);
            if(sVideoFileData.getCameraType() == camNum) {
                fileListforCamera.add(sVideoFileData);
            }
        }
    }

    /**
     * Single reused instance posted to handler by onFileList; each run rebuilds the shown list
     * from the current filelist and nCameraType.
     */
    public class DataSetRunnable implements Runnable {
        @Override
        public void run() {
            SetFileData();
        }
    }
}
