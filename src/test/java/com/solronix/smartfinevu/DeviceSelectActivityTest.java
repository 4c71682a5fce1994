/*
 * Robolectric tests that step through DeviceSelectActivity's screens and then read what it stored.
 * open builds a fresh activity and a PrefManager on the application context. pick taps a model row
 * and then next. The tests check the 8-digit password rule, the X1000 notice in between, the SSID
 * built from model and password, the saved Wi-Fi network, and that back on the model list finishes
 * the app and broadcasts the finish action.
 */
package com.solronix.smartfinevu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solronix.smartfinevu.common.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device selection: model list, X1000 notice, 8-digit password, stored model/SSID/password/network. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSelectActivityTest {
    private DeviceSelectActivity activity;
    private PrefManager prefs;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(DeviceSelectActivity.class).setup().get();
        // This PrefManager reads the same preferences file that the assertions below expect the
        // activity to have written.
        prefs = new PrefManager(RuntimeEnvironment.getApplication());
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void pick(int row) {
        // performItemClick selects the row as a tap would, before next is pressed.
        shadowOf((ListView) view(R.id.list_device)).performItemClick(row);
        view(R.id.deviceSelect_btn_next).performClick();
    }

    @Test
    public void pickingModelAndPasswordStoresTheDashcamNetwork() {
        // Row 1 is X1000a, which goes straight to the password screen.
        pick(1);
        assertEquals(View.VISIBLE, view(R.id.setWifi).getVisibility());
        ((EditText) view(R.id.edit_pw)).setText("12345678");
        view(R.id.setwifi_btn_next).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertFalse(shadow.getResultIntent().getBooleanExtra("isFinish", true));
        assertEquals("X1000a", prefs.getString("model", ""));
        // The SSID joins the model with the password's last three digits, so "12345678" gives
        // "FINEVu_X1000a_678".
        assertEquals("FINEVu_X1000a_678", prefs.getString("PREF_KEY_WIFI_SSID", ""));
        assertEquals("12345678", prefs.getString("PREF_KEY_WIFI_PW", ""));
        assertEquals("12345678", prefs.getString("SN", ""));
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<String> saved = new ArrayList<>();
        // WifiConfiguration keeps a text SSID and key wrapped in double quotes, hence the quoted
        // pair expected below.
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) saved.add(c.SSID + " " + c.preSharedKey);
        assertEquals(List.of("\"FINEVu_X1000a_678\" \"12345678\""), saved);
    }

    @Test
    public void nextOnlyAtEightDigitsAndX1000GoesThroughTheNotice() {
        // Row 0 is X1000, which shows the notice first.
        pick(0);
        assertEquals(View.VISIBLE, view(R.id.x1000Noti).getVisibility());
        view(R.id.x1000Noti_btn_done).performClick();
        EditText pw = view(R.id.edit_pw);
        Button next = view(R.id.setwifi_btn_next);
        // Both seven and nine digits keep next disabled. A click anyway must not finish the
        // activity.
        for (String typed : new String[]{"1234567", "123456789"}) {
            pw.setText(typed);
            assertFalse(typed, next.isEnabled());
            next.performClick();
            assertFalse(typed, activity.isFinishing());
        }
        // Back from the password screen returns to the notice, and from there to the model list.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.x1000Noti).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.deviceSelect).getVisibility());
        pick(0);
        view(R.id.x1000Noti_btn_done).performClick();
        // Eight digits count even with leading zeros, and the SSID takes the last three digits,
        // "123".
        pw.setText("00000123");
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals("FINEVu_X1000_123", prefs.getString("PREF_KEY_WIFI_SSID", ""));
        assertEquals("X1000", prefs.getString("model", ""));
    }

    @Test
    public void backOnTheModelListEndsTheApp() {
        // An earlier selection left on the password screen (as before "reset model") must not matter.
        pick(1);
        // A second instance is built while the first one's pick may still be in the stored state.
        activity = Robolectric.buildActivity(DeviceSelectActivity.class).setup().get();
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("com.solronix.finevudev.action_finish"));
        activity.onBackPressed();
        // The local broadcast is delivered on the main looper, so the looper is idled before the
        // receiver's list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isFinish", false));
        assertEquals(List.of("com.solronix.finevudev.action_finish"), heard);
        // After back, the stored model reads " - ".
        assertEquals(" - ", prefs.getString("model", ""));
    }
}
