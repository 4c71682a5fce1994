/*
 * Builds ParkingAlarm directly in a plain Activity and drives it with taps and clicks, checking
 * its public Alarm* fields, its texts and its switch backgrounds. The time button opens a subpanel
 * and hides the settings. The steppers wrap within 0 to 8: down from 0 gives 8, and up from 8
 * gives 0.
 */
package com.solronix.smartfinevu;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solronix.smartfinevu.view.ParkingAlarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The parking alarm panel as its code builds it (no layout places it): switches and steppers set its Alarm* fields. */
@RunWith(RobolectricTestRunner.class)
public class ParkingAlarmTest {
    private Activity activity;
    private ParkingAlarm panel;

    @Before
    public void showPanel() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The panel is built in code and set as the whole content view, so findViewById on it
        // reaches all its buttons.
        panel = new ParkingAlarm(activity);
        activity.setContentView(panel);
    }

    @Test
    public void timePanelOpensAndItsStepperSetsTheParkingTime() {
        tap(R.id.btn_time);
        assertEquals(View.VISIBLE, panel.li_time.getVisibility());
        assertEquals(View.GONE, panel.li_setting.getVisibility());
        // Two steps up from 0 give 2, which is shown as the setting_smarttime2 text.
        tap(R.id.Up_parking);
        tap(R.id.Up_parking);
        assertEquals(2, panel.Alarmtime);
        assertEquals(activity.getString(R.string.setting_smarttime2), panel.tv_time.getText().toString());
    }

    @Test
    public void switchesToggleAndSteppersWrapWithinZeroToEight() {
        // Each switch turns its own field from 0 to 1; turning location back off leaves the crash
        // field at 1.
        panel.findViewById(R.id.btn_locationOnOff).performClick();
        panel.findViewById(R.id.btn_crashOnOff).performClick();
        assertEquals(1, panel.Alarmlocation);
        assertEquals(1, panel.Alarmevent);
        assertEquals(R.drawable.btn_on, shadowOf(panel.findViewById(R.id.btn_locationOnOff).getBackground()).getCreatedFromResId());
        panel.findViewById(R.id.btn_locationOnOff).performClick();
        assertEquals(0, panel.Alarmlocation);
        assertEquals(R.drawable.btn_off, shadowOf(panel.findViewById(R.id.btn_locationOnOff).getBackground()).getCreatedFromResId());
        assertEquals(1, panel.Alarmevent);

        tap(R.id.Down_parking);
        assertEquals(8, panel.Alarmtime);
        tap(R.id.Up_parking);
        assertEquals(0, panel.Alarmtime);
        tap(R.id.Down_lowset);
        assertEquals(8, panel.Alarmvoltage);
        assertEquals(activity.getString(R.string.setting_smartalarm8), panel.tv_lowset.getText().toString());
        tap(R.id.Up_lowset);
        assertEquals(0, panel.Alarmvoltage);
        // A voltage of 0 is shown with the same text as time 0.
        assertEquals(activity.getString(R.string.setting_smarttime0), panel.tv_lowset.getText().toString());
    }

    private void tap(int id) {
        View v = panel.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // The steppers take raw touch events with current uptime stamps rather than performClick.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
