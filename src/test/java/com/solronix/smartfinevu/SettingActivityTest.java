/*
 * Drives SettingActivity against the local Dashcam server that the Rig rule starts. Each test
 * seeds rig.dashcam.settings and opens the screen with open(). It then edits values by tapping
 * buttons, confirms through the alert fragment tagged "dialog", and polls the dashcam's settings
 * until the change arrives. The helpers dialog, message, dialogShows and press idle the main
 * looper first, so a dialog shown through posted work is in place before it is read or clicked. A
 * session is opened from a plain activity before every test, and screens are opened only after
 * that.
 */
package com.solronix.smartfinevu;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.time.YearMonth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dashcam settings: SettingActivity with its Setting_basic, Setting_high and Setting_etc views, against the dashcam stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Rule public Rig rig = new Rig();

    @Before
    public void connect() {
        // Every test expects a live session by the time its first SettingActivity is built.
        rig.connectFromHome();
    }

    @Test
    public void screensShowTheDashcamsSettingsAndApplyStoresAChange() throws Exception {
        // The assertions below show how raw values map to the screens: spk_vol 1 gives SpkCount 1,
        // cutoff_voltage 2 gives setting_lowdc2, sens_parking 4 gives setting_touch_set5 and
        // memory 5 gives setting_type1.
        rig.dashcam.settings.put("spk_vol", 1).put("cutoff_voltage", 2).put("sens_parking", 4).put("memory", 5);
        SettingActivity a = open();
        assertEquals(1, a.vBasic.SpkCount);
        assertEquals(text(R.string.setting_lowdc2), a.vBasic.txt_lowdc.getText().toString());
        assertEquals(text(R.string.setting_touch_set5), a.vHigh.txt_sensitivity2.getText().toString());
        assertEquals(text(R.string.setting_type1), a.vetc.tv_memory.getText().toString());

        // The speaker button comes first, then speaker-up raises SpkCount from 1 to 2; Apply
        // itself only asks for confirmation with alert_push_apply.
        tap(a.findViewById(R.id.btn_spk));
        tap(a.findViewById(R.id.btn_spkUp));
        a.findViewById(R.id.btn_apply).performClick();
        assertEquals(text(R.string.alert_push_apply), message(a));
        press(a, R.id.btn_alert_first);
        // Polling is needed because the change reaches the dashcam over the session, not at once;
        // cutoff_voltage still reading 2 shows the untouched values went out unchanged.
        Rig.waitFor(() -> rig.dashcam.settings.optInt("spk_vol") == 2);
        assertEquals(2, rig.dashcam.settings.getInt("cutoff_voltage"));
    }

    @Test
    public void formatResetAndRebootReachTheDashcam() throws Exception {
        rig.dashcam.busySeconds = 1;
        // A recording in the normal folder gives the format something to remove.
        File video = new File(rig.dashcam.root, "normal/20240101-10h00m00s_F_N.mp4");
        assertTrue(video.createNewFile());
        // Starting the speaker at 0 lets the reset be seen bringing it back to 3.
        rig.dashcam.settings.put("spk_vol", 0);
        SettingActivity a = open();
        // menu_btn3 shows the page that holds the format, reset and reboot buttons.
        a.findViewById(R.id.menu_btn3).performClick();

        // each is confirmed first; the dashcam then answers with its reboot time, which the screen shows
        tap(a.findViewById(R.id.btn_fomat));
        assertEquals(text(R.string.setting_memoryfomat_alret), message(a));
        press(a, R.id.btn_alert_first);
        Rig.waitFor(() -> dialogShows(a, R.string.setting_rboot_alret));
        assertFalse(video.exists());

        tap(a.findViewById(R.id.btn_reset));
        assertEquals(text(R.string.setting_reset_alret), message(a));
        press(a, R.id.btn_alert_first);
        Rig.waitFor(() -> dialogShows(a, R.string.setting_rboot_alret));
        assertEquals(3, rig.dashcam.settings.getInt("spk_vol"));

        tap(a.findViewById(R.id.btn_rboot));
        // The confirm dialog already carries setting_rboot_alret, so only a different fragment
        // with that text shows the dashcam's answer has arrived.
        DialogFragment confirm = dialog(a);
        assertEquals(text(R.string.setting_rboot_alret), message(a));
        press(a, R.id.btn_alert_first);
        Rig.waitFor(() -> dialogShows(a, R.string.setting_rboot_alret) && dialog(a) != confirm);
        // The screen finishes only after the looper's clock moves on by 1 s, so the finish is
        // posted with a delay rather than done on the answer.
        assertFalse(a.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backAsksOnlyWhenSomethingChanged() throws Exception {
        rig.dashcam.settings.put("spk_vol", 1);
        SettingActivity a = open();
        // With nothing changed, back finishes at once and shows no dialog.
        a.findViewById(R.id.ivback).performClick();
        assertTrue(a.isFinishing());

        SettingActivity b = open();
        // One speaker-up is enough to count as a change, so back asks alert_push_apply and the
        // activity stays open.
        tap(b.findViewById(R.id.btn_spkUp));
        b.onBackPressed();
        assertEquals(text(R.string.alert_push_apply), message(b));
        assertFalse(b.isFinishing());
        // The second button leaves without applying: the activity finishes and SpkCount reads 1
        // again.
        press(b, R.id.btn_alert_second);
        assertTrue(b.isFinishing());
        assertEquals(1, b.vBasic.SpkCount);

        // a new memory split alone gets its own warning: it formats the card
        SettingActivity c = open();
        c.findViewById(R.id.menu_btn3).performClick();
        // The memory row is picked, then ratio-right changes the split and nothing else.
        tap(c.findViewById(R.id.btn_memory));
        tap(c.findViewById(R.id.btn_ratio_right));
        c.onBackPressed();
        assertEquals(text(R.string.setting_memory_alret), message(c));
        // Neither spk_vol nor memory moved on the dashcam, so no back press sent anything.
        assertEquals(1, rig.dashcam.settings.getInt("spk_vol"));
        assertEquals(0, rig.dashcam.settings.getInt("memory"));
    }

    @Test
    public void applySendsWhatTheScreensShow() throws Exception {
        // The expected array below lists, key by key, what the dashcam holds after the taps: for
        // example spk_vol 4 becomes 0, cutoff_time 0 becomes 5 and sens_parking 0 becomes 4.
        rig.dashcam.settings.put("spk_vol", 4).put("mic_vol", 3).put("cutoff_voltage", 9).put("cutoff_time", 0)
                .put("timezone", 24).put("sens_normal", 5).put("sens_parking", 0).put("sens_motion", 0).put("memory", 9);
        SettingActivity a = open();
        // The clock is read before any tap so the time sent by apply can be compared with it.
        String date = Rig.mgr().getConfigData().getDate(), time = Rig.mgr().getConfigData().getTime();
        for (int id : new int[] {R.id.btn_spkUp, R.id.btn_micUp, R.id.btn_lowdcUp, R.id.btn_timesetDown, R.id.btn_UtcTimeup,
                R.id.btn_AmPmUp, R.id.btn_touchUp3, R.id.btn_touchDown2, R.id.btn_touchDown, R.id.memory_Up, R.id.btn_ratio_right}) {
            tap(a.findViewById(id));
        }
        a.findViewById(R.id.btn_apply).performClick();
        press(a, R.id.btn_alert_first);
        // Once memory reads 1, the other keys are taken as written by the same apply.
        Rig.waitFor(() -> rig.dashcam.settings.optInt("memory") == 1);
        String[] keys = {"spk_vol", "mic_vol", "cutoff_voltage", "cutoff_time", "timezone", "sens_normal", "sens_parking", "sens_motion"};
        int[] sentValues = {0, 0, 0, 5, 0, 0, 4, 5};
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], sentValues[i], rig.dashcam.settings.getInt(keys[i]));

        // the clock: the 12-hour picker turned to the other half of the day, seconds sent as 00
        int hour = Integer.parseInt(time.substring(0, 2));
        // Worked values: hour 09 is expected as 21, hour 00 as 13 because Math.max counts 0 as 1,
        // and hour 15 as 03.
        int sent = hour < 12 ? Math.max(hour, 1) + 12 : hour - 12;
        open();
        assertEquals(date, Rig.mgr().getConfigData().getDate());
        // The first four digits of the time must be the expected hour followed by the original
        // minutes, and the date must be unchanged.
        assertEquals(String.format("%02d", sent) + time.substring(2, 4), Rig.mgr().getConfigData().getTime().substring(0, 4));
    }

    @Test
    public void lowVoltageUpWrapsOnThe24VModelFromLevel6() throws Exception {
        // Both the dashcam's reported model and the stored model pref are set to GXR1000a, so the
        // screen uses that model's voltage labels whichever one it reads.
        rig.dashcam.model = "GXR1000a";
        rig.prefs.setString("model", "GXR1000a");
        rig.dashcam.settings.put("cutoff_voltage", 6);
        SettingActivity a = open();
        tap(a.findViewById(R.id.btn_lowdcUp));
        // From level 6 one step up lands on 0 with the setting_lowdc_gxr1000a_0 label.
        assertEquals(0, a.vBasic.Lowdc);
        assertEquals(text(R.string.setting_lowdc_gxr1000a_0), a.vBasic.txt_lowdc.getText().toString());
    }

    @Test
    public void dayUpPastTheMonthsLastDayCountsAsAnEdit() throws Exception {
        SettingActivity a = open();
        // A speaker change first, so Apply has something to confirm.
        tap(a.findViewById(R.id.btn_spkUp));
        // The day is raised until it equals the displayed month's length, for example 31 in
        // January or 29 in a leap February.
        while (a.vBasic.DateCount != YearMonth.of(a.vBasic.YearCount, a.vBasic.MonthCount).lengthOfMonth())
            tap(a.findViewById(R.id.btn_dateUp));
        a.findViewById(R.id.btn_apply).performClick();
        press(a, R.id.btn_alert_first);
        // After apply, Basicsmenu is false: the basic page holds no unsent edits.
        assertFalse(a.vBasic.Basicsmenu);
        tap(a.findViewById(R.id.btn_dateUp));
        // One more step wraps the day to 1, and Basicsmenu turning true shows the wrap counts as
        // an edit.
        assertEquals(1, a.vBasic.DateCount);
        assertTrue(a.vBasic.Basicsmenu);
    }

    private SettingActivity open() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // open() returns only after the year field has left its initial 2017 text, so the values
        // the tests read are the loaded ones.
        Rig.waitFor(() -> !"2017".contentEquals(a.vBasic.txt_year.getText()));
        return a;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Press and release, as a finger does: the settings views act on their touch listeners. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Both events share one timestamp and a point at 1,1 inside the view, so touch listeners
        // see a complete press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static DialogFragment dialog(SettingActivity a) {
        // Idling first lets a pending dialog transaction commit; findFragmentByTag returns null
        // while no dialog is shown.
        shadowOf(getMainLooper()).idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static String message(SettingActivity a) {
        // Throws if no dialog is showing, so pollers use dialogShows instead.
        return ((TextView) dialog(a).getDialog().findViewById(R.id.tv_alert_title)).getText().toString();
    }

    private static boolean dialogShows(SettingActivity a, int id) {
        DialogFragment d = dialog(a);
        // The checks run in this order so polling before the dialog exists yields false instead of
        // throwing.
        return d != null && d.getDialog() != null && text(id).equals(message(a));
    }

    private static void press(SettingActivity a, int button) {
        dialog(a).getDialog().findViewById(button).performClick();
        // Idling after the click runs whatever the button posted before the next assertion.
        shadowOf(getMainLooper()).idle();
    }
}
