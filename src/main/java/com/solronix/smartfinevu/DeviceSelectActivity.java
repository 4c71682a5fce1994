/*
 * Runs a three-screen setup flow in one layout: pick a camera model from a list, read a notice
 * (only for the first list entry), then enter an 8-digit password. setViewMode switches the
 * screens by showing one of three RelativeLayouts and updating the title. It records the current
 * screen in VIEW_MODE and the last list or notice screen in mnPrevMode, and back navigation reads
 * both. On a valid password the model, a derived SSID, the password and the serial are written to
 * PrefManager. The network is then added to the platform Wi-Fi configuration, and the activity
 * finishes with RESULT_OK and two boolean extras.
 */
package com.solronix.smartfinevu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.smartfinevu.common.Logger;
import com.solronix.smartfinevu.common.PrefManager;

import java.util.List;

public class DeviceSelectActivity extends Activity {
    private static final String TAG = "DeviceSelectActivity";

    public static final int RESULT_DEVICE_SELECT_DONE = 10;

    private Button mbtnDeviceSelect_next;
    private Button mbtnX1000Noti_done;
    private Button mbtnSetWifi_prev;
    private Button mbtnSetWifi_next;

    /**
     * Position of the tapped list row. The default 0 matches the first entry, "X1000", which is
     * the one routed through the notice screen.
     */
    private int mDeviceIdx;
    private String mDeviceName;
    private WifiManager mWifiManager;
    private EditText metWifiPw;
    private TextView mtvTitle;

    private ListView mDeviceListView;
    private ArrayAdapter<String> mDeviceListAdapter;
    /**
     * The row highlighted last, kept so its background can be cleared when another row is tapped.
     */
    private View row;

    private RelativeLayout mLayoutDeviceSelect;
    private RelativeLayout mLayoutX1000Noti;
    private RelativeLayout mLayoutSetWifi;

    /**
     * Static, so the value outlives this instance; onCreate sets it back to MODE_BBX_SELECT, the
     * screen a new instance shows, which onBackPressed reads.
     */
    private static int VIEW_MODE;
    private static final int MODE_BBX_SELECT = 0x00;
    private static final int MODE_X1000_SELECT = 0x01;
    private static final int MODE_SET_WIFI = 0x02;

    /**
     * Last of the list or notice screens shown. It starts at 0 (MODE_BBX_SELECT) and is never
     * written by MODE_SET_WIFI, so it remembers which screen led to the password step.
     */
    private int mnPrevMode;
    private LocalBroadcastManager localBroadcastManager;
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(getApplicationContext());

        setContentView(R.layout.activity_device_select);
        VIEW_MODE = MODE_BBX_SELECT;

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        mLayoutDeviceSelect = findViewById(R.id.deviceSelect);
        mLayoutX1000Noti = findViewById(R.id.x1000Noti);
        mLayoutSetWifi = findViewById(R.id.setWifi);

        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        // Resets every stored connection value each time the activity is created, so nothing from
        // an earlier selection carries over; SN stays "FINEVu" until a password is saved.
        prefManager.setString("model"                   , " - ");
        prefManager.setString("PREF_KEY_WIFI_SSID"      , "");
        prefManager.setString("PREF_KEY_WIFI_PW"        , "");
        prefManager.setString("PREV_SSID"               , "");
        prefManager.setString("PREV_PW"                 , "");
        prefManager.setString("SN"                      , "FINEVu");
        prefManager.setString("PREF_KEY_FW_VER"         , "");
        prefManager.setString("PREF_KEY_SAFEDRIVE_VER"  , "");
        prefManager.setString("PREF_KEY_PARKINGCAM_VER" , "");

        mDeviceListView = findViewById(R.id.list_device);
        // The order of these adds fixes the indices used below: 0 is X1000, 1 X1000a, 2 X1000new,
        // 3 GXR1000a.
        mDeviceListAdapter = new ArrayAdapter<>(this, R.layout.list_item_bbx_select);
        mDeviceListAdapter.add("X1000");
        mDeviceListAdapter.add("X1000a");
        mDeviceListAdapter.add("X1000new");
        mDeviceListAdapter.add("GXR1000a");

        mDeviceListView.setAdapter(mDeviceListAdapter);
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
                // Clears the previous highlight first, so only one row looks selected at a time.
                if (row != null) {
                    row.setBackgroundResource(R.color.transparent);
                }
                row = view;

                view.setBackgroundResource(R.color.list_selected);
                mbtnDeviceSelect_next.setEnabled(true);
                mbtnDeviceSelect_next.setBackgroundResource(R.drawable.selector_btn);
                view.setSelected(true);

                mDeviceIdx = idx;
                mDeviceName = mDeviceListAdapter.getItem(idx);

            }
        });

        mbtnDeviceSelect_next = findViewById(R.id.deviceSelect_btn_next);
        mbtnDeviceSelect_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 shows the notice screen first; every other model goes straight to
                // password entry.
                if (mDeviceIdx == 0) {
                    setViewMode(MODE_X1000_SELECT);
                } else {
                    setViewMode(MODE_SET_WIFI);
                }
            }
        });

        mtvTitle = findViewById(R.id.tv_title);

        mbtnX1000Noti_done = findViewById(R.id.x1000Noti_btn_done);
        mbtnX1000Noti_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewMode(MODE_SET_WIFI);
            }
        });

        mbtnSetWifi_prev = findViewById(R.id.setwifi_btn_prev);
        mbtnSetWifi_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with length 0, which disables the next
                // button again.
                metWifiPw.setText("");
                // Returns to whichever screen led here, e.g. the notice screen when X1000 was
                // chosen.
                if (mnPrevMode == MODE_BBX_SELECT) {
                    setViewMode(MODE_BBX_SELECT);
                } else if (mnPrevMode == MODE_X1000_SELECT) {
                    setViewMode(MODE_X1000_SELECT);
                }
            }
        });



        mbtnSetWifi_next = findViewById(R.id.setwifi_btn_next);
        // Stays disabled until the watcher below sees exactly 8 characters.
        mbtnSetWifi_next.setEnabled(false);
        mbtnSetWifi_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mbtnSetWifi_next.isEnabled()) {

                    Logger.d(TAG, "mDeviceIdx : " + mDeviceIdx);
                    // Order matters: the model is stored before setWifiNamePw builds the SSID and
                    // registers the network, all before finish returns the result.
                    setModelName(mDeviceName);
                    setWifiNamePw(mDeviceName, metWifiPw.getText().toString());

                    Intent intent = new Intent();
                    // Both extras false, unlike the true/true result sent from the list screen's
                    // back press.
                    intent.putExtra("isStation", false);
                    intent.putExtra("isFinish", false);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        metWifiPw = findViewById(R.id.edit_pw);
        metWifiPw.setInputType(InputType.TYPE_CLASS_NUMBER);    // 숫자만 입력되도록
        metWifiPw.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a length of exactly 8 enables the button; 7 or 9 digits leave it disabled.
                // The background resource is the same in both branches.
                if (s.toString().length() == 8) {
                    mbtnSetWifi_next.setEnabled(true);
                    mbtnSetWifi_next.setBackgroundResource(R.drawable.selector_btn);
                } else {
                    mbtnSetWifi_next.setEnabled(false);
                    mbtnSetWifi_next.setBackgroundResource(R.drawable.selector_btn);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows one layout and hides the other two. Only the list and notice modes update mnPrevMode,
     * so the wifi mode keeps the screen it came from.
     */
    private void setViewMode(final int mode) {
        VIEW_MODE = mode;
        switch (mode) {
            case MODE_BBX_SELECT:
                mtvTitle.setText(getString(R.string.select_model));
                mLayoutDeviceSelect.setVisibility(View.VISIBLE);
                mLayoutX1000Noti.setVisibility(View.GONE);
                mLayoutSetWifi.setVisibility(View.GONE);
                mnPrevMode = mode;
                break;
            case MODE_X1000_SELECT:
                mtvTitle.setText(getString(R.string.notice_must_read));
                mLayoutDeviceSelect.setVisibility(View.GONE);
                mLayoutX1000Noti.setVisibility(View.VISIBLE);
                mLayoutSetWifi.setVisibility(View.GONE);
                mnPrevMode = mode;
                break;
            case MODE_SET_WIFI:
                mtvTitle.setText(getString(R.string.insert_pwd));
                mLayoutDeviceSelect.setVisibility(View.GONE);
                mLayoutX1000Noti.setVisibility(View.GONE);
                mLayoutSetWifi.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void setModelName(String name) {
        prefManager.setString("model", name);
    }

    /**
     * Returns false and stores nothing unless pw is non-null and exactly 8 characters long. The
     * SSID is built from mDeviceName, and name is only logged.
     */
    private boolean setWifiNamePw(String name, String pw) {
        if (pw == null) {
            Logger.e(TAG, "setWifiNamePw pw is null");
            return false;
        } else if (pw.length() != 8) {
            Logger.e(TAG, "setWifiNamePw pw.length error : " + pw.length());
            return false;
        }

        Logger.d(TAG, "setWifiNamePw name : " + name);
        // Uses the last three characters (indices 5 to 7). For example, model "X1000a" with pw
        // "12345678" gives "FINEVu_X1000a_678".
        prefManager.setString("PREF_KEY_WIFI_SSID", "FINEVu_" + mDeviceName + "_" + pw.substring(5, 8));
        prefManager.setString("PREF_KEY_WIFI_PW", pw);
        // The serial number is set to the same 8-digit password.
        prefManager.setString("SN", pw);
        registerWiFiConfiguration("FINEVu_" + mDeviceName + "_" + pw.substring(5, 8), pw);
        Logger.d(TAG, "WIFI SSID : " + prefManager.getString("PREF_KEY_WIFI_SSID", ""));
        Logger.d(TAG, "WIFI PW : ********");
        return true;
    }

    /**
     * Removes any saved network whose quoted SSID matches, then adds a fresh WPA entry. The result
     * is one configuration for the SSID instead of a stale one with an old key.
     */
    private void registerWiFiConfiguration(String ssid, String pw) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();

        if (configs != null) {
            for(WifiConfiguration config : configs) {
                // Saved SSIDs hold text names in double quotes, so the comparison wraps ssid the
                // same way.
                if(config.SSID != null && config.SSID.equals("\"" + ssid + "\"")) {

                    Logger.e(TAG, "# ssid [" + ssid + "] does already registered. " + config.networkId);
                    // Disconnects and disables the network before removing it; the outcome of
                    // removeNetwork is only logged.
                    mWifiManager.disconnect();
                    Logger.e(TAG, "# ssid [" + ssid + "] disable network. ");
                    mWifiManager.disableNetwork(config.networkId);
                    Logger.e(TAG, "# ssid [" + ssid + "] remove network. ");
                    if (mWifiManager.removeNetwork(config.networkId)) {
                        Logger.e(TAG, "# ssid [" + ssid + "] - removed");
                    } else{
                        Logger.e(TAG, "# ssid [" + ssid + "] - removing failed");
                    }
                    Logger.e(TAG, "# ssid [" + ssid + "] saveConfiguration.");
                    mWifiManager.saveConfiguration();
                }
            }
        }

        WifiConfiguration config = new WifiConfiguration();
        // SSID and preSharedKey both need surrounding quotes so the platform reads them as text
        // rather than hex.
        config.SSID = "\""+ssid+"\"";
        config.preSharedKey = "\"" + pw +"\"";

        // addNetwork returns the new network id, or -1 on failure; the value is only logged and
        // not acted on.
        int addNetworks = mWifiManager.addNetwork(config);
        Logger.e(TAG, "# Add to wifi configured network : [" + ssid + "] - " + addNetworks);
    }

    /**
     * One Toast shared across calls, so repeated messages replace the text instead of queueing.
     */
    private static Toast mToast = null;
    public static void showToast(Context c, String strMsg) {
        if (mToast == null) {
            mToast = Toast.makeText(c, strMsg, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(strMsg);
        }
        mToast.show();
    }

    /**
     * Back steps through the screens in reverse. Only from the list screen does it finish the
     * activity.
     */
    @Override
    public void onBackPressed() {
        switch (VIEW_MODE) {
            case MODE_BBX_SELECT:
                // Broadcast locally so components registered for this action in the app can close
                // as well.
                localBroadcastManager.sendBroadcast(new Intent("com.solronix.finevudev.action_finish"));
                Intent intent = new Intent();
                intent.putExtra("isStation", true);
                intent.putExtra("isFinish", true);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case MODE_X1000_SELECT:
                setViewMode(MODE_BBX_SELECT);
                break;
            case MODE_SET_WIFI:
                // Mirrors the prev button so back and prev lead to the same screen.
                if (mnPrevMode == MODE_BBX_SELECT) {
                    setViewMode(MODE_BBX_SELECT);
                } else if (mnPrevMode == MODE_X1000_SELECT) {
                    setViewMode(MODE_X1000_SELECT);
                }
                break;
        }
    }
}
