package com.solronix.smartfinevu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.network.FineVuConnectionMgr;
import com.solronix.smartfinevu.network.IFineVuConnectionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LiveViewActivity extends BaseActivity implements IFineVuConnectionListener {

    private static final String TAG = LiveViewActivity.class.getSimpleName();
    /**
     * Built during construction on the main thread, so the delayed player start and delayed finish
     * run on the UI thread; onDestroy clears its queue.
     */
    private final Handler handler = new Handler();
    /**
     * Filled by initLayout from the "clientIP" preference; it must be set before VIDEO_URL is
     * formatted, which is why onCreate calls initLayout before the connection check.
     */
    String BLACKBOX_IP;
    RelativeLayout viewLayout;

    String VIDEO_URL = "";
    /**
     * Snapshot of the manager's state, refreshed only in onCreate and the two tab handlers.
     */
    boolean isConnected = false;

    private View player_container;
    private SurfaceView mSurfaceView;
    private VideoView mVideoView;

    private View topMenu;
    private View tabMenu;
    private boolean isFullscreenPlayerView = false;
    /**
     * Padding restored when leaving full screen: 10 dp in pixels, e.g. 30 px at density 3.0.
     */
    private int paddingPx;

    private View mMapInfoLayer;
    private TextView mSpeedTxt;
    private TextView mLatiTxt;
    private TextView mLogiTxt;

    private Thread runWayTraceThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Keeps the display on and turns it on when the activity is shown, so the live view is
            // not interrupted by screen timeout.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            setContentView(R.layout.activity_live_view);

            player_container = findViewById(R.id.player_container);
            mSurfaceView = (SurfaceView) findViewById(R.id.player_surface);
            mVideoView = (VideoView) findViewById(R.id.videoView);

            topMenu = findViewById(R.id.topMenu);
            tabMenu = findViewById(R.id.tabMenu);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            paddingPx = (int) (10 * metrics.density);

            viewLayout = (RelativeLayout) findViewById(R.id.viewLayout);
            viewLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Each call flips the state, so every touch event delivered to this listener
                    // toggles between full screen (menus gone, no padding) and normal layout.
                    isFullscreenPlayerView = !isFullscreenPlayerView;

                    if (isFullscreenPlayerView) {
                        topMenu.setVisibility(View.GONE);
                        tabMenu.setVisibility(View.GONE);
                        viewLayout.setPadding(0, 0, 0, 0);
                    } else {
                        topMenu.setVisibility(View.VISIBLE);
                        tabMenu.setVisibility(View.VISIBLE);
                        viewLayout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
                    }

                    // Returning false does not consume the event, leaving it to the view's own
                    // touch handling.
                    return false;
                }
            });

            mMapInfoLayer = findViewById(R.id.infoLayer);
            mSpeedTxt = (TextView)findViewById(R.id.textView12);
            mLatiTxt = (TextView)findViewById(R.id.textView14);
            mLogiTxt = (TextView)findViewById(R.id.textView16);

            initLayout();

            FineVuConnectionMgr connectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
            // Registering here routes the manager's session and error callbacks to this activity's
            // listener methods below.
            connectionMgr.setCurrentActivity(this);
            connectionMgr.setConnectionListener(this);

            this.isConnected = connectionMgr.isConnected();

            if (this.isConnected) {
                // The front tab uses the same arguments, so opening the screen starts the same
                // stream as tapping front.
                connectionMgr.fv_startRTSP(true, 2);
                VIDEO_URL = String.format("rtsp://%s/live", BLACKBOX_IP);

                showProgressDlg();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDlg();
                        playerConnect(VIDEO_URL);
                    }
                }, 3000);
            } else {
                // With no connection the screen offers only the dialog, whose action closes the
                // activity.
                showDisconnectedDlg(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            // Any failure during setup is only printed, leaving the activity open in whatever
            // state it reached.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        FineVuConnectionMgr connectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
        // When connected, the stream is stopped first and the activity finishes 200 ms later
        // behind a progress dialog instead of through the default back handling.
        if (connectionMgr.isConnected()) {
            connectionMgr.fv_stopRTSP();
            showProgressDlg();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDlg();
                    finish();
                }
            }, 200);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delayed player start and finish are dropped with the screen.
        handler.removeCallbacksAndMessages(null);
    }

    protected void initLayout() {
        // The map info layer starts hidden; llInfoLayer below is made visible instead.
        mMapInfoLayer.setVisibility(View.INVISIBLE);
        updateConnection();
        BLACKBOX_IP = prefManager.getString("clientIP", "192.168.43.54");
        LinearLayout llInfoLayer = (LinearLayout) findViewById(R.id.llInfoLayer);
        llInfoLayer.setVisibility(View.VISIBLE);
    }

    private void updateConnection() {
        // Posted to the UI thread so it can be called both from onCreate and from the connection
        // listener callbacks.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FinevuApp app = FinevuApp.getSharedInstance();
                FineVuConnectionMgr connection = app.getSharedFineVuConnectionMgr();

                if (connection.isConnected()) {
                    findViewById(R.id.icon_connect).setBackgroundResource(R.drawable.icon_sync_o);
                } else {
                    findViewById(R.id.icon_connect).setBackgroundResource(R.drawable.icon_sync_n);
                }
            }
        });
    }

    public void playerConnect(String path) {
        Logger.d(TAG, "play " + path);
        Uri uri = Uri.parse(path);
        mVideoView.setVideoURI(uri);
        mVideoView.setMediaController(null);
        mVideoView.requestFocus();
        // Playback starts only once the player reports it is prepared; no media controller is
        // attached, so the user gets no playback controls.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
    }

    public void Sharing(View v) {
        //현재 View를 비트맵으로 구워줌
        player_container.buildDrawingCache();
        // The cached bitmap reflects what the container last drew.
        Bitmap captureView = player_container.getDrawingCache();

        FileOutputStream fos;
        try {
            // Written to a fixed name at the external storage root, so each share overwrites the
            // previous capture.
            fos = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/capture.jpeg");

            // Quality 100 is the maximum JPEG quality setting.
            captureView.compress(Bitmap.CompressFormat.JPEG,100,fos);
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Shown only when the file was written, because the catch above returns.
        Toast.makeText(getApplicationContext(),"Captured!", Toast.LENGTH_LONG).show();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);  //인스턴스생성
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "공유"); // 전송할 메시지의 제목
        // Shares the file written above as a content URI from the app's FileProvider; a file://
        // URI may not leave the app on Android 7 and later.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, FinevuApp.FILE_PROVIDER, new File(Environment.getExternalStorageDirectory().toString() + "/capture.jpeg"))); //보내고자 하는 정보를 Intent에 담는다.
        // Lets the receiving app read the content URI without holding storage permission itself.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.setType("image/*"); //전송할 타입(mime type)을 설정해 줌

        startActivity(Intent.createChooser(shareIntent, "사진을 공유합니다."));
    }

    public void Capture(View v){
        FinevuApp app = FinevuApp.getSharedInstance();
        FineVuConnectionMgr connection = app.getSharedFineVuConnectionMgr();

        if (connection.isConnected()) {
            // Sent only when connected; otherwise the tap does nothing and no message is shown.
            connection.fv_capturePic();
        }
    }

    public void Record(View v){
        FinevuApp app = FinevuApp.getSharedInstance();
        FineVuConnectionMgr connection = app.getSharedFineVuConnectionMgr();

        if (connection.isConnected()) {
            // Same rule as Capture: without a connection the emergency-record request is silently
            // skipped.
            connection.fv_emergencyRec();
        }
    }

    public void onBtnBackClicked(View m) {
        // The on-screen back button follows the same stop-then-finish path as the hardware back
        // key.
        onBackPressed();
    }

    public void onBtnLiveFrontClicked(View m) {
        findViewById(R.id.btnLiveFront).setBackgroundResource(R.drawable.btn_tab_c);
        findViewById(R.id.btnLiveRear).setBackgroundResource(R.drawable.btn_tab_n);

        if (runWayTraceThread != null) {
            // Only clears the reference; nothing here starts or stops a thread.
            runWayTraceThread = null;
        }

        FineVuConnectionMgr connectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
        this.isConnected = connectionMgr.isConnected();

        if (this.isConnected) {
            // The rear tab differs only in these arguments; the URL is identical, so which stream
            // plays is decided by this call alone.
            connectionMgr.fv_startRTSP(true, 2);
            VIDEO_URL = String.format("rtsp://%s/live", BLACKBOX_IP);

            showProgressDlg();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDlg();
                    playerConnect(VIDEO_URL);
                }
            }, 3000);
        } else {
            showDisconnectedDlg(new Runnable() {
                public void run() {
                    finish();
                }
            });
        }
    }

    public void onBtnLiveRearClicked(View m) {
        findViewById(R.id.btnLiveFront).setBackgroundResource(R.drawable.btn_tab_n);
        findViewById(R.id.btnLiveRear).setBackgroundResource(R.drawable.btn_tab_c);

        if (runWayTraceThread != null) {
            runWayTraceThread = null;
        }

        FineVuConnectionMgr connectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
        this.isConnected = connectionMgr.isConnected();

        if (this.isConnected) {
            // Unlike the front tab, a missing connection here shows a toast and leaves the
            // activity open.
            connectionMgr.fv_startRTSP(false, 3);
            VIDEO_URL = String.format("rtsp://%s/live", BLACKBOX_IP);

            showProgressDlg();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDlg();
                    playerConnect(VIDEO_URL);
                }
            }, 3000);
        } else {
            Toast.makeText(this.getApplicationContext(), R.string.txt_connected_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onEventStartSession(int protocol) {
    }

    @Override
    public void onEventStopSession(int protocol) {
        // Refreshes the sync icon before the dialog so it shows the disconnected state.
        updateConnection();
        showDisconnectedDlg(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onErrorBrokenChannel() {
        // Handled the same way as a stopped session: refresh the icon, then offer a dialog that
        // finishes the screen.
        updateConnection();
        showDisconnectedDlg(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    /**
     * Timeouts, device info and reboot notices are received but cause no action here.
     */
    @Override
    public void onErrorTimeout() {
    }

    @Override
    public void onFvInfo(Object info) {
    }

    @Override
    public void onBusyTime(final int operation, final int busyTime) {
        // Show progress for the reported busy time (seconds)
        if (4130 == operation && 0 < busyTime) {
            showProgressDlg();
            // Uses the base activity's runnableHandler rather than this class's handler, so
            // onDestroy does not cancel it; a busyTime of 5 keeps the dialog for 5000 ms.
            runnableHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDlg();
                }
            }, busyTime * 1000);
        }
    }

    @Override
    public void onReboot(int cmdId) {
    }
}
