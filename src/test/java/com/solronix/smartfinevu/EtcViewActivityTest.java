/*
 * Drives the info screen under Robolectric. It checks the version and connection text, the licence
 * panel, the reset-model confirmation, the model name shown after connecting, and the terms page's
 * fallback when it cannot load. The two static flags are set back before each test so one test's
 * value cannot reach the next.
 */
package com.solronix.smartfinevu;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EtcViewActivityTest {
    @Rule public Rig rig = new Rig();

    @Before
    public void reset() {
        // The reset flow sets this to true, so it must start false for the assertion after the
        // confirm click to mean anything.
        MainActivity.mbModelReseet = false;
        // The last test sets this to true to get the dashcam-network notice. Left true, it would
        // change every later terms page.
        BaseActivity.isBBXReachable = false;
    }

    /**
     * Casts whatever view has the id to TextView, so an id that is missing or is not a TextView
     * fails here and not in the assertion.
     */
    private static String text(EtcViewActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void userReadsLicencesAndVersionThenResetsTheModel() {
        EtcViewActivity info = Robolectric.buildActivity(EtcViewActivity.class).setup().get();
        assertEquals("1.4.2", text(info, R.id.curV1));
        assertEquals("Unconnected", text(info, R.id.curV2));

        // Switching to the licence tab must show the licence panel and hide the help panel.
        info.findViewById(R.id.menu_btn3).performClick();
        assertEquals(View.VISIBLE, info.findViewById(R.id.li_Openlicenses).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.li_help).getVisibility());
        assertTrue(text(info, R.id.licenses_body).contains("Apache License\n                           Version 2.0, January 2004"));

        info.findViewById(R.id.UpdateApp).performClick();
        // Idling lets the DialogFragment transaction commit, so the fragment can then be found
        // under the tag "dialog".
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ((DialogFragment) info.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals(info.getString(R.string.setting_reset_model_alret), ((TextView) confirm.findViewById(R.id.tv_alert_title)).getText().toString());
        // The first button confirms the reset. The screen then starts DeviceSelectActivity, raises
        // the reset flag and finishes itself.
        confirm.findViewById(R.id.btn_alert_first).performClick();
        assertEquals(DeviceSelectActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MainActivity.mbModelReseet);
        assertTrue(info.isFinishing());
    }

    @Test
    public void connectingShowsTheDashcamsModelAndHidesReset() {
        // The stored model "LXQ_AP" is expected to show as "LXQ" at once on connect, before the
        // dashcam itself has answered.
        rig.prefs.setString("model", "LXQ_AP");
        EtcViewActivity info = Robolectric.buildActivity(EtcViewActivity.class).setup().get();
        rig.connect();
        assertEquals("LXQ", text(info, R.id.curV2));
        assertEquals(View.GONE, info.findViewById(R.id.UpdateApp).getVisibility());
        // Each check advances the main looper by 100 ms, so posted work runs until the
        // dashcam-reported "X1000" replaces the label. That value is then also written back to the
        // stored model.
        Rig.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return text(info, R.id.curV2).equals("X1000");
        });
        assertEquals("X1000", rig.prefs.getString("model", ""));
    }

    @Test
    public void termsPageRetriesThenShowsTheOfflineNotice() {
        EtcViewActivity info = Robolectric.buildActivity(EtcViewActivity.class).setup().get();
        info.findViewById(R.id.menu_btn2).performClick();
        WebView web = info.findViewById(R.id.wv_agreement);
        View notice = info.findViewById(R.id.tvAgreementAlert);
        // Failures 1 to 4 each leave the page visible with no notice, as the page is tried again.
        // The fifth failure below hides the page and shows alert_agreement_offline1.
        for (int failure = 1; failure <= 4; failure++) {
            shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", shadowOf(web).getLastLoadedUrl());
            assertEquals(View.VISIBLE, web.getVisibility());
            assertEquals(View.GONE, notice.getVisibility());
        }
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(info.getString(R.string.alert_agreement_offline1), text(info, R.id.tvAgreementAlert));
        assertEquals(View.VISIBLE, notice.getVisibility());

        // On the dashcam's Wi-Fi (no internet) the notice shows at once.
        BaseActivity.isBBXReachable = true;
        // This screen is built after the flag is set. Its notice is the other string,
        // alert_agreement_offline, and it needs no load failures.
        EtcViewActivity onDashcam = Robolectric.buildActivity(EtcViewActivity.class).setup().get();
        assertEquals(info.getString(R.string.alert_agreement_offline), text(onDashcam, R.id.tvAgreementAlert));
        assertEquals(View.VISIBLE, onDashcam.findViewById(R.id.tvAgreementAlert).getVisibility());
    }
}
