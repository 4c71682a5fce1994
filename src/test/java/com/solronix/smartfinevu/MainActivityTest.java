/*
 * Tests MainActivity, which joins the dashcam's Wi-Fi using the stored model, SSID and password.
 * It then shows the model, serial and link icon, gates its menus on a live session, stops the
 * session after BaseActivity's idle alarm, and sends a usage event. open seeds the prefs that a
 * device pick leaves behind and resets the statics that would otherwise carry over from another
 * test, then builds the activity; close presses Back. Dialogs are found as the fragment tagged
 * "dialog". Opened screens are found by draining Robolectric's started-activity queue.
 */
package com.solronix.smartfinevu;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dashcam connection and main menu (MainActivity, BaseActivity's idle timeout) and the usage events. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same string is stored as PREF_KEY_WIFI_SSID and returned in the fake scan, so the
     * activity recognises the network.
     */
    private static final String SSID = "FINEVu_X1000a_678";

    @Rule
    public Rig rig = new Rig();
    private Application app;
    private MainActivity main;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // as DeviceSelectActivity leaves them
        rig.prefs.setString("model", "X1000a");
        rig.prefs.setString("PREF_KEY_WIFI_SSID", SSID);
        rig.prefs.setString("PREF_KEY_WIFI_PW", "12345678");
        rig.prefs.setString("SN", "12345678");
        // Static flags on BaseActivity, MainActivity and FinevuApp are reset here, because another
        // test in the same JVM may have left them set.
        BaseActivity.isTimeoutUserAction = false;
        BaseActivity.isOngoingRegister = false;
        MainActivity.mbModelReseet = false;
        MainActivity.mbUploadSettingLog = false;
        FinevuApp.mFirmwareZipFilePath = FinevuApp.mSafeDriveZipFilePath = FinevuApp.mParkingCamZipFilePath = "";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains whatever was started during setup, so each test's lastStarted sees only its own
        // screens.
        lastStarted(); // the Wi-Fi panel it opens for the user
    }

    @After
    public void close() {
        main.onBackPressed(); // ends the Wi-Fi check thread
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private void touch(int id) {
        View v = view(id);
        // Sends a down and an up at (1,1) instead of performClick, so that handlers listening for
        // touch events see the press.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The message of the app's dialog on screen, or null. */
    private String dialog() {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("dialog");
        // Returns null both without the fragment and before its view exists, so waits can poll
        // this safely while the dialog is still being built.
        return f == null || f.getView() == null ? null : ((TextView) f.getView().findViewById(R.id.tv_alert_title)).getText().toString();
    }

    private void dialogButton(int id) {
        main.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(id).performClick();
        // Runs the work the click posted, so that a dismissed dialog is already gone afterward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last screen the app opened. */
    private Intent lastStarted() {
        Intent last = null;
        // Drains the whole queue and keeps the last intent, or null when nothing was started.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    private int linkIcon() {
        // The icon is identified by the drawable resource its background was created from.
        return shadowOf(view(R.id.iv_mainConnected).getBackground()).getCreatedFromResId();
    }

    @Test
    public void joinsTheDashcamWifiShowsItAndOpensMenus() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult found = new ScanResult();
        found.SSID = SSID;
        // A scan result with the stored SSID, announced by broadcast, should make the activity add
        // and enable that network.
        shadowOf(wifi).setScanResults(List.of(found));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        // WifiConfiguration keeps the SSID and pre-shared key wrapped in double quotes, hence the
        // quoted strings in the expected value.
        assertEquals("\"" + SSID + "\" \"12345678\"", joined.SSID + " " + joined.preSharedKey);

        // the system reports the phone on the dashcam's network
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        TextView model = view(R.id.textViewModel), serial = view(R.id.serialNumber);
        // The model and serial shown are the ones the Rig dashcam reports, which arrive only after
        // the session comes up.
        Rig.waitFor(() -> model.getText().toString().equals("X1000"));
        assertEquals("FV1000A00001", serial.getText().toString());
        assertEquals(R.drawable.icon_sync_l_o, linkIcon());
        assertTrue(Rig.mgr().isConnected());

        touch(R.id.btn_mainBPVideo);
        Intent opened = lastStarted();
        assertEquals(BlackboxVideoActivity.class.getName(), opened.getComponent().getClassName());
        // The video screen receives the dashcam address in its clientIP extra.
        assertEquals("127.0.0.1", opened.getStringExtra("clientIP"));

        main.onBackPressed();
        Rig.waitFor(() -> !Rig.mgr().isConnected());
        assertTrue(main.isFinishing());
        // Leaving on purpose must not raise the connection-failed dialog.
        assertNotEquals(main.getString(R.string.txt_connected_failed), dialog());
    }

    @Test
    public void idleForThreeMinutesStopsTheSession() throws Exception {
        rig.connect();
        Rig.waitFor(() -> "X1000".equals(((TextView) view(R.id.textViewModel)).getText().toString()));

        // BaseActivity keeps the one AlarmManager it first got (the first test's in this JVM)
        Field field = BaseActivity.class.getDeclaredField("alarmManager");
        field.setAccessible(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) field.get(null));
        ShadowAlarmManager.ScheduledAlarm timeout = alarms.peekNextScheduledAlarm();
        // The alarm must fall DISCONNECT_TIMEOUT after now, with 5000 ms allowed for the time
        // taken to set it up.
        assertEquals(BaseActivity.DISCONNECT_TIMEOUT, timeout.getTriggerAtMs() - System.currentTimeMillis(), 5000);
        // Firing the alarm by hand stands in for the user staying idle until the timeout.
        alarms.fireAlarm(timeout);
        Rig.waitFor(() -> main.getString(R.string.txt_useraction_timeout).equals(dialog()));
        assertFalse(Rig.mgr().isConnected());
        assertEquals(R.drawable.icon_sync_l_n, linkIcon());
    }

    @Test
    public void menusAskToConnectFirst() {
        Rig.mgr().setWifiIP("127.0.0.1"); // as at start-up once clientIP has been saved
        Rig.waitFor(() -> BaseActivity.isBBXReachable);
        // Each of these menus must ask to connect first and start no screen; the second button
        // dismisses the question.
        int[] gated = {R.id.btn_mainLive, R.id.btn_mainBPVideo, R.id.btn_mainBPSetting, R.id.btn_mainEtcService};
        for (int id : gated) {
            touch(id);
            Rig.waitFor(() -> main.getString(R.string.txt_connect_confirm).equals(dialog()));
            assertNull(lastStarted());
            dialogButton(R.id.btn_alert_second);
            assertNull(dialog());
        }
        // Info needs no dashcam
        touch(R.id.btn_mainEtc);
        // The Info menu opens directly, even with no session.
        assertEquals(EtcViewActivity.class.getName(), lastStarted().getComponent().getClassName());

        // OK connects, and the screen asked for opens once the "connected" notice has gone
        touch(R.id.btn_mainBPSetting);
        Rig.waitFor(() -> dialog() != null);
        dialogButton(R.id.btn_alert_first);
        Rig.waitFor(() -> main.getString(R.string.txt_connected).equals(dialog()));
        // Two seconds of main-looper time let the "connected" notice go away before the requested
        // screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(SettingActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertNull(dialog());

        // with the dashcam out of reach, a menu tells so instead
        Rig.mgr().stopSession();
        Rig.waitFor(() -> main.getString(R.string.txt_connected_failed).equals(dialog()));
        dialogButton(R.id.btn_alert_first);
        // With clientIP cleared the dashcam counts as unreachable, so a menu shows
        // connected_failed instead of asking to connect.
        rig.prefs.setString("clientIP", "");
        Rig.waitFor(() -> !BaseActivity.isBBXReachable);
        touch(R.id.btn_mainLive);
        Rig.waitFor(() -> main.getString(R.string.txt_connected_failed).equals(dialog()));
        assertNull(lastStarted());
    }

    @Test
    public void lostLinkShowsTheDisconnectedDialogOnce() {
        rig.connect();
        Rig.waitFor(() -> "X1000".equals(((TextView) view(R.id.textViewModel)).getText().toString()));
        rig.dashcam.stop();
        // The model text falls back to "Unconnected" and the icon to the disconnected drawable.
        Rig.waitFor(() -> main.getString(R.string.txt_connected_failed).equals(dialog()));
        assertEquals("Unconnected", ((TextView) view(R.id.textViewModel)).getText().toString());
        assertEquals(R.drawable.icon_sync_l_n, linkIcon());
        // a second report while it is up adds no other dialog
        Rig.mgr().close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        dialogButton(R.id.btn_alert_first);
        assertNull(dialog());
    }

    @Test
    public void settingEventIsSentOnceWhenTheRemoteFlagIsOn() {
        rig.prefs.setBoolean("PREF_KEY_AGREE_PERSONAL_BENEFIT", true);
        // With the remote flag false, reading the settings sends no event.
        FirebaseDatabase.getInstance().getReference("log_event/setting").setValue(false);
        rig.connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // MainActivity then reads the settings
        Rig.waitFor(() -> Rig.mgr().getConfigData() != null);
        assertEquals(List.of(), events());

        FirebaseDatabase.getInstance().getReference("log_event/setting").setValue(true);
        shadowOf(Looper.getMainLooper()).idle();
        Rig.mgr().fv_getSettings();
        // PREF_KEY_UPLOAD_EVENT_ALLOWED turning false marks the event as sent.
        Rig.waitFor(() -> !rig.prefs.getBoolean("PREF_KEY_UPLOAD_EVENT_ALLOWED", true));
        // sent once: a later settings reply (answered before the info asked after it) sends none
        Rig.mgr().fv_getSettings();
        // The dashcam's model is changed so that any event built from this later reply could be
        // told apart from the first.
        rig.dashcam.model = "X1000b";
        Rig.mgr().fv_info();
        Rig.waitFor(() -> "X1000b".equals(((TextView) view(R.id.textViewModel)).getText().toString()));
        List<String> sent = events();
        assertEquals(1, sent.size());
        // "model=X1000b" contains "model=X1000" but neither "model=X1000," nor "model=X1000}", so
        // this check proves the event came from the first reply.
        assertTrue(sent.get(0), sent.get(0).contains("model=X1000,") || sent.get(0).contains("model=X1000}"));
        assertTrue(sent.get(0), sent.get(0).contains("spk_count=3"));
    }

    private static List<String> events() {
        // Events are read from the FirebaseAnalytics log tag, keeping only messages that start
        // with "event".
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("event")).collect(Collectors.toList());
    }
}
