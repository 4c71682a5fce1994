/*
 * Runs the home screen that joins the phone to a device's Wi-Fi access point, opens a session with
 * it through the shared FineVuConnectionMgr, and routes menu taps to the other screens. onCreate
 * sets up Firebase, the layout and a polling thread, then calls connectApBBX, which registers
 * receivers for Wi-Fi state, scan results and connectivity. A scan result that matches the saved
 * SSID leads to connectWifi; on API 28+ a network callback then binds the process to that Wi-Fi
 * network before sendStartSession. The polling thread checks reachability about once a second and,
 * on API 28+, drives a socket-state machine held in static FinevuApp fields. Manager callbacks
 * update preferences and the model and serial labels, and onDestroy unregisters everything,
 * restores Wi-Fi and kills the process.
 */
package com.solronix.smartfinevu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.smartfinevu.Data.ConfigData;
import com.solronix.smartfinevu.Data.DeviceInfo;
import com.solronix.smartfinevu.common.FirebaseEventAPI;
import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.common.PrefManager;
import com.solronix.smartfinevu.common.Utils;
import com.solronix.smartfinevu.fragment.KbjAlertDialogFragment;
import com.solronix.smartfinevu.network.FineVuConnectionMgr;
import com.solronix.smartfinevu.network.IFineVuConnectionListener;
import com.solronix.smartfinevu.network.IFineVuRegListener;
import com.solronix.smartfinevu.network.IFineVuRegSN_PWListener;
import com.solronix.smartfinevu.network.IFineVuSettingsListener;
import com.solronix.smartfinevu.network.NetworkStateReceiver;
import com.solronix.smartfinevu.receiver.WifiStateChangeReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Registers itself as the connection, SN/PW registration, registration and settings listener of
 * the shared manager in onResume, and as the NetworkStateReceiver listener in connectApBBX.
 * Manager callbacks can therefore arrive on non-UI threads, which is why screen updates go through
 * runOnUiThread or a handler.
 */
public class MainActivity extends BaseActivity implements View.OnTouchListener, Observer, IFineVuConnectionListener, IFineVuRegSN_PWListener, NetworkStateReceiver.NetworkStateReceiverListener, IFineVuRegListener, IFineVuSettingsListener {

    /**
     * TCP port that IncomingPortMonitorable binds on all local addresses to receive one text line
     * per incoming connection.
     */
    public static final int SERVERPORT = 1401;
    /**
     * Message code that the port monitor thread sends to incomingPortMessageHandler; any message
     * with another code is passed to the superclass untouched.
     */
    protected static final int MSG_ID = 0x1337;
    private static final String TAG = "MainActivity";
    /**
     * Static flag written by the Firebase listener in init_Firebase. When true, onFvConfigData may
     * send the speaker setting event once.
     */
    public static Boolean mbUploadSettingLog = false;
    /**
     * Static handle to the live instance: set first thing in onCreate, cleared in onDestroy,
     * returned by getInstance. It is null before creation and after destruction.
     */
    private static MainActivity mMainActivity;
    /**
     * When set, onResume clears it and reruns startWithSelectedModel, and saveModelName skips
     * writing the model preference.
     */
    public static boolean mbModelReseet = false;
    /**
     * Set to true when the back key is pressed while the update progress dialog is showing;
     * nothing in this class sets it back to false.
     */
    public static boolean mbIsUpdateCanceled = false;
    /**
     * Cleared in onEventStopSession, so a dropped session ends any update marked as ongoing.
     */
    public static boolean mbUpdateing = false;
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static DatabaseReference mDatabase;
    /**
     * Navigation deferred by a menu tap made while no session is up. After onRegisterResult's
     * "connected" popup closes, it runs only if the manager still reports a connection. It is set
     * to null before the connect prompt raised by an incoming serial, so that prompt never
     * triggers navigation.
     */
    Runnable actionRunnable;
    ImageView btn_mainLive;
    ImageView btn_mainBPVideo;
    ImageView btn_mainBPSetting;
    ImageView btn_mainEtcService;
    ImageView btn_mainEtc;
    ImageView iv_mainLive;
    ImageView iv_mainBPVideo;
    ImageView iv_mainBPSetting;
    ImageView iv_mainEtcService;
    ImageView iv_mainEtc;
    ImageView iv_mainConnected;
    ImageView btn_register;
    TextView tvModel;
    TextView tvSerial;
    /**
     * Serial read from the incoming port while registering; saved as "SN" when registration
     * succeeds and passed to startSoftAp.
     */
    String bbxSerial;
    /**
     * Derived from bbxSerial by generatePassword in the message handler, saved as "PW" on success
     * and used with the serial to start the soft AP.
     */
    String bbxPassword;
    /**
     * Shared between the monitor thread, which creates and binds it, and
     * stopIncomingPortMonitorThread, which closes it to end a blocked accept.
     */
    ServerSocket serverSocket = null;
    /**
     * Last line read by the monitor thread, with NUL characters removed. The UI handler reads it
     * from this field, not from the Message, so a later connection overwrites a value that has not
     * been handled yet.
     */
    String mClientMsg = "";
    Thread incomingPortMonitorThread = null;
    /**
     * True only between onResume and onPause. The monitor thread uses it to choose between the
     * in-activity handler and a local broadcast.
     */
    Boolean isActive = false;
    /**
     * Suppresses the "disconnected" dialog when this class stops the session itself (back press,
     * hotspot restart). onRegisterResult clears it after a successful connect.
     */
    boolean isNotShowDisconnected = false;
    boolean isFirstNotiLaunched = false;
    /**
     * Loop condition of checkClientsThread; after it turns false the thread finishes its current
     * pass, at most about one second later, and ends.
     */
    boolean isCheckClientsThreadAlive = false;
    boolean isConnectedPopupShown = false;
    /**
     * Allows at most one update prompt from checkFirmwareVersions per activity instance, whether
     * for firmware or for safe-drive data.
     */
    boolean isFirstFirmwareChecked = false;
    /**
     * Debounce flag for sendStartSession; it stays true for 3 seconds after each session start it
     * lets through.
     */
    private boolean mbsendStartSession = false;
    /**
     * Null whenever no update progress dialog is showing; showUpdateProgressDlg and
     * dismissUpdateProgressDlg keep it that way.
     */
    private ProgressDialog mUpdateProgDlg = null;
    private CheckBox mcbX1000notice;
    /**
     * Created during field initialisation, so it is bound to the main looper of the thread that
     * builds the activity. The monitor thread uses it to move work onto the UI thread.
     */
    Handler incomingPortMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ID) {
                // Incoming serials are ignored while a session is already up. Otherwise the line
                // is treated as a serial to confirm during registration, or as a cue to offer a
                // connection.
                if (!FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
                    if (isOngoingRegister) {
                        bbxSerial = mClientMsg;
                        // generatePassword must be called before the confirm dialog, because
                        // stopSessionAndRestartHotspot later uses this value.
                        bbxPassword = generatePassword(bbxSerial);
                        Logger.i("bbxPassword: ****");
                        showConfirmSerialDialog(bbxSerial);
                    } else {
                        // The prompt is shown only when the screen is in front and no first
                        // notification has been launched, so dialogs are not stacked from the
                        // background.
                        if (!isFirstNotiLaunched && isActive) {
                            actionRunnable = null;
                            showConnectDlg();
                        }
                    }
                }
            }
            super.handleMessage(msg);
        }
    };
    private WifiManager mWifiManager;
    /**
     * Handles scan completions. connectApBBX and initWIFIScan register it; getWIFIScanResult
     * unregisters it on API 28+ once the saved access point is found, and onDestroy also
     * unregisters it.
     */
    private BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // getAction is compared against scan-results-available only, so any other broadcast
            // delivered here is ignored.
            if (!action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                return;
            }
            // Scan results are processed only while no session exists, so a scan completing during
            // a session does not start a reconnect.
            if (!FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
                getWIFIScanResult();
            }
        }
    };
    /**
     * A single Thread object created with the activity. startCheckClientsThread starts it in
     * onCreate, and a Thread can be started only once, so it cannot be restarted after
     * stopCheckClientsThread.
     */
    Thread checkClientsThread = new Thread(new Runnable() {
        public void run() {
            // Time of the last five-second tick; the periodic work compares against it.
            long executedMillis = System.currentTimeMillis();
            long connectedMillis;

            // Counts consecutive one-second passes spent in the WIFI_CONNECTING state; it resets
            // whenever that state is left.
            int retryCount = 0;
            // On API 28+ the loop also tracks the current SSID and drives the socket-state
            // machine. On older versions it only runs the periodic info request and the
            // reachability check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                while (isCheckClientsThreadAlive) {
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    if (wifiInfo.getSSID() != null) {
                        // getSSID returns the name wrapped in double quotes for normal SSIDs, so
                        // the quotes are stripped before it is stored in mSsid, which the network
                        // callback in startWiFiFixListener reads.
                        String currSSID = wifiInfo.getSSID().replace("\"", "");
                        Logger.d(TAG, "Connected AP : " + currSSID + " / " + Utils.wifiIpAddress(getApplicationContext()));
                        mSsid = currSSID;
                    }

                    connectedMillis = System.currentTimeMillis();
                    // A strict greater-than check. With one-second pacing, a pass exactly 5000 ms
                    // after the last tick does not qualify, so the tick usually lands on the next
                    // pass, about every five to six seconds.
                    if (connectedMillis - executedMillis > 5000) {
                        executedMillis = connectedMillis;
                        // Flushes buffered log output on each tick, whether or not a session is
                        // up.
                        Logger.flush();

                        if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected())
                        {
                            // While isTimeoutUserAction is set, the periodic fv_info request is
                            // skipped, but the loop keeps running.
                            if (!isTimeoutUserAction) {
                                Logger.d(TAG, "##### Send fv_info");
                                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_info();
                            }
                        } else {
                            // Without a session, the tick only refreshes the sync icon and the
                            // "Unconnected" label.
                            updateConnection();
                        }
                    }
                    long checkExecutedMillis = System.currentTimeMillis();
                    {
                        // The reachability check and the state machine below are timed together,
                        // so the sleep at the end of the pass can subtract their duration.
                        isBBXReachable = checkBlackboxConnection();
                        try {
                            if (!FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
                                String strFirevuIP;
                                strFirevuIP = Utils.wifiIpAddress(getApplicationContext());
                                // The session is attempted only when the phone's own Wi-Fi address
                                // is in the 192.168.42.x range, the same range as the default
                                // device IP used below.
                                if (strFirevuIP != null && strFirevuIP.contains("192.168.42.")) {
                                    Logger.e(TAG, "WIFI_SOCKET_STATE : " + FinevuApp.WIFI_SOCKET_STATE);

                                    // DISCONNECTED moves to CONNECTING and sends startSession.
                                    // CONNECTING waits up to three passes and then drops Wi-Fi and
                                    // returns to DISCONNECTED, so the next pass retries. Either
                                    // exception state also drops Wi-Fi and returns to
                                    // DISCONNECTED. Any other state is left unchanged.
                                    switch (FinevuApp.WIFI_SOCKET_STATE) {
                                        case FinevuApp.WIFI_DISCONNECTED:
                                            FinevuApp.WIFI_SOCKET_STATE = FinevuApp.WIFI_CONNECTING;
                                            Log.d(TAG, "Send startSession");
                                            FineVuConnectionMgr revuConnMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
                                            revuConnMgr.setWifiIP(prefManager.getString("PREF_KEY_DASHCAM_IP", "192.168.42.1"));
                                            revuConnMgr.startSession();
                                            retryCount = 0;
                                            break;
                                        case FinevuApp.WIFI_CONNECTING:
                                            retryCount++;
                                            // Example: a session is sent, then three passes in a
                                            // row see CONNECTING. retryCount goes 1, 2, 3, and on
                                            // the third pass, about three seconds after sending,
                                            // Wi-Fi is disconnected.
                                            if (retryCount >= 3) {
                                                Logger.e(TAG, "Connection time out");
                                                mWifiManager.disconnect();
                                                FinevuApp.WIFI_SOCKET_STATE = FinevuApp.WIFI_DISCONNECTED;
                                                retryCount = 0;
                                            }
                                            break;
                                        case FinevuApp.WIFI_EXCEPTION_NOROUTE:
                                        case FinevuApp.WIFI_EXCEPTION_CONNECT:
                                            FinevuApp.WIFI_SOCKET_STATE = FinevuApp.WIFI_DISCONNECTED;
                                            mWifiManager.disconnect();
                                            retryCount = 0;
                                            break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any exception here is printed and the loop carries on, so one bad
                            // pass does not end the thread.
                            e.printStackTrace();
                        }
                    }

                    // Covers only the reachability check and state machine, not the five-second
                    // tick work above it.
                    long checkTotalTime = System.currentTimeMillis() - checkExecutedMillis;
                    // Pushes the latest reachability to the manager on every pass; onTouch also
                    // reads isBBXReachable to decide between the connect prompt and the
                    // disconnected dialog.
                    FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().setBBXReachable(isBBXReachable);
                    if (!isBBXReachable) {
                        Logger.e(TAG, "BBX " + FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP() + " not reachable");
                    } else {
                        Logger.d(TAG, "BBX " + FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP() + " is reachable");
                    }
                    try {
                        // Pads each pass to about one second. For example, a check taking 300 ms
                        // sleeps 700 ms, while a check taking 1200 ms sleeps 0 ms.
                        Thread.sleep(checkTotalTime > 1000 ? 0 : 1000 - checkTotalTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                executedMillis = System.currentTimeMillis();
                // The pre-API-28 loop uses the same five-second tick and one-second pacing,
                // without SSID tracking or the socket-state machine.
                while (isCheckClientsThreadAlive) {
                    connectedMillis = System.currentTimeMillis();
                    if (connectedMillis - executedMillis > 5000) {
                        executedMillis = connectedMillis;
                        Logger.flush();

                        if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected())
                        {
                            if (!isTimeoutUserAction) {
                                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_info();
                            }
                        } else {
                            updateConnection();
                        }
                    }

                    long checkExecutedMillis = System.currentTimeMillis();
                    {
                        isBBXReachable = checkBlackboxConnection();
                    }
                    long checkTotalTime = System.currentTimeMillis() - checkExecutedMillis;
                    FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().setBBXReachable(isBBXReachable);
                    if (!isBBXReachable) {
                        Logger.e(TAG, "BBX " + FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP() + " not reachable");
                    } else {
                        Logger.d(TAG, "BBX " + FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP() + " is reachable");
                    }
                    try {
                        Thread.sleep(checkTotalTime > 1000 ? 0 : 1000 - checkTotalTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    });
    /**
     * Request code that onRequestPermissionsResult matches to find the location permission result.
     */
    private final int MY_PERMISSIONS_REQUEST = 100;
    private WifiStateChangeReceiver mWifiStateChangeReceiver;
    /**
     * Last SSID seen, with quotes removed. Both the polling thread and wifiConnected write it, and
     * the network callback reads it to decide whether to bind.
     */
    private String mSsid;
    /**
     * Loop flag for IncomingPortMonitorable; stopIncomingPortMonitorThread clears it.
     */
    private boolean isAliveIncomingPortMonitorThread = false;
    private NetworkStateReceiver mNetworkStateReceiver;
    private ConnectivityManager connectivityManager;

    /**
     * Returns null until init_Firebase in onCreate has created the instance, and stays null if
     * that setup threw.
     */
    public static FirebaseAnalytics getmFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any other setup so that getInstance works for code that runs during
        // initialisation.
        mMainActivity = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Runs before startWithSelectedModel, which may switch Wi-Fi on. restoreWifi in onDestroy
        // later sets Wi-Fi from the wifi_org_state preference.
        wifiOrgStateSave();

        init_Firebase();
        Window w = getWindow();

        // Keeps the display on, and turns it on, while this window is showing.
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_main);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        // Registered here and unregistered in onDestroy; the two calls must stay paired, or
        // unregisterReceiver throws.
        registerReceiver(timeOutReceiver, new IntentFilter("com.solronix.finevudev.action_timeout"));
        // initLayout must run before startWithSelectedModel, which touches btn_register, and
        // before the polling thread's updateConnection, which touches iv_mainConnected and
        // tvModel.
        initLayout();

        startCheckClientsThread();
        startWithSelectedModel();
        // registerForActivityResult has to be called before the activity is started, which is why
        // it is done in onCreate. The result only serves to warn when Wi-Fi is still off after the
        // settings panel returns.
        ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {

                        if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                            Toast.makeText(getApplicationContext(), "Please enable Wi-Fi", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
        );

        // If any update package path is pending, the screen goes straight to Wi-Fi selection and
        // skips the location checks below.
        if ((FinevuApp.mFirmwareZipFilePath != null && FinevuApp.mFirmwareZipFilePath.length() > 0)
                || (FinevuApp.mSafeDriveZipFilePath != null && FinevuApp.mSafeDriveZipFilePath.length() > 0)
                || (FinevuApp.mParkingCamZipFilePath != null && FinevuApp.mParkingCamZipFilePath.length() > 0)
        ) {
            Toast.makeText(getApplicationContext(), R.string.alert_connect_bbx, Toast.LENGTH_SHORT).show();
            // Below Android 10 the app turns Wi-Fi on itself and opens Wi-Fi settings. From
            // Android 10 on, apps cannot toggle Wi-Fi, so the system Wi-Fi panel is shown instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) gotoWifiSetting();
            else {
                activityLauncher.launch(new Intent(Settings.Panel.ACTION_WIFI));
            }
        } else if (!checkLocationPermission()) {
            Toast.makeText(getApplicationContext(), R.string.alert_location_permission_err, Toast.LENGTH_LONG).show();

            List<String> requestedPermissionList = new ArrayList<>();
            requestedPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            // The array is sized to the list so toArray fills it instead of allocating another
            // one.
            String requestedPermissionArr[] = new String[requestedPermissionList.size()];
            ActivityCompat.requestPermissions(this, requestedPermissionList.toArray(requestedPermissionArr), MY_PERMISSIONS_REQUEST);
        } else if (!checkLocationServiceEnabled()) {
            Toast.makeText(getApplicationContext(), R.string.alert_location_disabled, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), R.string.alert_connect_bbx, Toast.LENGTH_SHORT).show();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) gotoWifiSetting();
            else {
                activityLauncher.launch(new Intent(Settings.Panel.ACTION_WIFI));
            }
        }
        Logger.e(TAG, "PREF_KEY_WIFI_SSID : " + prefManager.getString("PREF_KEY_WIFI_SSID", ""));
        Logger.e(TAG, "PREF_KEY_PREV_SSID : " + prefManager.getString("PREV_SSID", ""));
        Logger.e(TAG, "PREF_KEY_PREV_PW : ****");
        Logger.e(TAG, "PREF_KEY_SN : " + prefManager.getString("SN", ""));
        Logger.e(TAG, "PREF_KEY_PW : ****");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");

        // A pending model reset is consumed once here and reruns the access point connection,
        // which replaces the receivers registered earlier.
        if (mbModelReseet) {
            mbModelReseet = false;
            startWithSelectedModel();
        }

        // From here on the monitor thread delivers serials through incomingPortMessageHandler
        // instead of the local broadcast.
        isActive = true;
        FineVuConnectionMgr revuConnMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
        // Registered on every resume, not just once, so this activity receives the manager's
        // callbacks whenever it is in front.
        revuConnMgr.setCurrentActivity(this);
        revuConnMgr.setConnectionListener(this);
        revuConnMgr.setRegSN_PWListener(this);
        revuConnMgr.setRegListener(this);
        revuConnMgr.setSettingsListener(this);
        // Brings the sync icon up to date right away instead of waiting for the polling thread's
        // next tick.
        updateConnection();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        // While paused, serials read from the incoming port go out as a local broadcast.
        isActive = false;
    }

    /**
     * Tries to switch Wi-Fi on, then opens Wi-Fi settings. The finally block opens settings even
     * if setWifiEnabled throws.
     */
    private void gotoWifiSetting() {
        Logger.d(TAG, "# gotoWifiSetting");

        try {
            if (!mWifiManager.isWifiEnabled()) {
                Logger.d(TAG, "# setWifiEnabled(true) : " + mWifiManager.setWifiEnabled(true));
            } else {
                Logger.d(TAG, "# Wi-Fi is already enabled");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    /**
     * Starts a session at the preferred device IP at most once per 3-second window. For example,
     * if the network callback and wifiConnected both fire within 3 seconds, only the first one
     * calls startSession.
     */
    private void sendStartSession() {
        Logger.d(TAG, "Start session : " + mbsendStartSession);

        if (mbsendStartSession == false) {
            mbsendStartSession = true;
            FineVuConnectionMgr revuConnMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
            revuConnMgr.setWifiIP(prefManager.getString("PREF_KEY_DASHCAM_IP", "192.168.42.1"));
            revuConnMgr.startSession();

            new Handler().postDelayed(new Runnable() { // prevent calling this twice.
                @Override
                public void run() {
                    mbsendStartSession = false;
                }
            }, 3000);
        }
    }

    /**
     * Called by NetworkStateReceiver when Wi-Fi connects, and directly from getWIFIScanResult on
     * API 26–27. On the saved SSID it starts a session; on any other network it disconnects and
     * rescans, so the scan receiver can connect to the saved access point.
     */
    @Override
    public void wifiConnected() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

        if (wifiInfo.getSSID() == null) {
            Logger.e(TAG, "[wifiConnected] SSID is null");
            return;
        }

        String currSSID = wifiInfo.getSSID().replace("\"", "");

        // If a session is already up, mSsid is left unchanged and no new session is started.
        if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
            Logger.e(TAG, "[wifiConnected] BBX already connected");
        } else {
            mSsid = currSSID;
            Logger.d(TAG, "Wi-Fi connected to " + currSSID);
            Logger.d(TAG, "pref SSID : " + prefManager.getString("PREF_KEY_WIFI_SSID", ""));
            Logger.d(TAG, "Wi-Fi address : " + Utils.wifiIpAddress(getApplicationContext()));
            if (currSSID.equals(prefManager.getString("PREF_KEY_WIFI_SSID", ""))) {

                // On API 28+ the remote-camera object receives the SSID and phone IP before the
                // session starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().mRemoteCam.setWifiInfo(currSSID, Utils.wifiIpAddress(getApplicationContext()));
                sendStartSession();
            } else {
                Logger.d(TAG, "Start scan()");
                // Disconnects from the unrelated network before scanning, so getWIFIScanResult can
                // switch to the saved access point.
                mWifiManager.disconnect();
                mWifiManager.startScan();
            }
        }
    }

    /**
     * On API 28+, resetting the shared socket state to DISCONNECTED lets the polling thread
     * restart the session. initWIFIScan re-registers the scan receiver, which may have been
     * unregistered after the access point was found.
     */
    @Override
    public void wifiDisonnected() {
        Logger.d(TAG, "## Wi-Fi disconnected");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            FinevuApp.WIFI_SOCKET_STATE = FinevuApp.WIFI_DISCONNECTED;
            initWIFIScan();
        } else mWifiManager.startScan();
    }

    /**
     * Stops both background loops and any session, then finishes without calling super. Because
     * onDestroy kills the process, the next launch starts from a fresh state.
     */
    @Override
    public void onBackPressed() {
        FineVuConnectionMgr revuConnMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
        stopCheckClientsThread();
        stopIncomingPortMonitorThread();
        if (revuConnMgr.isConnected()) {
            // Set before stopSession so the resulting stop callback does not show the disconnected
            // dialog.
            isNotShowDisconnected = true;
            revuConnMgr.stopSession();
        }
        finish();
    }

    /**
     * Each menu tile has a background button and an icon that share this handler. ACTION_DOWN
     * shows the pressed art and ACTION_UP restores it and acts. The method always returns true, so
     * it consumes every event and no click listener on these views runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // disabled을 처리하기 위해 이 부분이 필요함
                if (v.getId() == R.id.btn_mainLive || v.getId() == R.id.iv_mainLive) {
                    // The background button's enabled state gates touches on both the button and
                    // its icon.
                    if (!btn_mainLive.isEnabled()) break;
                    btn_mainLive.setBackgroundResource(R.drawable.bg_menu03_c);
                    iv_mainLive.setImageResource(R.drawable.menu01_streaming_icon_c);
                    // When the device is unreachable, the pressed art is replaced straight away by
                    // the normal art, so the tile does not highlight.
                    if (!isBBXReachable) {
                        btn_mainLive.setBackgroundResource(R.drawable.bg_menu02_n);
                        iv_mainLive.setImageResource(R.drawable.menu01_streaming_icon_n);
                    }
                } else if (v.getId() == R.id.btn_mainBPVideo || v.getId() == R.id.iv_mainBPVideo) {
                    if (!btn_mainBPVideo.isEnabled()) break;
                    btn_mainBPVideo.setBackgroundResource(R.drawable.bg_menu03_c);
                    iv_mainBPVideo.setImageResource(R.drawable.menu02_player_icon_c);
                    if (!isBBXReachable) {
                        btn_mainBPVideo.setBackgroundResource(R.drawable.bg_menu01_n);
                        iv_mainBPVideo.setImageResource(R.drawable.menu02_player_icon_n);
                    }
                } else if (v.getId() == R.id.btn_mainBPSetting || v.getId() == R.id.iv_mainBPSetting) {
                    if (!btn_mainBPSetting.isEnabled()) break;
                    btn_mainBPSetting.setBackgroundResource(R.drawable.bg_menu03_c);
                    iv_mainBPSetting.setImageResource(R.drawable.menu03_tool_icon_c);
                    if (!isBBXReachable) {
                        btn_mainBPSetting.setBackgroundResource(R.drawable.bg_menu02_n);
                        iv_mainBPSetting.setImageResource(R.drawable.menu03_tool_icon_n);
                    }
                } else if (v.getId() == R.id.btn_mainEtcService || v.getId() == R.id.iv_mainEtcService) {
                    if (!btn_mainEtcService.isEnabled()) break;
                    btn_mainEtcService.setBackgroundResource(R.drawable.bg_menu03_c);
                    iv_mainEtcService.setImageResource(R.drawable.menu04_cloud_icon_c);
                    if (!isBBXReachable) {
                        btn_mainEtcService.setBackgroundResource(R.drawable.bg_menu01_n);
                        iv_mainEtcService.setImageResource(R.drawable.menu04_cloud_icon_n);
                    }
                } else if (v.getId() == R.id.btn_mainEtc || v.getId() == R.id.iv_mainEtc) {
                    btn_mainEtc.setBackgroundResource(R.drawable.bg_menu03_c);
                    iv_mainEtc.setImageResource(R.drawable.menu06_info_icon_c);
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                // On release a connected session opens the target screen directly. A reachable
                // device stores the navigation in actionRunnable and asks whether to connect, and
                // an unreachable one shows the disconnected dialog.
                if (v.getId() == R.id.btn_mainLive || v.getId() == R.id.iv_mainLive) {
                    if (!btn_mainLive.isEnabled()) break;
                    btn_mainLive.setBackgroundResource(R.drawable.bg_menu01_n);
                    iv_mainLive.setImageResource(R.drawable.menu01_streaming_icon_n);
                    if (!FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
                        if (isBBXReachable) {
                            // Runs only after a successful registration closes the "connected"
                            // popup, and only if the session is still up at that moment.
                            actionRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(MainActivity.this, LiveViewActivity.class);
                                    startActivity(intent);
                                }
                            };
                            showConnectDlg();
                        } else {
                            showDisconnectedDlg(null);
                        }
                    } else {
                        Intent intent = new Intent(MainActivity.this, LiveViewActivity.class);
                        startActivity(intent);
                    }
                } else if (v.getId() == R.id.btn_mainBPVideo || v.getId() == R.id.iv_mainBPVideo) {
                    if (!btn_mainBPVideo.isEnabled()) break;
                    btn_mainBPVideo.setBackgroundResource(R.drawable.bg_menu02_n);
                    iv_mainBPVideo.setImageResource(R.drawable.menu02_player_icon_n);
                    if (!FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
                        if (isBBXReachable) {
                            actionRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(MainActivity.this, BlackboxVideoActivity.class);
                                    // The video screen receives the device IP saved by the
                                    // manager.
                                    intent.putExtra("clientIP", FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP());
                                    startActivity(intent);
                                }
                            };
                            showConnectDlg();
                        } else {
                            showDisconnectedDlg(null);
                        }
                    } else {
                        Intent intent = new Intent(MainActivity.this, BlackboxVideoActivity.class);
                        intent.putExtra("clientIP", FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP());
                        startActivity(intent);
                    }
                } else if (v.getId() == R.id.btn_mainBPSetting || v.getId() == R.id.iv_mainBPSetting) {
                    if (!btn_mainBPSetting.isEnabled()) break;
                    btn_mainBPSetting.setBackgroundResource(R.drawable.bg_menu01_n);
                    iv_mainBPSetting.setImageResource(R.drawable.menu03_tool_icon_n);
                    if (!FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
                        if (isBBXReachable) {
                            actionRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                                    startActivity(intent);
                                }
                            };
                            showConnectDlg();
                        } else {
                            showDisconnectedDlg(null);
                        }
                    } else {
                        Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                        startActivity(intent);
                        Logger.d("onMainSettingClicked", intent + "");
                    }
                } else if (v.getId() == R.id.btn_mainEtcService || v.getId() == R.id.iv_mainEtcService) {
                    if (!btn_mainEtcService.isEnabled()) break;
                    btn_mainEtcService.setBackgroundResource(R.drawable.bg_menu02_n);
                    iv_mainEtcService.setImageResource(R.drawable.menu04_cloud_icon_n);
                    if (!FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
                        if (isBBXReachable) {
                            actionRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(MainActivity.this, SmartCloudActivity.class);
                                    startActivity(intent);
                                }
                            };
                            showConnectDlg();
                        } else {
                            showDisconnectedDlg(null);
                        }
                    } else {
                        Intent intent = new Intent(MainActivity.this, SmartCloudActivity.class);
                        startActivity(intent);
                    }
                }
                // A separate if rather than else-if, so the info screen opens on release whatever
                // the connection state, with the saved device IP passed along.
                if (v.getId() == R.id.btn_mainEtc || v.getId() == R.id.iv_mainEtc) {
                    btn_mainEtc.setBackgroundResource(R.drawable.bg_menu02_n);
                    iv_mainEtc.setImageResource(R.drawable.menu06_info_icon_n);
                    Intent intent = new Intent(MainActivity.this, EtcViewActivity.class);
                    intent.putExtra("clientIP", FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getSavedBBX_IP());
                    startActivity(intent);
                }
            }
            // Other actions, such as move or cancel, change nothing but are still consumed by the
            // return below.
            break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String in_permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, in_permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST:
                // Only the first result is inspected, since one permission is requested. An empty
                // result array, which comes from a cancelled request, is ignored.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Logger.e(TAG, in_permissions[0] + " permission denied!");
                    Toast.makeText(getApplicationContext(), in_permissions[0] + " permission denied!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }


    @Override
    public void onEventStartSession(int result) {
        if (result > 0) {
            Logger.d(TAG, "!!! Session Start !!!");

            resetDisconnectTimer();
            updateConnection();

            dismissProgressDlg();


            FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_register();

            runnableHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_getSettings();
                }
            }, 2000);
        }
    }

    @Override
    public void onEventStopSession(int result) {
        mbUpdateing = false;
        updateConnection();

        if (isOngoingRegister) {
            showOnResultRegisterDlg(false);
        } else {
            if (!isNotShowDisconnected)
                showDisconnectedDlg(null);
        }
    }


    @Override
    public void onFvInfo(Object infoObj) {
        Logger.d(TAG, "info received");
        receivedStates.add(ReceivedState.INFO_RECEIVED);
        DeviceInfo devInfo = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getDevInfo();
        FinevuApp.getSharedInstance().setDeviceInfo(devInfo);

        if (devInfo != null) {

            prefManager.setString("PREF_KEY_BBX_FW_VER", devInfo.getVersion());
            // add version for safe drive
            prefManager.setString("PREF_KEY_BBX_SAFE_VER", devInfo.getSafeDrive());

            /*
                * Save serial to preferences
                */
            String sn = devInfo.getSerial();
            prefManager.setString("SN", sn);

            /*
                * Save modelname to preferences
                */
            String receivedModelname = devInfo.getModelName();
            if (receivedModelname != null) {
                saveModelName(devInfo, prefManager, receivedModelname);
                setModelAndSerialToVisible(receivedModelname);
            }

            // While the update progress dialog is shown, close it and open the cloud screen.
            if (mUpdateProgDlg != null && mUpdateProgDlg.isShowing()) {
                // While the update progress dialog is showing, new device info means the device
                // came back. After 3 seconds the dialog closes and the cloud screen opens.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissUpdateProgressDlg();
                        Intent intent = new Intent(MainActivity.this, SmartCloudActivity.class);
                        startActivity(intent);
                    }
                }, 3000);
            }
        }
    }

    @Override
    public void onFvConfigData(JSONObject cfgData) {
        if (MainActivity.mbUploadSettingLog) {
            Logger.i(TAG, "onFvConfigData received. mbUploadSettingLog : " + mbUploadSettingLog);
            if (!prefManager.getBoolean("PREF_KEY_UPLOAD_EVENT_ALLOWED", true))
                return;
            ConfigData configData = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getConfigData();
            if (configData != null) {
                try {
                    int spkCount = Integer.parseInt(configData.getSpk_vol());
                    // The event is tagged with the saved model, or "none" when no model is saved.
                    // Its value is the speaker volume re-serialised after parsing, so "05" is sent
                    // as "5".
                    FirebaseEventAPI.sendFirebaseLog_Setting_spkCount(prefManager.getString("model", "none"), "spk_count", Integer.toString(spkCount));
                    prefManager.setBoolean("PREF_KEY_UPLOAD_EVENT_ALLOWED", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onRegisterResult(boolean bResult) {
        Logger.d(TAG, "Register result : " + bResult);
        if (bResult) {
            FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_info();
            isConnectedPopupShown = true;
            showTimedAlertDialog(R.string.txt_connected, 2000, "", new Runnable() {
                @Override
                public void run() {
                    isConnectedPopupShown = false;
                    if (actionRunnable != null) {
                        if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
                            runnableHandler.post(actionRunnable);
                        }
                    }
                }
            });

            // A successful connect re-enables the disconnected dialog that earlier self-initiated
            // stops suppressed.
            isNotShowDisconnected = false;
            updateConnection();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopWiFiFixListener();

        unregisterReceiver(timeOutReceiver);

        FineVuConnectionMgr revuConnMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
        revuConnMgr.setCurrentActivity(null);
        revuConnMgr.setConnectionListener(null);
        revuConnMgr.setRegSN_PWListener(null);

        revuConnMgr.destory();

        try {
            unregisterReceiver(mWifiStateChangeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(mWifiScanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(mNetworkStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mNetworkStateReceiver.removeListener(this);

        restoreWifi();
        mMainActivity = null;
        Logger.e(TAG, "kill the process to force fresh launch next time");
        Logger.close();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onErrorTimeout() {
    }

    @Override
    public void onErrorBrokenChannel() {
        updateConnection();

        if (!isNotShowDisconnected)
            showDisconnectedDlg(null);
    }

    @Override
    public void onBusyTime(int busyType, int leftTime) {
        if (leftTime > 0) {
            showProgressDlg();
            runnableHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDlg();
                }
            }, leftTime * 1000);

        }
    }

    @Override
    public void onFvResultSetConfigData(int rebootEnabled, int isWrite, int isReset) {

    }


    @Override
    public void onReboot(int rebootCmd) {

    }


    /**
     * Posted to the UI thread because the polling thread and manager callbacks call it. Only the
     * disconnected case writes the label; when connected, onFvInfo fills in the model name.
     */
    private void updateConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean connectedBlackbox = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected();
                iv_mainConnected.setBackgroundResource(connectedBlackbox ? R.drawable.icon_sync_l_o : R.drawable.icon_sync_l_n);
                if (!connectedBlackbox) {
                    tvModel.setText("Unconnected");
                }
            }
        });
    }

    @Override
    public void update(Observable observable, Object o) {

    }

    @Override
    public void onRegisterSN_PWResult(boolean bResult) {
        closeDialog();
        receivedStates.add(ReceivedState.REGISTER_RESULT_RECEIVED);

        if (bResult) {
            Logger.e(TAG, "success register");
            prefManager.setString("SN", bbxSerial);
            prefManager.setString("PW", bbxPassword);
            tvSerial.setText(bbxSerial);
            showModelAndSerial();

            // receivedStates decides the order: onFvInfo may arrive before or after this result,
            // and both paths must end in a hotspot restart.
            if (!receivedStates.contains(ReceivedState.INFO_RECEIVED)) {
                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_info();

                runnableHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Still registering after the delay: stop the session and restart the hotspot.
                        if (isOngoingRegister) {
                            stopSessionAndRestartHotspot();
                        }
                    }
                }, 1500);
            } else // info is already received.
            {
                DeviceInfo devInfo = FinevuApp.getSharedInstance().getDeviceInfo();
                if (devInfo != null) {
                    /*
                     * Save modelname to preferences
                     */
                    String receivedModelname = devInfo.getModelName();
                    if (receivedModelname != null) {
                        saveModelName(devInfo, prefManager, receivedModelname);
                        setModelAndSerialToVisible(receivedModelname);
                    }
                }
                stopSessionAndRestartHotspot();
            }

            showTimedAlertDialog(R.string.txt_success_register, 2000, "", null);
        } else {
            showOnResultRegisterDlg(false);
        }
    }

    /**
     * Sets the analytics user property from the saved model, then listens on the "log_event"
     * database node. The upload flag becomes true only when the user has agreed and the node's
     * "setting" child is true; the value is persisted for use when the read is cancelled. Any
     * setup exception is printed and Firebase stays off.
     */
    private void init_Firebase() {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setUserProperty("general_user", prefManager.getString("model", "none"));

            mDatabase = FirebaseDatabase.getInstance().getReference("log_event");
            if (mDatabase != null) {
                mDatabase.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (prefManager.getBoolean("PREF_KEY_AGREE_PERSONAL_BENEFIT", false)) {
                            // Boolean.TRUE.equals treats a missing or non-boolean child as false
                            // instead of throwing on null.
                            mbUploadSettingLog = Boolean.TRUE.equals(dataSnapshot.child("setting").getValue(Boolean.class));
                            prefManager.setBoolean("PREF_KEY_UPLOAD_EVENT_SETTING", mbUploadSettingLog);
                        } else {
                            mbUploadSettingLog = false;
                        }
                        Logger.i(TAG, "# Firebase DB setting : " + mbUploadSettingLog);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Logger.i(TAG, "Firebase Failed to read value." + databaseError.toException());
                        // On a failed read the flag falls back to the last value persisted by
                        // onDataChange, or false if none was saved.
                        mbUploadSettingLog = prefManager.getBoolean("PREF_KEY_UPLOAD_EVENT_SETTING", false);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void connectApBBX() {
        // Seeds the clientIP preference with the preferred device IP. A later connection on the
        // incoming port replaces it with the real client address.
        prefManager.setString("clientIP", prefManager.getString("PREF_KEY_DASHCAM_IP", "192.168.42.1"));

        initWIFIScan();

        // A second call, on resume after a model reset, replaces the receivers of the first.
        if (mWifiStateChangeReceiver != null) {
            unregisterReceiver(mWifiStateChangeReceiver);
            unregisterReceiver(mNetworkStateReceiver);
            mNetworkStateReceiver.removeListener(this);
        }
        mWifiStateChangeReceiver = new WifiStateChangeReceiver();
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mWifiStateChangeReceiver, filter);
        filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mWifiScanReceiver, filter);

        mNetworkStateReceiver = new NetworkStateReceiver();
        mNetworkStateReceiver.addListener(this);
        this.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // With Wi-Fi off, it enables Wi-Fi and scans. With Wi-Fi on and already joined to the
        // saved SSID, it starts the session directly; on any other network it scans and leaves the
        // choice to the scan receiver.
        if (mWifiManager.isWifiEnabled() == false) {
            mWifiManager.setWifiEnabled(true);
            mWifiManager.startScan();
        } else {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            Logger.d(TAG, "Wi-Fi is already connected to " + wifiInfo.getSSID());
            // Quotes around the connected SSID are removed before comparing with the saved,
            // unquoted name.
            if (wifiInfo.getSSID().replace("\"", "").equals(prefManager.getString("PREF_KEY_WIFI_SSID", ""))) {
                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().startSession();
            } else {
                mWifiManager.startScan();
            }
        }
    }

    /**
     * Sets Wi-Fi back to the state stored in wifi_org_state, which defaults to off if never saved.
     * It then checks up to five times, one second apart, and re-requests the state after each
     * wait, blocking its thread for up to about 5 seconds. For example, if the radio needs 2
     * seconds to turn off, passes 0 and 1 wait and pass 2 breaks.
     */
    private void restoreWifi() {
        int nEnableCnt = 5;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		if(wifiManager == null)
        {
            Log.e(TAG, "Get wifi system service failed");
            return;
        }
        if(prefManager == null)
        {
            Log.e(TAG, "Get prefManager failed");
            return;
        }
        boolean orgWifiState = prefManager.getBoolean("wifi_org_state", false);

        wifiManager.setWifiEnabled(orgWifiState);

        for (int i = 0; i < nEnableCnt; i++) {
            int state = wifiManager.getWifiState();
            if (orgWifiState && state == WifiManager.WIFI_STATE_ENABLED) {
                Logger.d("restoreWifi", "WiFi enabled");
                break;
            } else if (orgWifiState == false && state == WifiManager.WIFI_STATE_DISABLED) {
                Logger.d("restoreWifi", "WiFi disabled");
                break;
            }

            if (i < nEnableCnt) {
                Log.i(TAG, "Wait for Wi-Fi restore to " + orgWifiState + ", " + i);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                wifiManager.setWifiEnabled(orgWifiState);
            } else {
                Logger.d("restoreWifi", "WiFi restore is failed");
            }
        }
    }

    /**
     * If the hotspot is already off, saved hotspot settings are restored at once. Otherwise
     * stopSoftAp is called and the check repeated; if the hotspot is still on, it polls every 100
     * ms until hotspotRestorer reports it disabled and then restores.
     */
    private void restoreHotspot() {

        if (hotspotRestorer.isDisabled()) {
            hotspotRestorer.restoreHotspotInfo();
        } else {
            Logger.e(TAG, "retry stop hotspot not disabled");
            stopSoftAp();

            if (hotspotRestorer.isDisabled()) {
                hotspotRestorer.restoreHotspotInfo();
            } else {
                Logger.e(TAG, "restore SSID failed! hotspot not disabled");
                while (hotspotRestorer.isDisabled() == false) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                hotspotRestorer.restoreHotspotInfo();
            }
        }

        Logger.e(TAG, "SSID is " + hotspotRestorer.getCurrentSSID());
    }


    /**
     * Re-fetches the Wi-Fi manager, registers the scan receiver and starts a scan; results arrive
     * in mWifiScanReceiver and then getWIFIScanResult.
     */
    public void initWIFIScan() {
        Logger.d(TAG, "Start Wi-Fi scanning..");
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        // Register Broadcast Receiver
        final IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mWifiScanReceiver, filter);

        mWifiManager.startScan();
    }


    /**
     * Looks for the saved SSID in the last scan. When it is absent, the method starts another
     * scan, so scans repeat until the access point appears. When it is found, it returns without
     * rescanning.
     */
    private void getWIFIScanResult() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            List<ScanResult> mScanResults;
            mScanResults = mWifiManager.getScanResults();
            if (mScanResults != null) {
                for (int i = 0; i < mScanResults.size(); i++) {
                    ScanResult wifi = mScanResults.get(i);
                    // ScanResult.SSID has no surrounding quotes, so it is compared directly; the
                    // connected SSID from WifiInfo is stripped of quotes first.
                    if (wifi.SSID.equals(prefManager.getString("PREF_KEY_WIFI_SSID", ""))) {
                        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                        String currSSID = wifiInfo.getSSID().replace("\"", "");
                        // Already on the saved network: nothing to do. Otherwise it connects and
                        // unregisters the scan receiver so later scans do not trigger another
                        // connect.
                        if (currSSID.equals(prefManager.getString("PREF_KEY_WIFI_SSID", ""))) {
                            Logger.d(TAG, "Currently connected SSID : " + currSSID);
                        } else {
                            connectWifi(wifi.SSID);
                            try {
                                Logger.d(TAG, "BBX AP found. unregister the scan result receiver.");
                                unregisterReceiver(mWifiScanReceiver);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return;
                    }
                }
            }
            mWifiManager.startScan();
        } else { // SDK_INT < 28
            Logger.d(TAG, "getWIFIScanResult PREF_KEY_WIFI_SSID : " + prefManager.getString("PREF_KEY_WIFI_SSID", ""));

            List<ScanResult> mScanResults;
            mScanResults = mWifiManager.getScanResults();
            if (mScanResults != null) {
                for (int i = 0; i < mScanResults.size(); i++) {
                    ScanResult wifi = mScanResults.get(i);
                    Logger.d(TAG, "ScanResult SSID : " + wifi.SSID);
                    if (wifi.SSID.equals(prefManager.getString("PREF_KEY_WIFI_SSID", ""))) {
                        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                        String currSSID = wifiInfo.getSSID().replace("\"", "");
                        Logger.d(TAG, "Currently connected SSID : " + currSSID);
                        // On API 26–27 an existing connection to the saved SSID goes through
                        // wifiConnected to start the session. API 25 and lower always call
                        // connectWifi.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            if (currSSID.equals(prefManager.getString("PREF_KEY_WIFI_SSID", ""))) {
                                Logger.d(TAG, "wifiConnected");
                                wifiConnected();
                            } else {
                                Logger.d(TAG, "connectWifi");
                                connectWifi(wifi.SSID);
                            }
                        } else {
                            Logger.d(TAG, "connectWifi");
                            connectWifi(wifi.SSID);
                        }
                        return;
                    }
                }
            }
            mWifiManager.startScan();
        }
    }

    /**
     * API 28+ only: asks ConnectivityManager for a Wi-Fi network. When one becomes available, the
     * process is unbound first, then bound to it only if mSsid has the expected device prefix; the
     * callback is then unregistered and a session started. For any other Wi-Fi network the
     * callback stays registered for the next one.
     */
    private void startWiFiFixListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            NetworkRequest.Builder request = new NetworkRequest.Builder();
            request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            NetworkRequest networkRequest = request.build();

            connectivityManager.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Logger.e(TAG, "##### onAvailable : " + network.toString() + ", mSsid : " + mSsid);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        //Version 6의 경우에만 권한이 부여되어 있는지 체크
                        if (Build.VERSION.RELEASE.equalsIgnoreCase("6.0")) {
                            //권한 부여가 되지 않았다면
                            if (!Settings.System.canWrite(getApplicationContext())) {
                                //권한 부여 화면으로 이동해서 권한을 부여받는다
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            }
                        }
                        // Binding the process routes this app's sockets over the device's Wi-Fi
                        // even when that network has no internet and the system would otherwise
                        // prefer another network.
                        connectivityManager.bindProcessToNetwork(null);
                        if (mSsid.contains("FINEVu_")) {
                            Logger.e(TAG, "##### bindProcessToNetwork-------------------------------------------");
                            Logger.e(TAG, "# onAvailable - bindProcessToNetwork : " + mSsid);
                            connectivityManager.bindProcessToNetwork(network);
                            connectivityManager.unregisterNetworkCallback(this);

                            sendStartSession();
                        }
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(null);
                        if (mSsid.contains("FINEVu_")) {
                            Logger.e(TAG, "##### setProcessDefaultNetwork----------------------------------------");
                            Logger.e(TAG, "# onAvailable - setProcessDefaultNetwork : " + mSsid);
                            ConnectivityManager.setProcessDefaultNetwork(network);
                            connectivityManager.unregisterNetworkCallback(this);

                            sendStartSession();
                        }
                    }
                }
            });
        }
    }

    /**
     * Clears any process network binding made by the network callback; it does not unregister a
     * callback still waiting. onDestroy calls it so later traffic is not tied to the device's
     * Wi-Fi.
     */
    private void stopWiFiFixListener() {
        Logger.e(TAG, "##### stop Wi-Fi Fix Listener----------------------------------------");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connectivityManager.bindProcessToNetwork(null);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the network listener first, so the binding callback is in place before the link comes
     * up. Without fine location permission it returns before touching Wi-Fi settings. It reuses a
     * saved configuration whose quoted SSID matches, or adds a WPA pre-shared-key entry with the
     * saved password, then enables that network exclusively and reconnects.
     */
    private void connectWifi(String ssid) {
        startWiFiFixListener();

        String password = prefManager.getString("PREF_KEY_WIFI_PW", "");
        Logger.e(TAG, "# Connecting to " + ssid + ", pass : ****");

        boolean found = false;
        int res = 0;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration existingConfig : list) {
                if (existingConfig.SSID == null)
                    continue;
                if (existingConfig.SSID.equals("\"" + ssid + "\"")) {
                    found = true;
                    Logger.e(TAG, "# ssid [" + ssid + "] does already registered. " + existingConfig.networkId);
                }
            }
        }
        if (!found) {
            WifiConfiguration wc = new WifiConfiguration();
            wc.SSID = "\"" + ssid + "\""; // Please note the quotes. String should contain ssid in quotes
            wc.preSharedKey = "\"" + password + "\"";
            // addNetwork returns the new network id, or -1 on failure; on failure the second
            // lookup below finds no match and no connection is attempted.
            res = mWifiManager.addNetwork(wc);
            Logger.e(TAG, "# Add to wifi configured network : [" + ssid + "] - " + res);
        }

        boolean b = true;
        // Disconnect current wifi and connect to the BBX AP
        list = mWifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration i : list) {
                if (i.SSID == null)
                    continue;
                if (i.SSID.equals("\"" + ssid + "\"")) {
                    Logger.d(TAG, "connectWifi - try connecting : " + i.networkId);
                    b = mWifiManager.disconnect();
                    Logger.d(TAG, "connectWifi - disconnecting : " + b);
                    // The true argument disables all other configured networks, so the phone does
                    // not fall back to another saved access point.
                    b = mWifiManager.enableNetwork(i.networkId, true);
                    Logger.d(TAG, "connectWifi - enableNetwork : " + b);
                    b = mWifiManager.reconnect();
                    Logger.d(TAG, "connectWifi - reconnect : " + b);
                    break;
                }
            }
        }
    }

    /**
     * Before Android 6 permissions are granted at install time, so only API 23+ needs the runtime
     * check.
     */
    private boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * Each icon and its background button get the same touch listener, and onTouch treats both
     * views of a tile as one control.
     */
    protected void initLayout() {
        iv_mainLive = (ImageView) findViewById(R.id.iv_mainLive);
        iv_mainBPVideo = (ImageView) findViewById(R.id.iv_mainBPVideo);
        iv_mainBPSetting = (ImageView) findViewById(R.id.iv_mainBPSetting);
        iv_mainEtcService = (ImageView) findViewById(R.id.iv_mainEtcService);
        iv_mainEtc = (ImageView) findViewById(R.id.iv_mainEtc);

        btn_mainLive = (ImageView) findViewById(R.id.btn_mainLive);
        btn_mainBPVideo = (ImageView) findViewById(R.id.btn_mainBPVideo);
        btn_mainBPSetting = (ImageView) findViewById(R.id.btn_mainBPSetting);
        btn_mainEtcService = (ImageView) findViewById(R.id.btn_mainEtcService);
        btn_mainEtc = (ImageView) findViewById(R.id.btn_mainEtc);
        iv_mainConnected = (ImageView) findViewById(R.id.iv_mainConnected);
        tvModel = (TextView) findViewById(R.id.textViewModel);
        tvSerial = (TextView) findViewById(R.id.serialNumber);
        btn_register = (ImageView) findViewById(R.id.btn_register);
        btn_mainLive.setOnTouchListener(this);
        btn_mainBPVideo.setOnTouchListener(this);
        btn_mainBPSetting.setOnTouchListener(this);
        btn_mainEtcService.setOnTouchListener(this);
        btn_mainEtc.setOnTouchListener(this);

        iv_mainLive.setOnTouchListener(this);
        iv_mainBPVideo.setOnTouchListener(this);
        iv_mainBPSetting.setOnTouchListener(this);
        iv_mainEtcService.setOnTouchListener(this);
        iv_mainEtc.setOnTouchListener(this);

    }

    /**
     * Only the GPS provider is checked, so a location mode with just network location counts as
     * disabled.
     */
    private boolean checkLocationServiceEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    /**
     * The register button is hidden before connecting; showModelAndSerial removes it from layout
     * once model data is known.
     */
    private void startWithSelectedModel() {

        btn_register.setVisibility(View.INVISIBLE);
        connectApBBX();

    }

    /**
     * Skipped while a model reset is pending, so the model reported by the device does not
     * overwrite the chosen one before onResume consumes the reset.
     */
    public static void saveModelName(DeviceInfo devInfo, PrefManager pref, String modelName) {
        if (mbModelReseet) return;

        pref.setString("model", modelName);
    }

    /**
     * Any previous dialog is dismissed first, so only one exists. The dialog is not cancelable,
     * but the key listener treats back as a cancel: it shows a toast, sets mbIsUpdateCanceled and
     * dismisses. Returning false leaves the key event unconsumed.
     */
    public void showUpdateProgressDlg() {
        dismissUpdateProgressDlg();
        mUpdateProgDlg = ProgressDialog.show(this, "", getString(R.string.spinner_connecting_for_update), true, false);
        mUpdateProgDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_update_canceled), Toast.LENGTH_LONG).show();
                    mbIsUpdateCanceled = true;
                    dismissUpdateProgressDlg();
                }
                return false;
            }
        });
    }

    /**
     * IllegalArgumentException comes from dismissing a dialog whose window is no longer attached;
     * the reference is cleared only after a successful dismiss.
     */
    public void dismissUpdateProgressDlg() {
        try {
            if (mUpdateProgDlg != null) {
                mUpdateProgDlg.dismiss();
                mUpdateProgDlg = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * OK resets the disconnect timer and starts a session; if the manager still reports no
     * connection 5 seconds later, the disconnected dialog appears. Cancel only resets the timer
     * and closes.
     */
    private void showConnectDlg() {
        showConfirmDialog(R.string.txt_connect_confirm, new KbjAlertDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String dialogTag) {
                resetDisconnectTimer();
                closeDialog();
                FineVuConnectionMgr revuConnMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
                revuConnMgr.startSession();
                runnableHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!revuConnMgr.isConnected()) {
                            showDisconnectedDlg(null);
                        }
                    }
                }, 5000);
            }

            @Override
            public void secondBtnClick(String dialogTag) {
                resetDisconnectTimer();
                closeDialog();
            }

            @Override
            public void thirdBtnClick(String dialogTag) {
            }
        }, KbjAlertDialogFragment.TYPE_OK_CANCEL, R.string.btn_ok, R.string.btn_cancel, 0, "");
    }

    /**
     * Shows the update notice unless the user chose to skip it. The checkbox state is saved when
     * OK is pressed, so ticking it hides the notice on later calls.
     */
    private void showX1000noticeDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View checkBoxView = View.inflate(this, R.layout.popup_x1000_update_notice, null);
        mcbX1000notice = (CheckBox) checkBoxView.findViewById(R.id.cbSkip);
        builder.setView(checkBoxView);
        builder.setMessage(getString(R.string.alert_x1000_update_notice));
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                prefManager.setBoolean("PREF_KEY_SKIP_X1000_UPDATE_NOTICE", mcbX1000notice.isChecked());
                dialog.cancel();
            }
        });

        if (!prefManager.getBoolean("PREF_KEY_SKIP_X1000_UPDATE_NOTICE", false)) builder.show();
    }

    /**
     * A background thread polls hotspotToggler every 100 ms until it reports disabled. The
     * activity then finishes 1 second later on runnableHandler, after the progress dialog is
     * dismissed.
     */
    private void finishWaitOnHotspotDisabled() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    if (hotspotToggler.isDisabled()) {
                        break;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Logger.d(TAG, "AP disabled");

                runnableHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDlg();
                        finish();
                    }
                }, 1000);
            }
        }).start();
    }

    /**
     * If the device is not registered, it shows only the register button and opens the
     * start-registration dialog. Otherwise it shows the saved model, or " - " if none is saved,
     * together with the serial views.
     */
    private void showRegisterInfo() {
        if (!isRegisteredOnBBX()) {
            Logger.e(TAG, "not registered BBX");
            showRegisterButtonOnly();
            showStartRegisterDlg();
        } else {
            Logger.e(TAG, "registered BBX");
            String modelname = prefManager.getString("model", " - ");
            tvModel.setText(modelname);
            String savedSN = prefManager.getString("SN", "FINEVu");
            if (savedSN.equals("FINEVu")) {
            } else {
            }
            showModelAndSerial();
        }
    }

    private void showRegisterButtonOnly() {
        btn_register.setVisibility(View.VISIBLE);
        tvModel.setVisibility(View.INVISIBLE);
    }

    /**
     * " - " is the placeholder used when no model is saved, so it never counts as a new model, and
     * neither does the name already on screen.
     */
    private boolean isNewModel(String receivedModelname) {
        if (receivedModelname.equals(" - ")) {
            return false;
        }
        if (receivedModelname.equals(tvModel.getText())) {
            return false;
        }
        return true;
    }

    /**
     * The placeholder default of the SN preference never counts as a new serial, and neither does
     * the serial already on screen.
     */
    private boolean isNewSerial(String receivedSerial) {
        if (receivedSerial.equals("FINEVu")) {
            return false;
        }
        if (receivedSerial.equals(tvSerial.getText())) {
            return false;
        }
        return true;
    }

    /**
     * The serial comes from the SN preference, which onFvInfo writes before calling this, or the
     * placeholder default if unset.
     */
    private void setModelAndSerialToVisible(String receivedModelname) {
        tvModel.setText(receivedModelname);
        String serial = prefManager.getString("SN", "FINEVu");
        tvSerial.setText(serial);
        showModelAndSerial();
    }

    private void showModelAndSerial() {
        // GONE, unlike INVISIBLE in showRegisterButtonOnly, removes the register button from
        // layout entirely.
        btn_register.setVisibility(View.GONE);
        tvModel.setVisibility(View.VISIBLE);
        tvSerial.setVisibility(View.VISIBLE);
    }

    /**
     * A firmware update takes priority: when needed it prompts and returns without checking
     * safe-drive data. Safe-drive versions are compared as numbers, for example device 120 and
     * server 121 leads to a prompt. The device's safe-drive string must be numeric; an unparsable
     * server version becomes 0 and never prompts.
     */
    private void checkFirmwareVersions() {

        DeviceInfo devInfo = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getDevInfo();
        String currentVer = devInfo.getVersion();
        if (Utils.isRequiredFirmwareUpdate(currentVer, FinevuApp.firmwareServerVersion) && isFirstFirmwareChecked == false) {
            isFirstFirmwareChecked = true;
            showConfirmDialog(R.string.bbx_firmware_update, new KbjAlertDialogFragment.OnDialogButtonClick() {
                @Override
                public void firstBtnClick(String dialogTag) {
                    resetDisconnectTimer();
                    closeDialog();
                    // Go to firmware update
                    Intent intent = new Intent(MainActivity.this, SmartCloudActivity.class);
                    startActivity(intent);
                }

                @Override
                public void secondBtnClick(String dialogTag) {
                    resetDisconnectTimer();
                    closeDialog();
                }

                @Override
                public void thirdBtnClick(String dialogTag) {
                }
            }, KbjAlertDialogFragment.TYPE_OK_CANCEL, R.string.btn_ok, R.string.btn_cancel, 0, "");
            // Returns even when the firmware prompt was already used, so the safe-drive check runs
            // only when no firmware update is needed.
            return;
        }

        long currVer = Long.parseLong(devInfo.getSafeDrive());
        long serverVer = 0;
        try {
            serverVer = Long.parseLong(FinevuApp.safeDriveServerVersion);
        } catch (Exception e) {
        }

        if (serverVer > currVer) {
            if (isFirstFirmwareChecked == false) {
                isFirstFirmwareChecked = true;

                showConfirmDialog(R.string.bbx_safedrive_update, new KbjAlertDialogFragment.OnDialogButtonClick() {
                    @Override
                    public void firstBtnClick(String dialogTag) {
                        resetDisconnectTimer();
                        closeDialog();
                        // Go to firmware update
                        Intent intent = new Intent(MainActivity.this, SmartCloudActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void secondBtnClick(String dialogTag) {
                        resetDisconnectTimer();
                        closeDialog();
                    }

                    @Override
                    public void thirdBtnClick(String dialogTag) {
                    }
                }, KbjAlertDialogFragment.TYPE_OK_CANCEL, R.string.btn_ok, R.string.btn_cancel, 0, "");
            }
        }
    }

    /**
     * Clears the registering flag and suppresses the disconnected dialog before stopping the
     * session, then starts the soft AP with the registered serial and derived password 1.5 seconds
     * later, after the stop has gone through.
     */
    private void stopSessionAndRestartHotspot() {
        isOngoingRegister = false;
        isNotShowDisconnected = true;
        FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().stopSession();
        runnableHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSoftAp(bbxSerial, bbxPassword);
            }
        }, 1500);
    }

    /**
     * Returns null outside the onCreate–onDestroy span.
     */
    public static MainActivity getInstance() {
        return mMainActivity;
    }

    /**
     * Closing the server socket makes a blocked accept throw, which ends IncomingPortMonitorable
     * without waiting for the 3-second timeout.
     */
    private void stopIncomingPortMonitorThread() {
        isAliveIncomingPortMonitorThread = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Creates a new thread on each call; the new thread replaces serverSocket with its own socket.
     */
    private void startIncomingPortMonitorThread() {
        isAliveIncomingPortMonitorThread = true;
        incomingPortMonitorThread = new Thread(new IncomingPortMonitorable());
        incomingPortMonitorThread.start();
    }

    /**
     * checkClientsThread can be started only once per activity instance.
     */
    private void startCheckClientsThread() {
        isCheckClientsThreadAlive = true;
        checkClientsThread.start();
    }

    /**
     * Only clears the loop flag; the thread ends on its own within about one pass.
     */
    private void stopCheckClientsThread() {
        isCheckClientsThreadAlive = false;
    }

    /**
     * Binds SERVERPORT, retrying every 200 ms until bound, then accepts connections with a
     * 3-second timeout so the alive flag is rechecked. For each client it records the client IP as
     * the session target, reads one line, strips NULs and hands a non-empty result to the UI
     * handler or a local broadcast.
     */
    class IncomingPortMonitorable implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    try {
                        // A fresh socket for each attempt. Address reuse must be set before bind
                        // so the port can be rebound while an earlier socket on it lingers in
                        // TIME_WAIT.
                        serverSocket = new ServerSocket();
                        serverSocket.setReuseAddress(true);
                        serverSocket.bind(new InetSocketAddress(MainActivity.SERVERPORT));
                    } catch (IOException e) {
                        Logger.e(TAG, e);
                    }

                    if (!serverSocket.isBound()) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (serverSocket.isBound()) {
                        break;
                    }

                }
                // The accept timeout lets the loop notice a cleared alive flag within 3 seconds
                // even when no client connects.
                serverSocket.setSoTimeout(3000);

                Logger.e(TAG, "new serverSocket:" + serverSocket + " created.");
                while (isAliveIncomingPortMonitorThread) {
                    Socket socket = null;
                    try {
                        socket = serverSocket.accept();
                        socket.setSoTimeout(3000);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }

                    // The sender's address becomes both the saved clientIP and the manager's Wi-Fi
                    // IP, so a later session targets the host that sent the line.
                    String strClientIP = socket.getInetAddress().getHostAddress();
                    Logger.i(TAG, "socket connected from " + strClientIP);
                    prefManager.setString("clientIP", strClientIP);

                    FineVuConnectionMgr revuConnMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
                    revuConnMgr.setWifiIP(strClientIP);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String readMsg = "";
                    try {
                        // readLine waits for a newline, end of stream or the 3-second socket
                        // timeout. End of stream yields null and a timeout leaves the empty
                        // string; both are dropped below.
                        readMsg = reader.readLine();
                    } catch (SocketTimeoutException e) {
                        Logger.e(TAG, "client socket timeout");
                    }

                    mClientMsg = readMsg;
                    if (mClientMsg != null) {
                        mClientMsg = mClientMsg.replace("\0", "");
                    }
                    Logger.d(TAG, "socket:" + socket.getPort() + ", read " + mClientMsg);
                    reader.close();
                    socket.close();

                    // For example, "ABC\0\0" becomes "ABC" and is delivered, while a line holding
                    // only "\0" becomes empty and is dropped.
                    if (mClientMsg != null && mClientMsg.length() > 0) {
                        if (isActive) {
                            Message msg = new Message();
                            msg.what = MSG_ID;
                            // The Message carries only its id, so the handler reads the serial
                            // from mClientMsg when it runs.
                            incomingPortMessageHandler.sendMessage(msg);
                        } else {

                            // While the screen is paused, the serial goes out as a local broadcast
                            // with the "serial" extra instead of the handler.
                            Intent intent = new Intent("com.solronix.finevudev.action_serial_received");
                            intent.putExtra("serial", mClientMsg);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                }

            } catch (IOException e) {
                Logger.e(TAG, e);

                if (serverSocket != null && serverSocket.isClosed()) {
                    Logger.e(TAG, "serverSocket:" + serverSocket + " closed");
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
            }
            Logger.d(TAG, "exit " + this);
        }
    }
}
