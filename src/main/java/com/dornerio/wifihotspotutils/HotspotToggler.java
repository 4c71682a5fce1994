/*
 * Restarts the device's Wi-Fi hotspot with a new SSID and key. startSoftAp turns off the hotspot
 * and Wi-Fi and builds a WPA configuration. It then hands off to a background thread that waits
 * for the AP to report disabled, applies the configuration after a delay and enables it. On API 25
 * (N_MR1) and above, enabling is done by broadcasting a local intent that asks for user action.
 * The shared isOnEnablingHotspot flag marks a run in progress, volatile stop flags end polling
 * threads, and the enablingThread reference lets a newer sequence retire an older one.
 */
package com.dornerio.wifihotspotutils;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.smartfinevu.common.Logger;

import java.util.Random;

public class HotspotToggler extends HotspotBase {

    /**
     * Serves both as the give-up limit for the disable and enable waits and as the interval
     * between progress log lines.
     */
    private static final int WAIT_TIMEOUT_TIME = 5000;
    private static final String TAG = "HotspotToggler";
    private final WifiManager m_wifiMgr;
    private final int WPA2_PSK = 4;
    private WifiConfiguration mWifiConfig = null;
    /**
     * Set by stopDisablingThread and stopEnablingThread from the caller's thread and read by the
     * polling threads after each sleep, hence volatile.
     */
    private volatile boolean isStopDisablingThread = false;
    private volatile boolean isStopEnablingThread = false;
    /**
     * Holds the newest enable-sequence thread; an older thread that sees a different value returns
     * without touching isOnEnablingHotspot.
     */
    private volatile Thread enablingThread = null;
    private int checkSleepTime = 250;    // ms
    private int enableDelayTime = 2000;    // ms
    private final LocalBroadcastManager localBroadcastManager;

    public HotspotToggler(Context context) {
        super(context);
        m_wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        localBroadcastManager = LocalBroadcastManager.getInstance((context.getApplicationContext()));
    }

    public void startSoftAp(String SSID, String preSharedKey) {
        // While a sequence runs and no user action is needed, this request is deferred rather than
        // interrupting it. On N_MR1 and above a new request restarts at once instead, because the
        // running thread may wait without limit for the user.
        if (isOnEnablingHotspot && !isRequiredUserAction()) {
            Logger.d("startSoftAp", "skip isOnEnablingHotspot= true");
            startWaitingForEnabledThenStartSoftApThread(SSID, preSharedKey);
            return ;
        }
        // Set before any other step, so that a call arriving meanwhile takes the deferral path
        // above.
        isOnEnablingHotspot = true;

        {
            // Stopping first sets isStopEnablingThread, which ends any earlier enable sequence at
            // its next check, and asks for the AP to go off.
            stopSoftAp();

            if (m_wifiMgr.isWifiEnabled()) {
                m_wifiMgr.setWifiEnabled(false);
            }

            // mWifiConfig must be built before the thread starts, because the thread reads it when
            // applying the configuration.
            setWifiConfiguration(SSID, preSharedKey);

            Logger.d(TAG, "start SSID:" + mWifiConfig.SSID);
            // 재실행을 시작
            startWaitingForDisabledThenEnablingSoftApThread();
        }
    }

    private void startWaitingForEnabledThenStartSoftApThread(final String SSID, final String preSharedKey) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Polls every checkSleepTime ms. Once the flag clears, it calls startSoftAp again
                // on this worker thread, which may defer again if another run took the flag
                // meanwhile.
                while (isOnEnablingHotspot) {
                    Logger.d("WaitingForEnabled", "waiting enabled");
                    try {
                        Thread.sleep(checkSleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Logger.d("WaitingForEnabled", "AP enabled");
                startSoftAp(SSID, preSharedKey);
            }
        });
        thread.start();
    }

    private void setWifiConfiguration(String SSID, String preSharedKey) {
        mWifiConfig = new WifiConfiguration();
        mWifiConfig.SSID = SSID;
        mWifiConfig.preSharedKey = preSharedKey;

        mWifiConfig.allowedKeyManagement.set(WPA2_PSK);
        mWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        mWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        mWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        mWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        mWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        mWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        // channel is set by reflection; if the field is absent or inaccessible, the exception is
        // logged and the configuration keeps its default channel.
        try {
            // Pick a random channel for the SoftAP.
            WifiConfiguration.class.getField("channel").setInt(mWifiConfig, getChannelValue(SSID));
        } catch (Exception e) {
            Logger.e(TAG, e);
        }

        Logger.d(TAG, "changed AP conf:" + mWifiConfig.toString());
    }

    private int getChannelValue(String SSID) {
        Random r = new Random();

        // For this exact SSID the channel is 9 or 10 (nextInt(2) gives 0 or 1, plus 9); any other
        // SSID gets 1 through 7.
        if (SSID.equals("FINEVu")) {
            return r.nextInt(2) + 9;
        }
        return r.nextInt(7) + 1;
    }

    private boolean isRequiredUserAction() {
        // True from API 25 (N_MR1) on; enableHotspot then sends a user-action broadcast instead of
        // calling setWifiApEnabled.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    public void stopSoftAp() {
        stopDisablingThread();
        stopEnablingThread();

        // Falls back to the system's current AP configuration only so the SSID can be logged;
        // startSoftAp replaces it right after this call.
        if (mWifiConfig == null)
            mWifiConfig = wifiApManager.getWifiApConfiguration();

        Logger.d(TAG, "stop SSID:" + (mWifiConfig != null ? mWifiConfig.SSID : "(unknown)") + ", WiFiApState:" + wifiApManager.getWifiApState());

        {
            // null with false asks WifiApManager to turn the AP off; the result is only logged,
            // and execution goes on either way.
            boolean enable = wifiApManager.setWifiApEnabled(null, false);
            Logger.e("stopSoftAp", "disable ap normal : " + enable);
        }
        // Starts a watcher that logs when the AP reports disabled or gives up after
        // WAIT_TIMEOUT_TIME; nothing waits on it.
        startWaitingForDisabledThread();

    }

    /**
     * 아래 단계로 진행
     * 1. 핫스팟 비활성화
     * 2. 비활성화 완료 대기
     * 3. Setting에 적용(WiFiConfg 적용)
     * 4. 핫스팟 활성화
     * 5. 활성화 완료 대기
     * 6. 완료
     */
    private void startWaitingForDisabledThenEnablingSoftApThread() {

        // Also ends the watcher started by stopSoftAp, since this thread runs its own disabled
        // wait.
        stopDisablingThread(); // 기존 대기중인 쓰레드 중지
        // Resets the flag set by stopSoftAp just before; if the order is swapped, this thread
        // stops right away. An earlier enabling thread ends once it is no longer enablingThread.
        isStopEnablingThread = false;

        Thread thread = new Thread(new Runnable() {

            public void run() {
                // First phase: poll until the AP reports disabled, leaving early if a newer
                // sequence has replaced this one or a stop was requested.
                while (!wifiApManager.isWifiApDisabled()) {
                    Logger.d("WaitingForDisabledThenEnablingSoftApThread", "waiting disabled");
                    try {
                        Thread.sleep(checkSleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // A superseded thread returns without clearing isOnEnablingHotspot and leaves
                    // that to the newer thread.
                    if (enablingThread != Thread.currentThread()) return;
                    if (isStopEnablingThread) {
                        isOnEnablingHotspot = false;
                        Logger.d("WaitingForDisabledThenEnablingSoftApThread", "stop thread waiting disabled");
                        return;
                    }
                }

                Logger.d("WaitingForDisabledThenEnablingSoftApThread", "AP disabled");
                try {
                    // With enableDelayTime at 2000, the two sleeps put about 4 s between seeing
                    // the AP disabled and calling enableHotspot.
                    Thread.sleep(enableDelayTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The result is only logged; enabling goes ahead even if applying the
                // configuration failed.
                boolean setWifiApCfg = wifiApManager.setWifiApConfiguration(mWifiConfig);
                Logger.i(TAG, "setWifiApConfiguration:" + mWifiConfig.SSID + " =>" + setWifiApCfg);

                // 활성화 전 지연
                try {
                    Thread.sleep(enableDelayTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                enableHotspot();

                // lastTime starts at 0, so currTime - 0 exceeds WAIT_TIMEOUT_TIME on the first
                // pass and the state is logged at once.
                long lastTime = 0;
                long startTime = System.currentTimeMillis();
                // On N_MR1 and newer it loops until the user turns on the hotspot or a stop request
                // comes in; before that it gives up after WAIT_TIMEOUT_TIME.
                do {
                    long currTime = System.currentTimeMillis();
                    if(currTime - lastTime > WAIT_TIMEOUT_TIME) {
                        lastTime = currTime;
                        Logger.d("WaitingForDisabledThenEnablingSoftApThread", "enabled= " + wifiApManager.isWifiApEnabled());
                    }

                    try {
                        Thread.sleep(checkSleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (enablingThread != Thread.currentThread()) return;
                    if (isStopEnablingThread) {
                        isOnEnablingHotspot = false;
                        Logger.d("WaitingForDisabledThenEnablingSoftApThread", "stop thread waiting enabled");
                        return;
                    }
                    // Example: before N_MR1, a hotspot still off more than 5000 ms after startTime
                    // ends the wait and clears the flag, with no retry.
                    if (!isRequiredUserAction() && currTime - startTime > WAIT_TIMEOUT_TIME) {
                        isOnEnablingHotspot = false;
                        return;
                    }
                } while(!wifiApManager.isWifiApEnabled());

                Logger.d("WaitingForDisabledThenEnablingSoftApThread", "exit enabled");

                // Clearing the flag here releases any request waiting in
                // startWaitingForEnabledThenStartSoftApThread.
                isOnEnablingHotspot = false;
            }
        });
        // Assigned before start, so the thread's first identity check already matches.
        enablingThread = thread;
        thread.start();
    }


    /**
     * 꺼진 것을 확인
     */
    private void startWaitingForDisabledThread() {

        // Reset after stopSoftAp's stopDisablingThread call; an earlier watcher still running also
        // sees the reset, since they share this one flag.
        isStopDisablingThread = false;

        Thread disablingThread = new Thread(new Runnable() {
            public void run() {
                // Gives up once more than WAIT_TIMEOUT_TIME ms have passed, about 20 polls of 250
                // ms, and logs a timeout without changing any state.
                long lastTime = System.currentTimeMillis();
                while (!wifiApManager.isWifiApDisabled()) {
                    Logger.d("WaitingForDisabledThread", "waiting disabled");
                    try {
                        Thread.sleep(checkSleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (isStopDisablingThread) {
                        Logger.d("WaitingForDisabledThread", "stop thread");
                        return;
                    }

                    long currTime = System.currentTimeMillis();
                    if(currTime - lastTime > WAIT_TIMEOUT_TIME) {
                        Logger.i("WaitingForDisabledThread", "waiting disabled timeout");
                        return;
                    }
                }

                Logger.d("WaitingForDisabledThread", "AP disabled");
            }
        });
        disablingThread.start();
    }

    /**
     * 기존 Disabling 중단
     */
    private void stopDisablingThread() {
        isStopDisablingThread = true;
        Logger.e(TAG, "stopDisablingThread");
    }
    /**
     * 기존 Enabling 중단
     */
    private void stopEnablingThread() {
        isStopEnablingThread = true;
        Logger.e(TAG, "stopEnablingThread");
    }

    public void enableHotspot() {
        Logger.d("checkHotspot", "enableHotspot");

        if (isRequiredUserAction()) {
            // Sent through LocalBroadcastManager, so only receivers registered in this app process
            // get it; nothing here turns the AP on.
            localBroadcastManager.sendBroadcast(new Intent("com.solronix.finevudev.action_required_hotspot_user_on"));
        }
        else {
            wifiApManager.setWifiApEnabled(null, true);
        }
    }

    /**
     * 핫스팟명 변경
     */
    public void changeHotspotName(WifiConfiguration wifiConfiguration, String newName) {
        // Changes the caller's configuration in place; the key comes from the PW preference, or
        // from the fallback literal when none is stored.
        wifiConfiguration.SSID = newName;
        wifiConfiguration.preSharedKey = prefManager.getString("PW", "1234567890");

        wifiConfiguration.allowedKeyManagement.set(WPA2_PSK);

        try {
            // Blocks the calling thread for enableDelayTime before and after the apply, about 4 s
            // in all.
            Thread.sleep(enableDelayTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        boolean setWifiApCfg = wifiApManager.setWifiApConfiguration(wifiConfiguration);
        Logger.i("checkHotspot", "setWifiApConfiguration:" + wifiConfiguration.SSID + " =>" + setWifiApCfg);

        try {
            Thread.sleep(enableDelayTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
