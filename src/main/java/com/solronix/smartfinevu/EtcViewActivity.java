/*
 * Shows an information screen with three tabs: help, which has two alternate scroll panes, terms
 * loaded into a WebView, and open-source licenses. It also shows the app version, the connected
 * model, a connection icon and a button that sends the user back to device selection. The activity
 * registers itself with the shared FineVuConnectionMgr as connection, info and serial/password
 * listener, and listens for a local serial broadcast. During registration, a serial broadcast
 * yields a password and a confirmation dialog, and a later session start sends both to the device.
 * The result and info callbacks are tracked in receivedStates, and once both have arrived the
 * session is stopped and the hotspot is restarted with the new credentials.
 */
package com.solronix.smartfinevu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.smartfinevu.Data.DeviceInfo;
import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.fragment.KbjAlertDialogFragment;
import com.solronix.smartfinevu.network.FineVuConnectionMgr;
import com.solronix.smartfinevu.network.IFineVuConnectionListener;
import com.solronix.smartfinevu.network.IFineVuRegSN_PWListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class EtcViewActivity extends BaseActivity implements IFineVuConnectionListener, IFineVuRegSN_PWListener {
    private static final String TAG = EtcViewActivity.class.getSimpleName();

    private WebView mWebView;
    /**
     * Counts terms-page reloads after load errors; it starts at zero and only the WebView error
     * handler changes it.
     */
    protected int webViewLoadCount;

    private ScrollView mlayout_Scroll_Help, mlayout_Scroll_HelpSub;
    private Button mbtnHelpSub;
    TextView tvModel;
    private String appVersion;
    Button btnRegister;
    /**
     * Holds the stored "clientIP" preference, or an empty string when none is saved.
     */
    String BLACKBOX_IP;

    /**
     * Password derived from bbxSerial in the serial receiver; it is sent during registration,
     * saved as "PW" on success and used to restart the hotspot.
     */
    private String bbxPassword;
    /**
     * Serial taken from the serial broadcast extra; it is sent with bbxPassword, saved as "SN" on
     * success and used as the hotspot name on restart.
     */
    private String bbxSerial;

    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The confirmation dialog is posted to a new Handler rather than shown inside the
            // click callback, so it appears on a later pass of the current thread's message loop.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showConfirmDialog(
                            R.string.setting_reset_model_alret,
                            new KbjAlertDialogFragment.OnDialogButtonClick() {
                                @Override
                                public void firstBtnClick(String tag) {
                                    // The flag is set on MainActivity before DeviceSelectActivity
                                    // starts and this screen finishes, so later code can see that
                                    // a model reset was requested.
                                    MainActivity.mbModelReseet = true;
                                    Intent i = new Intent(EtcViewActivity.this, DeviceSelectActivity.class);
                                    startActivity(i);
                                    finish();
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                }

                                @Override
                                public void secondBtnClick(String tag) {
                                    closeDialog();
                                }

                                @Override
                                public void thirdBtnClick(String tag) {

                                }
                            },
                            KbjAlertDialogFragment.TYPE_OK_CANCEL,
                            R.string.btn_ok,
                            R.string.btn_cancel,
                            0,
                            ""
                    );
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etc_view);

        // Read before initLayout so the value is in place before any layout setup or listener
        // registration.
        BLACKBOX_IP = prefManager.getString("clientIP", "");
        initLayout();

        // All three listener setters point the shared manager at this activity, so its session,
        // info and registration events arrive in the callbacks below.
        FineVuConnectionMgr connectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
        connectionMgr.setCurrentActivity(this);
        connectionMgr.setConnectionListener(this);
        connectionMgr.setRegSN_PWListener(this);

        IntentFilter intentFilter = new IntentFilter("com.solronix.finevudev.action_serial_received");
        // Registered on the application context, and paired with the unregister call in onDestroy
        // so the receiver lives exactly as long as the activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);

        if (connectionMgr.isConnected()) {
            // Only asks for device info when a session already exists; the answer arrives through
            // onFvInfo, which refreshes the stored and shown model name.
            connectionMgr.fv_info();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    protected void initLayout() {
        // The online terms page is loaded only when isBBXReachable is false; otherwise the
        // agreement tab shows a fixed offline notice instead of the WebView.
        if (isBBXReachable == false) {
            findViewById(R.id.tvAgreementAlert).setVisibility(View.GONE);
            mWebView = findViewById(R.id.wv_agreement);
            WebSettings webSetting = mWebView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebView.clearHistory();
            // History and cache are cleared before the first load, so each visit fetches the terms
            // page fresh.
            mWebView.clearCache(true);

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Each load error triggers a reload while the count is 0 through 3. That gives
                    // four reloads after the first failure, and the fifth error hides the WebView
                    // and shows the offline text.
                    if (webViewLoadCount <= 3) {
                        webViewLoadCount++;
                        mWebView.loadUrl("http://terms.example:8196/terms/terms.html");
                    } else {
                        mWebView.setVisibility(View.GONE);
                        TextView tv = findViewById(R.id.tvAgreementAlert);
                        tv.setText(R.string.alert_agreement_offline1);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
            });

            mWebView.loadUrl("http://terms.example:8196/terms/terms.html");
        } else {
            TextView tv = findViewById(R.id.tvAgreementAlert);
            tv.setText(R.string.alert_agreement_offline);
            tv.setVisibility(View.VISIBLE);
        }


        TextView tvTitle = findViewById(R.id.setTitle);
        tvTitle.setText(R.string.etc_view);

        findViewById(R.id.btn_apply).setVisibility(View.GONE);
        findViewById(R.id.ivback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mlayout_Scroll_Help = findViewById(R.id.layout_help_scroll_1);
        mlayout_Scroll_HelpSub = findViewById(R.id.layout_help_scroll_2);

        btnRegister = findViewById(R.id.UpdateApp);
        // The register button is hidden while connected, and wired up either way, since
        // updateConnection shows it again when the link drops.
        btnRegister.setOnClickListener(registerClickListener);
        if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
            btnRegister.setVisibility(View.GONE);
        }

        mbtnHelpSub = findViewById(R.id.btn_help);
        mbtnHelpSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHelpSubMenu();
            }
        });


        tvModel = findViewById(R.id.curV2);
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.curV1)).setText(appVersion);
            // Stored model names containing "_AP" are shown without it; for example, "ABC_AP"
            // appears as "ABC". replace drops every occurrence. When not connected, the label is
            // left for updateConnection to fill.
            String modelName = prefManager.getString("model", " - ");
            if (FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
                if (modelName.contains("_AP")) {
                    tvModel.setText(modelName.replace("_AP", ""));
                } else {
                    tvModel.setText(modelName);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // updateConnection runs last, after tvModel and btnRegister have been looked up, because
        // its body dereferences both.
        updateConnection();
        initOpenSrcLicenses();
    }

    /**
     * Appends the library list, a delimiter, the Apache license text from assets and a closing
     * delimiter. If the asset cannot be read, the two delimiters appear with nothing between them.
     */
    private void initOpenSrcLicenses() {
        TextView tvOps = findViewById(R.id.licenses_body);
        tvOps.append("*Android Wifi Hotspot Manager Class,\n");
        tvOps.append("*HTTPClient (Apache HTTPComponents),\n");
        tvOps.append("*FTPClient (Apache Commons Net 3.3 API),\n");
        tvOps.append("*google-gson,\n");
        tvOps.append("*Jericho HTML Parser\n");

        tvOps.append(getString(R.string.license_delimiter));
        tvOps.append(getStringFromAssets("licenses/apache-LICENSE-2.0.txt"));
        tvOps.append(getString(R.string.license_delimiter) + "\n" + "\n");
    }

    /**
     * Reads a UTF-8 asset line by line and appends "\n" after each line, so the result always ends
     * with a newline when the file has any lines. Any open, decode or read failure prints the
     * stack trace and returns an empty string.
     */
    private String getStringFromAssets(String filename) {
        StringBuilder buf = new StringBuilder();
        InputStream textStream;
        try {
            textStream = getAssets().open(filename);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        BufferedReader textReader;
        try {
            textReader = new BufferedReader(new InputStreamReader(textStream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }

        try {
            String str;
            while ((str = textReader.readLine()) != null) {
                buf.append(str);
                buf.append("\n");
            }
            textReader.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return buf.toString();
    }

    private void updateConnection() {
        // runOnUiThread runs the body at once on the UI thread and posts it otherwise, so
        // connection callbacks on any thread can call this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FineVuConnectionMgr connectionMgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
                // When unconnected, the icon turns to the off state, the label reads "Unconnected"
                // and the register button reappears. When connected, the stored model is shown
                // with "_AP" removed and the button is hidden.
                if (!connectionMgr.isConnected()) {
                    findViewById(R.id.icon_connect).setBackgroundResource(R.drawable.icon_sync_n);
                    tvModel.setText("Unconnected");
                    btnRegister.setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.icon_connect).setBackgroundResource(R.drawable.icon_sync_o);

                    String modelName = prefManager.getString("model", " - ");
                    if (modelName.contains("_AP")) {
                        tvModel.setText(modelName.replace("_AP", ""));
                    } else {
                        tvModel.setText(modelName);
                    }

                    btnRegister.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Selects the first tab and shows its main help pane. It differs from onHelpSubMenu only in
     * which of the two help scroll panes is visible.
     */
    public void onHelpMenu(View v) {
        findViewById(R.id.menu_btn1).setBackgroundResource(R.drawable.btn_tab_c);
        findViewById(R.id.menu_btn2).setBackgroundResource(R.drawable.btn_tab_n);
        findViewById(R.id.menu_btn3).setBackgroundResource(R.drawable.btn_tab_n);
        findViewById(R.id.li_help).setVisibility(View.VISIBLE);
        findViewById(R.id.li_agreement).setVisibility(View.GONE);
        findViewById(R.id.li_Openlicenses).setVisibility(View.GONE);

        mlayout_Scroll_Help.setVisibility(View.VISIBLE);
        mlayout_Scroll_HelpSub.setVisibility(View.GONE);

    }

    /**
     * Also highlights the first tab, but swaps in the secondary help pane; it is reached from the
     * help button wired in initLayout.
     */
    public void onHelpSubMenu() {
        findViewById(R.id.menu_btn1).setBackgroundResource(R.drawable.btn_tab_c);
        findViewById(R.id.menu_btn2).setBackgroundResource(R.drawable.btn_tab_n);
        findViewById(R.id.menu_btn3).setBackgroundResource(R.drawable.btn_tab_n);
        findViewById(R.id.li_help).setVisibility(View.VISIBLE);
        findViewById(R.id.li_agreement).setVisibility(View.GONE);
        findViewById(R.id.li_Openlicenses).setVisibility(View.GONE);

        mlayout_Scroll_Help.setVisibility(View.GONE);
        mlayout_Scroll_HelpSub.setVisibility(View.VISIBLE);

    }

    /**
     * Highlights the second tab and shows only the agreement section, hiding both help panes.
     */
    public void AgreementMenu(View v) {
        findViewById(R.id.menu_btn1).setBackgroundResource(R.drawable.btn_tab_n);
        findViewById(R.id.menu_btn2).setBackgroundResource(R.drawable.btn_tab_c);
        findViewById(R.id.menu_btn3).setBackgroundResource(R.drawable.btn_tab_n);
        findViewById(R.id.li_help).setVisibility(View.GONE);
        findViewById(R.id.li_agreement).setVisibility(View.VISIBLE);
        findViewById(R.id.li_Openlicenses).setVisibility(View.GONE);

        mlayout_Scroll_Help.setVisibility(View.GONE);
        mlayout_Scroll_HelpSub.setVisibility(View.GONE);

    }

    /**
     * Highlights the third tab and shows only the license text built by initOpenSrcLicenses.
     */
    public void OpenlicensesMenu(View v) {
        findViewById(R.id.menu_btn1).setBackgroundResource(R.drawable.btn_tab_n);
        findViewById(R.id.menu_btn2).setBackgroundResource(R.drawable.btn_tab_n);
        findViewById(R.id.menu_btn3).setBackgroundResource(R.drawable.btn_tab_c);
        findViewById(R.id.li_help).setVisibility(View.GONE);
        findViewById(R.id.li_agreement).setVisibility(View.GONE);
        findViewById(R.id.li_Openlicenses).setVisibility(View.VISIBLE);

        mlayout_Scroll_Help.setVisibility(View.GONE);
        mlayout_Scroll_HelpSub.setVisibility(View.GONE);

    }

    /**
     * Reacts to the serial broadcast only while no session is open and a registration is in
     * progress. It derives the password from the received serial and asks the user to confirm it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.solronix.finevudev.action_serial_received")) {
                if (!FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().isConnected()) {
                    if (isOngoingRegister) {
                        bbxSerial = intent.getStringExtra("serial");
                        bbxPassword = generatePassword(bbxSerial);

                        Logger.i("bbxPassword:" + bbxPassword);

                        showConfirmSerialDialog(bbxSerial);
                    }
                }
            }

        }
    };

    ///////////////////////////////////////////////////////////////////////
    //for register
    @Override
    public void onEventStartSession(int sessionId) {
        // The one-second delay separates session start from the first request. A registration
        // sends the serial and password, and any other session just asks for device info.
        updateConnection();
        runnableHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isOngoingRegister) {
                    FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_registerSSID_PW(bbxSerial, bbxPassword);
                } else {
                    FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_info();
                }
            }
        }, 1000);
    }

    @Override
    public void onEventStopSession(int sessionId) {
        // While registering, a drop that was not expected is reported as a failed registration. An
        // expected drop clears the wait flag, starts the hotspot with fixed default credentials
        // and shows the waiting dialog.
        updateConnection();
        Logger.e(TAG, "onEventStopSession isOngoingRegister =" + isOngoingRegister);
        if (isOngoingRegister) {
            if (!isOnWaitingDisconnect) {
                showOnResultRegisterDlg(false);
            } else {
                isOnWaitingDisconnect = false;
                startSoftAp("FINEVu", "1234567890");
                showWaitingRegisterDlg();
            }
        }
    }

    @Override
    public void onFvInfo(Object info) {
        Logger.d(TAG, "info received");
        // INFO_RECEIVED is recorded before the check below, so the register result callback can
        // tell whether info has already arrived.
        receivedStates.add(ReceivedState.INFO_RECEIVED);
        DeviceInfo devInfo = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().getDevInfo();
        FinevuApp.getSharedInstance().setDeviceInfo(devInfo);

        String modelName;
        if (devInfo != null) {
            modelName = devInfo.getModelName();
        } else {
            // A null DeviceInfo becomes an empty model name. Any stored model other than "" then
            // counts as a change and is saved over.
            modelName = "";
        }

        // The name is saved and shown only when it differs from the stored "model" value. Here it
        // is shown as received, without the "_AP" removal done in updateConnection.
        if (!modelName.equals(prefManager.getString("model", " - "))) {
            MainActivity.saveModelName(devInfo, prefManager, modelName);
            tvModel.setText(modelName);
        }

        // Finishes a registration when the register result arrived first; the reverse order is
        // handled in onRegisterSN_PWResult.
        if (isOngoingRegister && receivedStates.contains(ReceivedState.REGISTER_RESULT_RECEIVED)) {
            setSerialTextIfNewer();
            stopSessionAndRestartHotspot();
        }
    }

    @Override
    public void onErrorBrokenChannel() {
        updateConnection();
    }

    @Override
    public void onRegisterSN_PWResult(boolean result) {

        // Recorded before fv_info is requested, so an info reply arriving later sees the result
        // and can end the registration in onFvInfo.
        receivedStates.add(ReceivedState.REGISTER_RESULT_RECEIVED);
        if (result) {
            Logger.e(TAG, "success register");
            isRequiredResetFirstNoti = true;
            prefManager.setString("SN", bbxSerial);
            prefManager.setString("PW", bbxPassword);

            // Without device info yet, it requests info and sets a two-second fallback. If
            // onFvInfo finishes first, isOngoingRegister is already false and the fallback does
            // nothing.
            if (!receivedStates.contains(ReceivedState.INFO_RECEIVED)) {
                //after register, require correct serial.
                FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().fv_info();
                runnableHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isOngoingRegister) {
                            stopSessionAndRestartHotspot();
                        }
                    }
                }, 2000);
            } else {
                DeviceInfo devInfo = FinevuApp.getSharedInstance().getDeviceInfo();
                if (devInfo != null) {
                    String modelName = devInfo.getModelName();
                    if (modelName != null) {
                        MainActivity.saveModelName(devInfo, prefManager, modelName);
                        tvModel.setText(modelName);
                    }
                }

                setSerialTextIfNewer();

                stopSessionAndRestartHotspot();
            }

            // On success, a two-second timed dialog is shown and the activity finishes afterwards,
            // whichever branch above ran.
            showTimedAlertDialog(R.string.txt_success_register, 2000, "", new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "go to main");
                    finish();
                }
            });

        } else {
            showOnResultRegisterDlg(false);
        }
    }

    private void stopSessionAndRestartHotspot() {
        // The flag is cleared before stopSession, so a stop event arriving afterwards skips the
        // registration dialogs in onEventStopSession. It also stops the delayed fallback from
        // repeating this method.
        isOngoingRegister = false;
        FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().stopSession();
        // After a 1.5-second pause, the hotspot restarts using the registered serial as its name
        // and the derived password.
        runnableHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSoftAp(bbxSerial, bbxPassword);
            }
        }, 1500);
    }

    private void setSerialTextIfNewer() {
        // Only logs the stored serial when it differs from the preference default; it changes no
        // view.
        String strSerial = prefManager.getString("SN", "FINEVu");
        if (!strSerial.equals("FINEVu")) {
            Logger.d(TAG, "new serial:" + strSerial);
        }
    }

    /**
     * Reboot notices leave this screen unchanged.
     */
    @Override
    public void onReboot(int rebootTime) {

    }

    /**
     * Busy-time notices are ignored here.
     */
    @Override
    public void onBusyTime(int type, int busyTime) {

    }

    /**
     * Timeouts do not refresh this screen; only stop-session and broken-channel events call
     * updateConnection.
     */
    @Override
    public void onErrorTimeout() {

    }
}
