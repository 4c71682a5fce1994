/*
 * Tests FineVuConnectionMgr directly against the local dashcam. A single Listener is registered
 * for connection, settings and registration callbacks and records each one as a short string in
 * events, so a test can compare the whole sequence or wait for one entry. Some tests call
 * onChannelEvent by hand with an event code and payload to drive a reply or failure directly. A
 * second RemoteCam on the same ports holds a session, showing how the manager takes it over.
 * events is thread-safe, so waitFor can read it while callbacks add to it.
 */
package com.solronix.smartfinevu.network;

import android.app.Activity;

import com.ambarella.remotecamera.RemoteCam;
import com.solronix.smartfinevu.Data.ConfigData;
import com.solronix.smartfinevu.Data.DeviceInfo;
import com.solronix.smartfinevu.MainActivity;
import com.solronix.smartfinevu.Rig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FineVuConnectionMgrTest {
    @Rule public Rig rig = new Rig();

    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The app-wide manager from FinevuApp, shared by every test in the JVM.
     */
    private FineVuConnectionMgr mgr;

    @Before
    public void listen() {
        mgr = Rig.mgr();
        // The manager is given a current activity before any session starts.
        mgr.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        Listener l = new Listener();
        mgr.setConnectionListener(l);
        mgr.setSettingsListener(l);
        mgr.setRegListener(l);
    }

    @Test
    public void sessionStartsStopsAndIsTakenOverFromAnotherApp() {
        rig.connect();
        // The first session reports id 1 and nothing else.
        assertEquals(Arrays.asList("start 1"), events);
        mgr.stopSession();
        Rig.waitFor(() -> !mgr.isConnected());
        // The stop callback reports id 0.
        assertEquals("stop 0", events.get(1));

        // another app holds the session: the dashcam answers 40 and the manager asks the holder to hand it over
        RemoteCam other = new RemoteCam(RuntimeEnvironment.getApplication());
        List<Integer> otherEvents = new CopyOnWriteArrayList<>();
        // The other client uses the same ports and asks for the session; the test waits for its
        // channel event 23 before connecting.
        other.setChannelListener((type, param, s) -> otherEvents.add(type)).setQuerySessionFlag(true);
        other.setWifiIP("127.0.0.1", 7878, 8787);
        other.startSession();
        Rig.waitFor(() -> otherEvents.contains(23));
        rig.connect();
        // Taking the session over reports id 3, and the other client then sees event 24.
        assertEquals("start 3", events.get(2));
        Rig.waitFor(() -> otherEvents.contains(24));

        // a stop that names another id leaves the session open
        mgr.onChannelEvent(24, 7);
        assertTrue(mgr.isConnected());
        // The listener still hears the stop, with id 7.
        assertEquals("stop 7", events.get(3));
    }

    @Test
    public void busyTimeAndRebootReplies() {
        rig.connect();
        events.clear();
        mgr.fv_startRTSP(true, 0);  // no time in the reply: no busy time
        mgr.fv_emergencyRec();
        mgr.fv_rebootDevice();      // time 0, reboot 3
        Rig.waitFor(() -> events.size() == 2);
        // Exactly two entries: emergencyRec's busy callback with type 4130 and time 3, then reboot
        // 3, and nothing from the RTSP reply.
        assertEquals(Arrays.asList("busy 4130 3", "reboot 3"), events);
    }

    @Test
    public void timeoutClosedAndBrokenChannelsDisconnect() {
        rig.connect();
        events.clear();
        mgr.setBBXReachable(true);
        // While the dashcam counts as reachable, event 128 only reports a timeout and keeps the
        // session.
        mgr.onChannelEvent(128, "no answer");
        assertTrue(mgr.isConnected());
        mgr.setBBXReachable(false);
        // Once unreachable, the same event reports a timeout and then a broken channel, and the
        // session closes.
        mgr.onChannelEvent(128, "no answer");
        assertFalse(mgr.isConnected());
        assertEquals(Arrays.asList("timeout", "timeout", "broken"), events);
        mgr.onChannelEvent(129, "closed");  // ignored without a session
        assertEquals(3, events.size());

        rig.connect();
        // Stopping the dashcam server ends the session and reports broken.
        rig.dashcam.stop();
        Rig.waitFor(() -> !mgr.isConnected());
        assertEquals("broken", events.get(4));
        // A new start with nothing listening reports broken again.
        mgr.startSession();  // nothing listens any more
        Rig.waitFor(() -> events.size() == 6);
        assertEquals("broken", events.get(5));
    }

    @Test
    public void settingsReplyFillsConfigDataAndSetSettingsReachesTheDashcam() throws Exception {
        rig.dashcam.settings.put("spk_vol", 1).put("sens_parking", 4).put("memory", 2)
                .put("resol_front_normal", 1).put("frame_rear_parking", 2).put("atlan_route", 1).put("alarm_voltage", 1);
        rig.connect();
        mgr.fv_getSettings();
        Rig.waitFor(() -> events.contains("config"));
        ConfigData cd = mgr.getConfigData();
        assertEquals("1", cd.getSpk_vol());
        // The timezone comes back as "21" without being seeded.
        assertEquals("21", cd.getTimezone());
        // Only the lengths are checked: 8 characters for the date and 6 for the time.
        assertEquals(8, cd.getDate().length());
        assertEquals(6, cd.getTime().length());
        assertEquals(4, cd.getSensitivity().parking);
        assertEquals(2, cd.getMemory_alloction());

        cd.setSpk_vol("5");
        cd.setMemory_alloction(0);  // a new memory split formats the card and reboots the dashcam
        mgr.fv_setSettings(cd);
        // The set reply reaches the listener as rval 0, time 0, reboot 3.
        Rig.waitFor(() -> events.contains("set 0 0 3"));
        assertEquals(5, rig.dashcam.settings.getInt("spk_vol"));
        assertEquals(0, rig.dashcam.settings.getInt("memory"));
    }

    @Test
    public void infoReplyFillsDeviceInfoAndVersionsAndRegisterResult() {
        // The flag is cleared first so this reply stores its versions in the prefs.
        MainActivity.mbUpdateing = false;
        rig.dashcam.version = "1.02.03";
        rig.dashcam.safedrive = "20240101";
        rig.connect();
        mgr.fv_info();
        Rig.waitFor(() -> events.contains("info 0"));
        DeviceInfo info = mgr.getDevInfo();
        // The model and serial are the dashcam server's own values; only version and SafeDrive
        // were set here.
        assertEquals(Arrays.asList("1.02.03", "X1000", "FV1000A00001", "20240101"),
                Arrays.asList(info.getVersion(), info.getModelName(), info.getSerial(), info.getSafeDrive()));
        assertEquals("1.02.03", rig.prefs.getString("PREF_KEY_FW_VER", ""));
        assertEquals("20240101", rig.prefs.getString("PREF_KEY_SAFEDRIVE_VER", ""));

        // during an update the stored versions keep the firmware in place
        MainActivity.mbUpdateing = true;
        rig.dashcam.version = "1.03.00";
        // The finally block clears the flag even if the wait times out, so it cannot leak into
        // later tests.
        try {
            mgr.fv_info();
            Rig.waitFor(() -> "1.03.00".equals(mgr.getDevInfo().getVersion()));
        } finally {
            MainActivity.mbUpdateing = false;
        }
        // The device info shows 1.03.00 while the stored firmware version stays at 1.02.03.
        assertEquals("1.02.03", rig.prefs.getString("PREF_KEY_FW_VER", ""));

        // a refused reply reaches the listener but leaves the info alone
        mgr.onChannelEvent(4500, "{\"rval\":-4}");
        assertEquals("info -4", events.get(events.size() - 1));
        assertEquals("1.03.00", mgr.getDevInfo().getVersion());

        mgr.fv_register();
        Rig.waitFor(() -> events.contains("registered true"));
        mgr.onChannelEvent(4700, "{\"rval\":-1}");
        // A reply with rval -1 reports the registration as failed.
        assertEquals("registered false", events.get(events.size() - 1));
    }

    /**
     * Records each callback as a word followed by its arguments, for example "busy 4130 3" or "set
     * 0 0 3".
     */
    private class Listener implements IFineVuConnectionListener, IFineVuSettingsListener, IFineVuRegListener {
        public void onBusyTime(int type, int time) { events.add("busy " + type + " " + time); }
        public void onErrorBrokenChannel() { events.add("broken"); }
        public void onErrorTimeout() { events.add("timeout"); }
        public void onEventStartSession(int id) { events.add("start " + id); }
        public void onEventStopSession(int id) { events.add("stop " + id); }
        public void onFvInfo(Object o) { events.add("info " + ((JSONObject) o).optInt("rval")); }
        public void onReboot(int time) { events.add("reboot " + time); }
        public void onFvConfigData(JSONObject o) { events.add("config"); }
        public void onFvResultSetConfigData(int rval, int time, int reboot) { events.add("set " + rval + " " + time + " " + reboot); }
        public void onRegisterResult(boolean ok) { events.add("registered " + ok); }
    }
}
