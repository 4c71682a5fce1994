/*
 * Drives IntroActivity under Robolectric through its start-up gates (the write-settings right,
 * runtime permissions, stored consent and the dashcam model) and the update offer that follows,
 * checking which screen it opens next. The Rig rule supplies preferences, a source of published
 * updates and a dashcam. The update flags and file links on IntroActivity and FinevuApp are static
 * and shared, so each test starts by clearing them. The helpers canWrite, launch and offerButton
 * set the system state, start the activity past the gates, and wait for the offer dialog tagged
 * "dialog" before clicking it.
 */
package com.solronix.smartfinevu;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solronix.smartfinevu.common.PrefManager;
import com.solronix.smartfinevu.common.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * Fixture that each test reads and sets through its prefs, updates and dashcam members; as a
     * JUnit rule it wraps every test.
     */
    @Rule public Rig rig = new Rig();

    /**
     * The runtime permissions the intro asks for. The first test expects a request for exactly
     * these three, and launch grants all of them so the permission step passes.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Before
    public void reset() {
        // Statics outlive a single test, so an offer flag or link set by one test would carry into
        // the next. Each test therefore starts with all three flags false and all three links
        // empty.
        IntroActivity.mbIsNewVersionAvailableFirmware = IntroActivity.mbIsNewVersionAvailableSafeDrive = IntroActivity.mbIsNewVersionAvailableParking = false;
        FinevuApp.mFirmwareFileLink = FinevuApp.mSafeDriveFileLink = FinevuApp.mParkingCamFileLink = "";
    }

    @Test
    public void userPassesTheGatesAndTakesTheOfferedUpdate() throws Exception {
        // publish returns the link that the download intent must carry. Server firmware 1.0.10 is
        // set against the dashcam's stored 1.0.9.
        String link = rig.updates.publish("LXQ", "1.0.10", "LXQ.bin");
        rig.prefs.setString("model", "LXQ");
        rig.prefs.setString("PREF_KEY_FW_VER", "1.0.9");

        // No write-settings right yet: OK closes the intro and opens the system screen for it.
        canWrite(false);
        // With the right denied, the first dialog on screen is the write-settings notice.
        IntroActivity first = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted to the main looper, before the asserts look at the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(first).getNextStartedActivity().getAction());

        // Granted there; launched again: the permission notice, then the system's request.
        canWrite(true);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One request covers all three PERMISSIONS, not one request per permission.
        assertEquals(3, shadowOf(intro).getLastRequestedPermission().requestedPermissions.length);
        // Robolectric shows no system dialog, so the test grants the permissions itself. It then
        // delivers the result with request code 100 and one 0 (PackageManager.PERMISSION_GRANTED)
        // per permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        intro.onRequestPermissionsResult(100, PERMISSIONS, new int[] {0, 0, 0});

        // The consent form: the four required boxes, then Agree.
        Dialog consent = ShadowDialog.getLatestDialog();
        // These four are the required boxes; consentRules shows that ticking only some of them
        // leaves Agree disabled.
        for (int id : new int[] {R.id.check_am_personal_1, R.id.check_am_personal_2, R.id.check_am_location, R.id.check_am_age14}) {
            consent.findViewById(id).performClick();
        }
        consent.findViewById(R.id.btn_agree).performClick();
        // Agree stores consent under PREF_KEY_AGREE_1801, which launch(true) presets so later
        // tests skip the form.
        assertTrue(rig.prefs.getBoolean("PREF_KEY_AGREE_1801", false));

        // The update page offers 1.0.10 for the dashcam's 1.0.9: OK starts the download of its link.
        offerButton(intro, R.id.btn_alert_first);
        // The download screen is started for a result, so it sits in the for-result queue.
        Intent download = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(FileDownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(link, download.getStringExtra("FwDownUrl"));
    }

    @Test
    public void consentRules() {
        // Consent is not stored, so the form is the dialog that opens.
        IntroActivity intro = launch(false);
        Dialog consent = ShadowDialog.getLatestDialog();
        CheckBox all = consent.findViewById(R.id.check_allow_all);
        CheckBox push = consent.findViewById(R.id.check_allow_push);
        View agree = consent.findViewById(R.id.btn_agree);
        int[] required = {R.id.check_am_personal_1, R.id.check_am_personal_2, R.id.check_am_location, R.id.check_am_age14};

        // Agree opens only with every required box; optional ones don't count.
        consent.findViewById(R.id.check_am_personal_3).performClick();
        // Agree is checked before each required click, so it must stay disabled through the first
        // three and open only after the fourth.
        for (int id : required) {
            assertFalse(agree.isEnabled());
            consent.findViewById(id).performClick();
        }
        assertTrue(agree.isEnabled());
        // Unticking a single required box disables Agree again.
        consent.findViewById(R.id.check_am_location).performClick();
        assertFalse(agree.isEnabled());

        // The push box ticks its group; "all" ticks every box and unticks them again.
        push.performClick();
        assertTrue(((CheckBox) consent.findViewById(R.id.check_allow_night)).isChecked());
        assertTrue(rig.prefs.getBoolean("PREF_KEY_AGREE_PUSH", false));
        // The first click on "all" ticks every box, required ones included, so Agree opens; the
        // second click clears them all, push included.
        all.performClick();
        assertTrue(agree.isEnabled());
        assertTrue(((CheckBox) consent.findViewById(R.id.check_am_location)).isChecked());
        all.performClick();
        assertFalse(agree.isEnabled());
        assertFalse(((CheckBox) consent.findViewById(R.id.check_am_personal_1)).isChecked());
        assertFalse(push.isChecked());

        // Disagree stores the refusal and closes the app.
        consent.findViewById(R.id.btn_disagree).performClick();
        assertFalse(rig.prefs.getBoolean("PREF_KEY_AGREE_PUSH", true));
        assertFalse(rig.prefs.getBoolean("PREF_KEY_AGREE_1801", true));
        assertFalse(consent.isShowing());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void versionComparisons() {
        // A server version equal to the check_fail text means the lookup failed, and that never
        // counts as newer.
        String failed = RuntimeEnvironment.getApplication().getString(R.string.check_fail);
        // Firmware versions are compared by dotted parts as numbers: "1.0.9" against "1.0.10"
        // gives 9 < 10, so an update is needed. Equal versions, or a dashcam version that is
        // already newer, need none.
        assertTrue(Utils.isRequiredFirmwareUpdate("1.0.9", "1.0.10"));
        // Utils alone treats an empty dashcam version as needing an update.
        // noOfferGoesStraightToMain shows that IntroActivity still makes no offer in that case.
        assertTrue(Utils.isRequiredFirmwareUpdate("", "1.0.0"));
        assertFalse(Utils.isRequiredFirmwareUpdate("1.0.10", "1.0.9"));
        assertFalse(Utils.isRequiredFirmwareUpdate("1.0.10", "1.0.10"));
        assertFalse(Utils.isRequiredFirmwareUpdate("1.0.10", failed));
        // Safe-drive versions are compared as dates: 20230101 against 20240101 needs an update,
        // and equal dates do not.
        assertTrue(Utils.isRequiredSafeDrvUpdate("20230101", "20240101"));
        assertFalse(Utils.isRequiredSafeDrvUpdate("20240101", "20240101"));
        assertFalse(Utils.isRequiredSafeDrvUpdate("20240101", failed));
    }

    @Test
    public void databaseUpdateIsOfferedAloneForAnX1000() throws Exception {
        // The firmware already matches at 1.0.0, and no parking-cam version is stored. That leaves
        // the safe-drive database, 20230101 against 20240101, as the only update on offer.
        rig.updates.publish("X1000", "1.0.0");
        String link = rig.updates.publish("speedcam", "20240101", "speedcam.db");
        rig.updates.publish("speedcam_parking", "20240101", "parking.db");
        rig.prefs.setString("model", "X1000");
        rig.prefs.setString("PREF_KEY_FW_VER", "1.0.0");
        rig.prefs.setString("PREF_KEY_SAFEDRIVE_VER", "20230101");
        IntroActivity intro = launch(true);

        offerButton(intro, R.id.btn_alert_first);
        Intent download = shadowOf(intro).getNextStartedActivityForResult().intent;
        // The download carries only the safe-drive link; the firmware and parking extras are
        // absent.
        assertEquals(link, download.getStringExtra("SafeDriveDownUrl"));
        assertNull(download.getStringExtra("FwDownUrl"));
        assertNull(download.getStringExtra("ParkingCamDownUrl"));
    }

    @Test
    public void noOfferGoesStraightToMain() throws Exception {
        // Nothing newer: the dashcam has the published firmware, and the database row is missing
        // so its server version stays the "check failed" text.
        rig.updates.publish("LXQ", "1.0.10");
        rig.prefs.setString("model", "LXQ");
        rig.prefs.setString("PREF_KEY_FW_VER", "1.0.10");
        // A stored parking version of "5" finds no server row, so it is compared with the
        // check_fail text and no update results.
        rig.prefs.setString("PREF_KEY_PARKINGCAM_VER", "5");
        assertGoesToMain(launch(true));

        // A newer firmware and database, but the dashcam never reported a version: no offer at all.
        rig.updates.publish("LXQ", "2.0.0", "LXQ.bin");
        rig.updates.publish("speedcam_parking", "20240101", "parking.db");
        // Blank dashcam versions stop the offer even though newer builds are published.
        rig.prefs.setString("PREF_KEY_FW_VER", "");
        rig.prefs.setString("PREF_KEY_PARKINGCAM_VER", "");
        assertGoesToMain(launch(true));
    }

    @Test
    public void withoutAModelTheUserPicksOneFirst() throws Exception {
        // " - " stands for no model, so the device picker opens before any version check.
        rig.prefs.setString("model", " - ");
        IntroActivity intro = launch(true);
        ShadowActivity.IntentForResult pick = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(DeviceSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Clears the next plain start as well, so that assertGoesToMain's peek sees only starts
        // that come later.
        shadowOf(intro).getNextStartedActivity();
        // Back on the device list's first screen ends the app.
        shadowOf(intro).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("isFinish", true));
        assertTrue(intro.isFinishing());

        // A model picked: the version check runs for it.
        IntroActivity again = launch(true);
        pick = shadowOf(again).getNextStartedActivityForResult();
        shadowOf(again).getNextStartedActivity();
        // The model is saved before the result arrives, so the version check that follows reads
        // LXQ.
        rig.prefs.setString("model", "LXQ");
        shadowOf(again).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("isFinish", false));
        assertGoesToMain(again);
    }

    /**
     * Expects MainActivity to open with the intro finishing, with no offer dialog left and no
     * firmware or parking flag raised.
     */
    private void assertGoesToMain(IntroActivity intro) {
        Rig.waitFor(() -> {
            // Advances the main looper 100 ms on each poll, so that results posted back from the
            // version check get delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(intro).peekNextStartedActivity() != null;
        });
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        assertNull(intro.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertFalse(IntroActivity.mbIsNewVersionAvailableFirmware || IntroActivity.mbIsNewVersionAvailableParking);
    }

    /** The system's write-settings right for the app. */
    static void canWrite(boolean allowed) {
        AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // MODE_ERRORED is the denied state for the WRITE_SETTINGS app-op of this app's uid and
        // package.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Starts the intro with write settings and permissions granted, consent stored or not. */
    static IntroActivity launch(boolean agreed) {
        canWrite(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Written before the activity is built, so that start-up reads the consent state this test
        // needs.
        new PrefManager(RuntimeEnvironment.getApplication()).setBoolean("PREF_KEY_AGREE_1801", agreed);
        return Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    /** Waits for the update offer and clicks one of its buttons. */
    static void offerButton(IntroActivity intro, int button) {
        // The fragment is added before its dialog exists, so the wait needs both before the views
        // can be looked up.
        Rig.waitFor(() -> intro.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && ((DialogFragment) intro.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog() != null);
        Dialog offer = ((DialogFragment) intro.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // The title check makes sure the dialog under the "dialog" tag is the update offer and not
        // some other notice.
        assertEquals(intro.getString(R.string.bbx_update), ((TextView) offer.findViewById(R.id.tv_alert_title)).getText().toString());
        offer.findViewById(button).performClick();
    }
}
