/*
 * Serves as the common parent of the app's screens. It keeps a three-minute inactivity alarm that
 * stops the shared connection manager's session and then closes it. It offers helpers for fragment
 * dialogs, plain alert dialogs and a progress dialog, and drives the blackbox register flow. User
 * interaction and each onResume re-arm the alarm through resetDisconnectTimer. Static fields
 * (alarm manager, hotspot objects, register and timeout flags) are shared by all subclasses.
 * onCreate registers local receivers for hotspot and finish broadcasts, which onDestroy removes.
 * Fragment dialogs are found and removed by the tag held in mTagDialog, so show and close calls
 * must agree on that tag.
 */
package com.solronix.smartfinevu;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.common.PrefManager;
import com.solronix.smartfinevu.common.Utils;
import com.solronix.smartfinevu.fragment.KbjAlertDialogFragment;
import com.solronix.smartfinevu.network.FineVuConnectionMgr;
import com.dornerio.wifihotspotutils.HotspotRestorer;
import com.dornerio.wifihotspotutils.HotspotToggler;

import java.io.IOException;
import java.net.InetAddress;
import java.util.EnumSet;

public class BaseActivity extends AppCompatActivity {

    /**
     * Three minutes in milliseconds, added to the current wall-clock time each time the alarm is
     * re-armed.
     */
    public static final long DISCONNECT_TIMEOUT = 180000L;
    private static final String TAG = "BaseActivity";
    /**
     * Replaced on every reset; reset passes it to AlarmManager.cancel to drop the alarm armed
     * before.
     */
    private static PendingIntent pendingIntent;
    private static AlarmManager alarmManager;
    public static String token = "";
    public static boolean isBBXReachable = false;
    /**
     * Set to true when the user starts registering while a session is still connected, just before
     * that session is asked to stop.
     */
    protected static boolean isOnWaitingDisconnect = false;
    /**
     * True from the moment the user confirms the register start until they cancel it in the start
     * dialog.
     */
    protected static boolean isOngoingRegister = false;
    /**
     * Cleared on every timer reset and set only when the timeout stops a live session, so
     * showDisconnectedDlg can pick the timeout message instead of the connection-failed one.
     */
    protected static boolean isTimeoutUserAction = false;
    protected static boolean isRequiredResetFirstNoti = false;
    protected PrefManager prefManager;
    /**
     * Static and built only by the first onCreate that finds it null; later activities reuse the
     * same object.
     */
    protected static HotspotToggler hotspotToggler;
    protected static HotspotRestorer hotspotRestorer;
    /**
     * Holds only the hotspot prompt built by showOpenHotspotAlertDialog, not the fragment dialogs.
     */
    private AlertDialog mAlertDialog;
    private BroadcastReceiver hotspotRequiredUserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.solronix.finevudev.action_required_hotspot_user_on")) {
                // The prompt appears only while the hotspot is off and this activity is between
                // onResume and onStop, so activities in the background raise no dialog.
                if (hotspotToggler.isDisabled() && !isStopped) {
                    showOpenHotspotAlertDialog(
                            getString(R.string.finevu_hotspot_settings_title),
                            getString(R.string.confirm_enable_hotspot_settings_message));

                }
            }
        }
    };

    /**
     * Dismisses the hotspot prompt; the reference is kept, and dismissing it again is harmless.
     */
    private void dissmissDialog() {
        if(mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    private BroadcastReceiver appFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.solronix.finevudev.action_finish")) {
                // finish all activities.
                Logger.e(TAG, "App Finish");
                // Every live instance registered its own receiver in onCreate, so one finish
                // broadcast closes each of them.
                finish();
            }
        }
    };

    /**
     * True between onStop and the next onResume.
     */
    private boolean isStopped = false;
    /**
     * Keeps a second disconnected dialog from stacking on the first; cleared only when its first
     * button is pressed.
     */
    private boolean isShownDisconnectedDlg = false;

    protected enum ReceivedState {
        INFO_RECEIVED
        , REGISTER_RESULT_RECEIVED

    }

    /**
     * Per-activity record of which replies have arrived; a new register attempt removes
     * REGISTER_RESULT_RECEIVED.
     */
    protected EnumSet<ReceivedState> receivedStates = EnumSet.noneOf(ReceivedState.class);

    /*
    Reset timer with 3mins timeout on app user interaction.
     */
    public void resetDisconnectTimer() {
        isTimeoutUserAction = false;
        Logger.e(TAG, "resetDisconnectTimer");
        Intent timeoutIntent = new Intent("com.solronix.finevudev.action_timeout");
        // The request code (0) and the action stay the same on every call, so with
        // FLAG_UPDATE_CURRENT this matches the earlier PendingIntent. The cancel below then drops
        // the old alarm before a new one is set. Example: a touch at time t arms the alarm for
        // t+180000; another touch at t+60000 moves it to t+240000.
        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                timeoutIntent, PendingIntent.FLAG_ONE_SHOT
                        | PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        // RTC_WAKEUP uses wall-clock time and wakes the device, so the timeout fires even while
        // the screen is off.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DISCONNECT_TIMEOUT, pendingIntent);
    }

    /*
     disconnect when timeout receiver
     */
    protected BroadcastReceiver timeOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs the disconnect step directly, on the thread the receiver is called on.
            if (intent.getAction().equals("com.solronix.finevudev.action_timeout")) {
                disconnectCallback.run();
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that initialises the activity's
     * fields.
     */
    Handler runnableHandler = new Handler();

    /*
     stop the session on timeout and close the connection manager once it is disconnected
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            Logger.e(TAG, "Timeout!!!");
            final FineVuConnectionMgr mgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
            // If the manager is already disconnected, the timeout does nothing and the flag stays
            // false.
            if (mgr.isConnected()) {
                Logger.e(TAG, "request stop session");
                mgr.stopSession();
                // Set before waiting, so a disconnected dialog raised by the dropped session shows
                // the timeout message.
                isTimeoutUserAction = true;
                // The polling runs on a worker thread so the thread that received the alarm is not
                // blocked.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long startTime = System.currentTimeMillis();
                        // wait at most 5 seconds for the session to drop
                        while (mgr.isConnected()) {
                            Logger.e(TAG, "waiting disconnected");
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // With 100 ms sleeps this gives about 50 polls before giving up; close
                            // is still posted afterwards whether or not the session dropped.
                            if (System.currentTimeMillis() - startTime > 5000L) {
                                Logger.e(TAG, "cancel waiting disconnected by timeout");
                                break;
                            }
                        }
                        Logger.e(TAG, "reset connection manager");
                        // runnableHandler belongs to the thread that built this activity, so close
                        // runs there once the polling ends.
                        runnableHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mgr.close();
                            }
                        });
                    }
                }).start();
            }
        }
    };

    /*
     common util functions
     */

    protected String generatePassword(String serialNumber) {
        // Stays empty if hashing or the substring below throws, so callers get "" on failure.
        String password = "";
        try {
            Logger.d("serialNumber:" + serialNumber);
            String sha_256 = Utils.getSHA256(FinevuApp.getSharedInstance().getUUID().toString() + serialNumber);
            // Keeps the first ten characters of the digest string. The same UUID and serial always
            // give the same result; a digest shorter than ten characters throws and the method
            // returns "".
            password = sha_256.substring(0, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for every screen built on this class.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        prefManager = new PrefManager(getApplicationContext());
        // These are created once and then shared, on the application context, so no activity is
        // kept by them.
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        }

        if (hotspotRestorer == null) {
            hotspotRestorer = new HotspotRestorer(BaseActivity.this);
        }
        if (hotspotToggler == null) {
            hotspotToggler = new HotspotToggler(BaseActivity.this);
        }

        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(hotspotRequiredUserReceiver,
                    new IntentFilter("com.solronix.finevudev.action_required_hotspot_user_on"));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(appFinishReceiver,
                new IntentFilter("com.solronix.finevudev.action_finish"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen counts as activity and pushes the timeout three minutes out.
        resetDisconnectTimer();
        isStopped = false;
        // If the hotspot was turned on meanwhile, for example in the settings screen, the hotspot
        // prompt is no longer needed.
        if(hotspotToggler.isEnabled()) {
            dissmissDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialog windows still open go with the activity.
        dissmissDialog();
        dismissProgressDlg();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(hotspotRequiredUserReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(appFinishReceiver);
    }

    @Override
    public void onUserInteraction() {
        // Called by the framework for touches, keys and trackball events, so any input re-arms the
        // timeout.
        resetDisconnectTimer();
    }

    /**
     * Always sets the title. The left and right items are touched only when their listener is
     * non-null; otherwise they keep whatever the layout gives them. Resource id 0 shows no icon.
     */
    protected void setTopBar(String title,
                             View.OnClickListener leftMenuListener,
                             int leftMenuResid,
                             View.OnClickListener rightMenuListener,
                             int rightMenuResid,
                             String rightMeuText) {

        TextView header = (TextView) findViewById(R.id.tvTopBarTitle);
        header.setText(title);
        if (leftMenuListener != null) {
            TextView left = (TextView) findViewById(R.id.tvTopBarLeft);
            left.setCompoundDrawablesWithIntrinsicBounds(leftMenuResid, 0, 0, 0);
            left.setOnClickListener(leftMenuListener);
        }
        if (rightMenuListener != null) {
            TextView right = (TextView) findViewById(R.id.tvTopBarRight);
            right.setCompoundDrawablesWithIntrinsicBounds(rightMenuResid, 0, 0, 0);
            right.setOnClickListener(rightMenuListener);
            // Empty text clears the right item; non-empty text is shown with 5 dp of right
            // padding.
            if (TextUtils.isEmpty(rightMeuText)) {
                right.setText("");
            } else {
                right.setText(rightMeuText);
                right.setPadding(0, 0, Utils.dp2pixel(BaseActivity.this, 5.0f), 0);
            }
        }
    }

    /**
     * Builds on the given context rather than this activity; the OK button dismisses the dialog
     * and calls listener, which may be null.
     */
    protected void showAlert(Context cxt, String message, DialogInterface.OnClickListener listener, boolean isCancelable) {
        AlertDialog.Builder d = new AlertDialog.Builder(cxt);
        d.setPositiveButton(getString(R.string.btn_ok), listener);
        d.setCancelable(isCancelable);
        d.setMessage(message);
        d.show();
    }

    protected void showAlert(Context cxt, String title, String message, DialogInterface.OnClickListener listener, boolean isCancelable) {
        AlertDialog.Builder d = new AlertDialog.Builder(cxt);
        d.setPositiveButton(getString(R.string.btn_ok), listener);
        d.setCancelable(isCancelable);
        d.setTitle(title);
        d.setMessage(message);
        d.show();
    }

    private String mTagDialog = "dialog";

    /**
     * Shows a dialog that closes itself after the given time and then runs the action.
     *
     * @param descID
     * @param millis
     * @param action
     */
    protected void showTimedAlertDialog(int descID, long millis, String _tag_dialog, Runnable action) {
        // Removes the fragment under the old tag before a new tag may replace it below.
        closeDialog();
        KbjAlertDialogFragment dialog = KbjAlertDialogFragment.newInstance(descID, KbjAlertDialogFragment.TYPE_NONE, 0, 0, 0);
        dialog.setOnDialogButtonClick(new KbjAlertDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {

            }

            @Override
            public void secondBtnClick(String tag) {

            }

            @Override
            public void thirdBtnClick(String tag) {

            }
        });
        // A non-empty tag replaces mTagDialog and stays in force for later calls that pass an
        // empty tag.
        if(!TextUtils.isEmpty(_tag_dialog)){
            mTagDialog = _tag_dialog;
        }
        // When finishing, nothing is shown, but the delayed step below is still scheduled and the
        // action still runs.
        if (!isFinishing()) {
            try {
                dialog.show(getSupportFragmentManager(), mTagDialog );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // After millis ms this removes whatever fragment holds the current tag and then runs
        // action. A dialog shown under the same tag in the meantime is removed as well.
        runnableHandler.postDelayed(new Runnable() {
            public void run() {
                closeDialog();
                if (action != null) action.run();
            }
        }, millis);


    }

    /**
     * Shows a message dialog.
     *
     * @param message
     * @param listener
     */

    protected void showAlertDialog(int message, final KbjAlertDialogFragment.OnDialogButtonClick listener, String _tag_dialog) {
        try {
            closeDialog();
            KbjAlertDialogFragment dialog = KbjAlertDialogFragment.newInstance(message, KbjAlertDialogFragment.TYPE_OK, 0, 0, 0);
            // A null listener is replaced by one that ignores every button, so the fragment always
            // has a listener.
            dialog.setOnDialogButtonClick(listener == null ? new KbjAlertDialogFragment.OnDialogButtonClick() {
                @Override
                public void firstBtnClick(String tag) {

                }

                @Override
                public void secondBtnClick(String tag) {

                }

                @Override
                public void thirdBtnClick(String tag) {

                }
            } : listener);
            if(!TextUtils.isEmpty(_tag_dialog)){
                mTagDialog = _tag_dialog;
            }
            // show throws IllegalStateException once the activity's state has been saved; it is
            // logged and no dialog appears.
            dialog.show(getSupportFragmentManager(), mTagDialog );
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    protected void showDisconnectedDialog(int message, final KbjAlertDialogFragment.OnDialogButtonClick listener, String _tag_dialog) {
        try {
            closeDialog();
            KbjAlertDialogFragment dialog = KbjAlertDialogFragment.newInstance(message, KbjAlertDialogFragment.TYPE_DISCONNECT, 0, 0, 0);
            dialog.setOnDialogButtonClick(listener == null ? new KbjAlertDialogFragment.OnDialogButtonClick() {
                @Override
                public void firstBtnClick(String tag) {

                }

                @Override
                public void secondBtnClick(String tag) {

                }

                @Override
                public void thirdBtnClick(String tag) {

                }
            } : listener);
            if(!TextUtils.isEmpty(_tag_dialog)){
                mTagDialog = _tag_dialog;
            }
            dialog.show(getSupportFragmentManager(), mTagDialog );
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            // Passed on, so showDisconnectedDlg can tell that no dialog appeared.
            throw ex;
        }
    }

    protected void showConfirmDialog(int message,
                                     final KbjAlertDialogFragment.OnDialogButtonClick listener,
                                     int styleBtn,
                                     int firstBtnText,
                                     int secondBtnText,
                                     int thirdText, String _tag_dialog) {
        try {
            closeDialog();
            KbjAlertDialogFragment dialog = KbjAlertDialogFragment.newInstance(
                    message, styleBtn, firstBtnText, secondBtnText, thirdText);
            // The listener is passed on as given, so null is not replaced here.
            dialog.setOnDialogButtonClick(listener);
            if(!TextUtils.isEmpty(_tag_dialog)){
                mTagDialog = _tag_dialog;
            }
            dialog.show(getSupportFragmentManager(), mTagDialog);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    protected void closeDialog() {
        // Only the fragment under the current tag is removed; dialogs shown under an earlier tag
        // stay. commitAllowingStateLoss lets the removal run even after onSaveInstanceState.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(mTagDialog);
        if (frag != null) {
            getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
        }
    }

    /**
     * dialog
     *
     * @param title
     * @param message
     * @param listener
     */
    protected void showRegisterDialog(String title, final int message,
                                      final KbjAlertDialogFragment.OnDialogButtonClick listener,
                                      int styleBtn,
                                      int firstBtnText,
                                      int secondBtnText,
                                      int thirdText, String _tag_dialog) {
        closeDialog();
        // The register dialog always uses TYPE_REGISTER. The styleBtn argument is not passed on.
        KbjAlertDialogFragment dialog = KbjAlertDialogFragment.newInstance(
                title, KbjAlertDialogFragment.TYPE_REGISTER, message, firstBtnText, secondBtnText, thirdText);
        // Without a listener, the first button still closes the dialog.
        dialog.setOnDialogButtonClick(listener == null ? new KbjAlertDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {

            }

            @Override
            public void thirdBtnClick(String tag) {

            }
        } : listener);
        if(!TextUtils.isEmpty(_tag_dialog)){
            mTagDialog = _tag_dialog;
        }
        // Any exception from show is logged, so callers never see a failure.
        try {
            dialog.show(getSupportFragmentManager(), mTagDialog);
        } catch (Exception ex) {
            Logger.e(TAG, ex);
        }
    }

    /**
     * notify wait dialog
     */
    protected void showWaitingRegisterDlg() {

        // One button labelled Cancel. Its first-button handler also re-arms the timer; the second
        // handler only closes.
        showConfirmDialog(R.string.txt_bbx_register_waiting, new KbjAlertDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                resetDisconnectTimer();
                closeDialog();
            }

            @Override
            public void secondBtnClick(String tag) {
                closeDialog();
            }

            @Override
            public void thirdBtnClick(String tag) {

            }
        }, KbjAlertDialogFragment.TYPE_OK, R.string.btn_cancel, 0, 0, "");

    }

    /**
     * Lets a background thread show the progress dialog by posting to the UI thread.
     */
    private void showProgressDlgOnMainThread(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDlg(message);
            }
        });

    }

    /**
     * Posts the dismissal to the UI thread, like the show helper above.
     */
    private void hideProgressDlgOnMainThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDlg();
            }
        });

    }

    public void startSoftAp(String ssid, String passWord) {
        hotspotToggler.startSoftAp(ssid, passWord);
    }

    public void stopSoftAp() {
        hotspotToggler.stopSoftAp();
    }


    protected void wifiOrgStateSave() {
        // Enabled and enabling both count as on; the result is stored as a boolean under
        // "wifi_org_state".
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
            prefManager.setBoolean("wifi_org_state", true);
            Logger.d("wifiOrgStateSave", "Wifi original state : true");
        } else {
            prefManager.setBoolean("wifi_org_state", false);
            Logger.d("wifiOrgStateSave", "Wifi original state : false");
        }
    }

    ProgressDialog progDlg = null;

    public void showProgressDlg() {
        showProgressDlg(getString(R.string.toast_wait));
    }

    /**
     * Any earlier progress dialog is dismissed first, so progDlg refers to at most one dialog. The
     * dialog is indeterminate and has an empty title.
     */
    public void showProgressDlg(String str) {
        dismissProgressDlg();
        progDlg = ProgressDialog.show(BaseActivity.this, "", str, true);
    }

    public void showProgressDlg(String str, boolean cancelable) {
        dismissProgressDlg();
        progDlg = ProgressDialog.show(BaseActivity.this, "", str, true);
        progDlg.setCancelable(cancelable);
    }

    /**
     * progDlg is set to null only after a successful dismiss; an IllegalArgumentException from
     * dismiss is logged.
     */
    public void dismissProgressDlg() {
        try {
            if (progDlg != null) {
                progDlg.dismiss();
                progDlg = null;
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * whether a blackbox serial number has been stored
     */
    protected boolean isRegisteredOnBBX() {
        // An absent "SN" key yields the default value, so this is false until a different serial
        // is stored.
        return !prefManager.getString("SN", "FINEVu").equals("FINEVu");
    }


    protected void showStartRegisterDlg() {

        showConfirmDialog(R.string.txt_bbx_register_start, new KbjAlertDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                resetDisconnectTimer();
                closeDialog();
                // OK starts registration: the flag is set and any old result is cleared. A live
                // session is asked to stop first; otherwise the waiting dialog appears and the
                // soft access point is started at once with the fixed name and key.
                isOngoingRegister = true;
                receivedStates.remove(ReceivedState.REGISTER_RESULT_RECEIVED);
                FineVuConnectionMgr manager = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
                if (manager.isConnected()) {
                    isOnWaitingDisconnect = true;
                    FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr().stopSession();
                } else {
                    showWaitingRegisterDlg();
                    startSoftAp("FINEVu", "1234567890");
                }
            }

            @Override
            public void secondBtnClick(String tag) {
                resetDisconnectTimer();
                closeDialog();
                // Cancel ends the register attempt and keeps the current connection untouched.
                isOngoingRegister = false;
            }

            @Override
            public void thirdBtnClick(String tag) {
            }
        }, KbjAlertDialogFragment.TYPE_OK_CANCEL, R.string.btn_ok, R.string.btn_cancel, 0, "");

    }

    protected void showOnResultRegisterDlg(boolean result) {
        // The message is chosen by result; the first button only closes the dialog.
        showAlertDialog(result ? R.string.txt_success_register : R.string.txt_failed_register, new KbjAlertDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                closeDialog();
            }
            @Override
            public void secondBtnClick(String tag) {
            }
            @Override
            public void thirdBtnClick(String tag) {

            }
        }, "");
    }

    protected void showConfirmSerialDialog(String message) {
        // The given message becomes the dialog title and the body is fixed. OK re-arms the timer
        // and starts a new session; Cancel only re-arms and closes.
        showRegisterDialog(message, R.string.txt_bbx_onprogress, new KbjAlertDialogFragment.OnDialogButtonClick() {
            @Override
            public void firstBtnClick(String tag) {
                resetDisconnectTimer();
                closeDialog();
                FineVuConnectionMgr mgr = FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
                mgr.startSession();
            }
            @Override
            public void secondBtnClick(String tag) {
                resetDisconnectTimer();
                closeDialog();

            }

            @Override
            public void thirdBtnClick(String tag) {

            }
        }, KbjAlertDialogFragment.TYPE_REGISTER, R.string.btn_ok,R.string.btn_cancel, 0, "");
    }
    /**
     * open hotspot setup
     */
    protected void launchHotspotSettings() {
        // Targets the system settings tethering screen by explicit component, launched in a new
        // task; if that component does not exist, startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * dialog
     *
     * @param title
     * @param string
     */
    private void showOpenHotspotAlertDialog(String title, String string) {
        // The old prompt is dismissed before mAlertDialog is replaced, so at most one hotspot
        // prompt is open from here.
        dissmissDialog();
        mAlertDialog = new AlertDialog.Builder(this).
                setTitle(title).setMessage(string).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchHotspotSettings();
                    }
                }).
                show();

    }

    public boolean checkBlackboxConnection() {

        // Reads the stored client address; with none stored it returns false without touching the
        // network.
        String strHostName = prefManager.getString("clientIP", "");

        if (strHostName.equals(""))
            return false;

        boolean reachable = false;
        try {
            // Blocks the caller for up to one second plus any name lookup; a lookup or I/O failure
            // leaves reachable false.
            reachable = InetAddress.getByName(strHostName).isReachable(1000);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return reachable;
    }

    protected void showDisconnectedDlg(final Runnable action) {
        // Returns at once while an earlier disconnected dialog is still open.
        if (isShownDisconnectedDlg) {
            Logger.e(TAG, "Already shown disconnected dialog.");
            return;
        }
        try {
            // A session stopped by the inactivity timeout gets the timeout message; any other drop
            // gets the connection-failed one.
            showDisconnectedDialog(isTimeoutUserAction ? R.string.txt_useraction_timeout : R.string.txt_connected_failed,
                    new KbjAlertDialogFragment.OnDialogButtonClick() {
                        @Override
                        public void firstBtnClick(String tag) {
                            closeDialog();
                            if (action != null)
                                action.run();
                            // Cleared only after action has run, so another call made inside
                            // action is still ignored.
                            isShownDisconnectedDlg = false;
                        }

                        @Override
                        public void secondBtnClick(String tag) {
                        }

                        @Override
                        public void thirdBtnClick(String tag) {
                        }
                    }, "");
            // Reached only when showDisconnectedDialog did not throw, so the guard is never set
            // for a dialog that failed to appear.
            isShownDisconnectedDlg = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

}
