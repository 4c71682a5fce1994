/*
 * Tests the hotspot handling in BaseActivity and the wifihotspotutils library. startSoftAp writes
 * the SSID and password into the AP configuration and prompts the user to open the tether
 * settings. The prompt appears only while the screen is started and the hotspot is off, and the
 * library's static enabling flag clears when the hotspot comes up, when it is stopped, or when an
 * older Android refuses it. The restorer saves the user's own hotspot in preferences and puts it
 * back. A shadow makes the hidden AP state a static value the test sets to play the user turning
 * the hotspot on. The library statics and the LocalBroadcastManager singleton are cleared before
 * each test.
 */
package com.solronix.smartfinevu;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dornerio.wifihotspotutils.HotspotBase;
import com.dornerio.wifihotspotutils.HotspotRestorer;
import com.solronix.smartfinevu.common.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HotspotTest.ShadowApWifiManager.class)
public class HotspotTest {
    /** The phone's hotspot state, which WifiManager's hidden getWifiApState reports (11 off, 13 on). */
    @Implements(WifiManager.class)
    public static class ShadowApWifiManager extends ShadowWifiManager {
        /**
         * Volatile, so a value set by the test is seen by the toggler code that reads it on
         * another thread while the test waits.
         */
        static volatile int apState;

        @Implementation
        protected int getWifiApState() {
            return apState;
        }
    }

    /**
     * Robolectric's WifiManager keeps the AP configuration passed to setWifiApConfiguration, so
     * the tests can read back what the code wrote.
     */
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

    private ActivityController<BaseActivity> controller;

    @Before
    public void newProcess() {
        // these are static and keep the context of the process that made them
        BaseActivity.hotspotToggler = null;
        BaseActivity.hotspotRestorer = null;
        // The broadcast manager's singleton also holds the context it was made with. Clearing it
        // makes getInstance build a new one on this test's application, so the activity's
        // receivers get the local broadcasts sent here.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Starting with the hotspot off satisfies the prompt's condition and keeps the enabling
        // flag from ending at once.
        ShadowApWifiManager.apState = WifiManager.WIFI_AP_STATE_DISABLED;
        // setup runs create, start and resume. The activity's hotspot toggler, which a later test
        // edits, is expected to exist after it.
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
    }

    @After
    public void close() {
        // Tearing the activity down after each test runs its stop and destroy handling before the
        // next test builds a new one.
        controller.pause().stop().destroy();
    }

    @Test
    public void startSoftApSetsTheHotspotAndAsksTheUserToTurnItOn() {
        BaseActivity activity = controller.get();
        activity.startSoftAp("FINEVu", "1234567890");

        // The configuration is written asynchronously, so the test waits for it before checking
        // SSID and key.
        Rig.waitFor(() -> wifi.getWifiApConfiguration() != null);
        assertEquals("FINEVu", wifi.getWifiApConfiguration().SSID);
        assertEquals("1234567890", wifi.getWifiApConfiguration().preSharedKey);
        Rig.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(wifi.isWifiEnabled());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_enable_hotspot_settings_message),
                shadowOf(prompt).getMessage().toString());
        // The positive button must open the system TetherSettings screen of com.android.settings.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"),
                shadowOf(activity).getNextStartedActivity().getComponent());

        // the user turns the hotspot on: the toggler's wait ends
        ShadowApWifiManager.apState = WifiManager.WIFI_AP_STATE_ENABLED;
        Rig.waitFor(() -> !isOnEnablingHotspot());
    }

    @Test
    public void promptOnlyWhileShownAndOffAndWaitEndsOnStop() {
        // This local broadcast asks the screen to show the enable-hotspot prompt.
        Intent userOn = new Intent("com.solronix.finevudev.action_required_hotspot_user_on");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(controller.get());

        // While the screen is stopped the request must be ignored, so no dialog exists afterwards.
        controller.pause().stop();
        lbm.sendBroadcast(userOn);
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        controller.restart().resume();
        lbm.sendBroadcast(userOn);
        shadowOf(getMainLooper()).idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        // back from the tether settings with the hotspot on: the prompt goes
        ShadowApWifiManager.apState = WifiManager.WIFI_AP_STATE_ENABLED;
        // Resuming re-checks the AP state. With it now enabled, the open prompt is dismissed.
        controller.pause().resume();
        assertFalse(prompt.isShowing());

        // a hotspot that never goes off keeps the toggler waiting until it is stopped
        controller.get().startSoftAp("FINEVu", "1234567890");
        // Because the AP state stays enabled, the flag remains true after startSoftAp returns, and
        // only stopSoftAp ends the wait.
        assertTrue(isOnEnablingHotspot());
        controller.get().stopSoftAp();
        Rig.waitFor(() -> !isOnEnablingHotspot());
    }

    @Test
    public void startThatNeverComesUpEndsOnOlderAndroid() {
        // before N_MR1 the toggler turns the hotspot on itself; here the phone refuses it
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
        try {
            // A zero delay lets the refused attempt end quickly, so waiting for the flag to clear
            // does not stall the test.
            ReflectionHelpers.setField(BaseActivity.hotspotToggler, "enableDelayTime", 0);
            controller.get().startSoftAp("FINEVu", "1234567890");
            assertTrue(isOnEnablingHotspot());
            Rig.waitFor(() -> !isOnEnablingHotspot());
        } finally {
            // SDK_INT is a static field and would leak into later tests, so it is put back to
            // VANILLA_ICE_CREAM.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void restorerKeepsOnlyTheUsersHotspotAndPutsItBack() {
        Context app = RuntimeEnvironment.getApplication();
        PrefManager prefs = new PrefManager(app);
        // after a process restart only the preferences hold the user's hotspot
        ReflectionHelpers.setStaticField(HotspotRestorer.class, "mPrevWifiConfiguration", null);
        prefs.setString("PREV_SSID", "MyPhone");
        prefs.setString("PREV_PW", "mypass123");
        wifi.setWifiApConfiguration(ap("FINEVu", "1234567890"));
        // Restoring writes MyPhone/mypass123 back and empties PREV_SSID. The default "x" tells an
        // emptied value apart from a missing key.
        new HotspotRestorer(app).restoreHotspotInfo();
        assertEquals("MyPhone", wifi.getWifiApConfiguration().SSID);
        assertEquals("mypass123", wifi.getWifiApConfiguration().preSharedKey);
        assertEquals("", prefs.getString("PREV_SSID", "x"));

        // the app's own networks are not saved, the user's is
        HotspotRestorer restorer = new HotspotRestorer(app);
        // The saved serial number also counts as one of the app's own networks, alongside
        // "FINEVu", so neither is saved as the user's.
        prefs.setString("SN", "FV1000A00001");
        for (String own : new String[]{"FINEVu", "FV1000A00001"}) {
            wifi.setWifiApConfiguration(ap(own, "1234567890"));
            restorer.saveHotspotInfoIfUnknown();
            assertEquals("", prefs.getString("PREV_SSID", ""));
        }
        // An SSID that is not one of the app's own is saved with its key.
        wifi.setWifiApConfiguration(ap("Home", "homepass1"));
        restorer.saveHotspotInfoIfUnknown();
        assertEquals("Home", prefs.getString("PREV_SSID", ""));
        assertEquals("homepass1", prefs.getString("PREV_PW", ""));

        // With the app's serial-number hotspot active, restoring brings Home back and clears the
        // saved SSID again.
        wifi.setWifiApConfiguration(ap("FV1000A00001", "1234567890"));
        restorer.restoreHotspotInfo();
        assertEquals("Home", wifi.getWifiApConfiguration().SSID);
        assertEquals("", prefs.getString("PREV_SSID", "x"));
    }

    @Test
    public void hotspotStateBroadcastIsLogged() {
        // Enabled, with Enabling as the previous state, plus interface and mode extras, as the
        // platform sends them.
        Intent changed = new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_AP_STATE, WifiManager.WIFI_AP_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_AP_STATE, WifiManager.WIFI_AP_STATE_ENABLING)
                .putExtra(WifiManager.EXTRA_WIFI_AP_INTERFACE_NAME, "wlan1")
                .putExtra(WifiManager.EXTRA_WIFI_AP_MODE, 1);
        RuntimeEnvironment.getApplication().sendBroadcast(changed);
        shadowOf(getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        // Collects the receiver's log messages. They are passed as the failure message, so a miss
        // shows what was logged, and both the current and the previous state must appear.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WiFiHotspotStateChangedReceiver")) lines.add(item.msg);
        assertTrue(lines.toString(), lines.contains("state=Enabled"));
        assertTrue(lines.toString(), lines.contains("state=Enabling"));
    }

    /**
     * Reads the library's private static flag, which stays true while the toggler waits for the
     * hotspot to come up.
     */
    private static boolean isOnEnablingHotspot() {
        return ReflectionHelpers.getStaticField(HotspotBase.class, "isOnEnablingHotspot");
    }

    /**
     * Builds an AP configuration with only the SSID and pre-shared key set, which are the fields
     * the restorer and assertions use.
     */
    private static WifiConfiguration ap(String ssid, String password) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = ssid;
        c.preSharedKey = password;
        return c;
    }
}
