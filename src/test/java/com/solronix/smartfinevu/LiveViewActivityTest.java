/*
 * Exercises LiveViewActivity against the Rig's dashcam: the live stream URI for each channel,
 * capture, event recording, sharing, leaving, and the disconnect dialog. That dialog is tested
 * when the link drops in the foreground, drops while the screen is hidden, or was never made. The
 * tests read rig.dashcam.stream as 0 for the front channel, 1 for the rear and -1 once streaming
 * has stopped. The helpers find views by their visible text and locate the KbjAlertDialogFragment
 * on screen. One test checks KbjAlertDialogFragment alone, on a bare FragmentActivity.
 */
package com.solronix.smartfinevu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solronix.smartfinevu.fragment.KbjAlertDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveViewActivityTest {
    @Rule public Rig rig = new Rig();

    /**
     * File.list returns null when the folder does not exist yet, so an empty array lets length
     * checks read 0 before the first save.
     */
    private String[] files(String folder) {
        String[] names = new File(rig.dashcam.root, folder).list();
        return names == null ? new String[0] : names;
    }

    /** Taps the view showing this text. */
    static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matching is case-insensitive and counts views whose text contains the string. If nothing
        // matches, get(0) throws and the test fails.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String videoUri(LiveViewActivity a) {
        return shadowOf((VideoView) a.findViewById(R.id.videoView)).getVideoURIString();
    }

    /** The app's alert dialog on the screen, or null. */
    static KbjAlertDialogFragment alert(androidx.fragment.app.FragmentActivity a) {
        // Lets pending fragment transactions commit, so a dialog just shown is already in the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof KbjAlertDialogFragment) return (KbjAlertDialogFragment) f;
        return null;
    }

    static String alertText(KbjAlertDialogFragment d) {
        return ((TextView) d.getDialog().findViewById(R.id.tv_alert_title)).getText().toString();
    }

    @Test
    public void streamsFrontCameraCapturesRecordsSharesAndStopsOnBack() {
        // Mounted external storage is needed for the shared capture.jpeg to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Goes with the one-second idle below, after which the recording progress dialog is
        // expected to be gone.
        rig.dashcam.busySeconds = 1;
        rig.connectFromHome();
        LiveViewActivity a = Robolectric.buildActivity(LiveViewActivity.class).setup().get();
        View root = a.getWindow().getDecorView();

        Rig.waitFor(() -> rig.dashcam.stream == 0);
        // Three seconds of main-looper time let the player receive its URI after the stream
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("rtsp://127.0.0.1/live", videoUri(a));

        click(root, "Capture");
        // A capture is expected to leave exactly one file in the dashcam's capture folder.
        Rig.waitFor(() -> files("capture").length == 1);
        click(root, "Record");
        Rig.waitFor(() -> a.progDlg != null);
        // The front-channel event file is expected to be named ending in "_F_E.mp4".
        assertTrue(files("event")[0].endsWith("_F_E.mp4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(a.progDlg);

        click(root, "Share");
        assertEquals("Captured!", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "capture.jpeg").length() > 0);
        // The started activity wraps the real intent in EXTRA_INTENT, so the ACTION_SEND is
        // unpacked from that extra.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream must be the FileProvider URI for the same capture.jpeg, not a plain
        // file path.
        assertEquals(FileProvider.getUriForFile(a, FinevuApp.FILE_PROVIDER, new File(Environment.getExternalStorageDirectory(), "capture.jpeg")),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        click(root, "Back");
        // Back has to stop the stream on the dashcam before the screen finishes.
        Rig.waitFor(() -> rig.dashcam.stream == -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(a.isFinishing());
    }

    @Test
    public void rearTabStreamsSecondChannelAndLostLinkClosesScreen() {
        rig.connectFromHome();
        LiveViewActivity a = Robolectric.buildActivity(LiveViewActivity.class).setup().get();
        click(a.getWindow().getDecorView(), "Rear");
        Rig.waitFor(() -> rig.dashcam.stream == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("rtsp://127.0.0.1/live", videoUri(a));

        // Stopping the dashcam drops the link; the screen must mark itself disconnected and show
        // the failure dialog, whose OK closes it.
        rig.dashcam.stop();
        Rig.waitFor(() -> alert(a) != null);
        assertFalse(Rig.mgr().isConnected());
        KbjAlertDialogFragment d = alert(a);
        assertEquals(a.getString(R.string.txt_connected_failed), alertText(d));
        d.getDialog().findViewById(R.id.btn_alert_first).performClick();
        assertTrue(a.isFinishing());
    }

    /** A link lost while the screen is hidden shows no dialog then, and does not silence the next one. */
    @Test
    public void linkLostWhileHiddenLeavesLaterDisconnectDialogsShown() {
        rig.connectFromHome();
        ActivityController<LiveViewActivity> c = Robolectric.buildActivity(LiveViewActivity.class).setup();
        // Pause, save state and stop mimic the screen being hidden while the link is lost.
        c.pause().saveInstanceState(new Bundle()).stop();
        rig.dashcam.stop();
        Rig.waitFor(() -> !Rig.mgr().isConnected());
        c.restart().resume();
        // Once the screen is visible again, tapping a tab must still raise the disconnect dialog.
        click(c.get().getWindow().getDecorView(), "Front");
        assertEquals(c.get().getString(R.string.txt_connected_failed), alertText(alert(c.get())));
    }

    /** The app's alert dialog, built with a styled message: each keeps its own, also when two are made before either shows. */
    @Test
    public void eachStyledAlertShowsItsOwnMessage() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        KbjAlertDialogFragment first = KbjAlertDialogFragment.newInstance(new SpannableStringBuilder("first"), 0, 0, 0, 0);
        // The second instance is built before the first one shows, so a message shared between
        // instances would make the first show "second".
        KbjAlertDialogFragment.newInstance(new SpannableStringBuilder("second"), 0, 0, 0, 0);
        first.show(host.getSupportFragmentManager(), "dialog");
        assertEquals("first", alertText(alert(host)));
    }

    @Test
    public void withoutSessionNoStreamRearOnlyWarnsAndDialogCloses() {
        // No session was connected, so the failure dialog is already up when the screen opens.
        LiveViewActivity a = Robolectric.buildActivity(LiveViewActivity.class).setup().get();
        KbjAlertDialogFragment d = alert(a);
        assertEquals(a.getString(R.string.txt_connected_failed), alertText(d));
        click(a.getWindow().getDecorView(), "Rear");
        // Without a session, the Rear tab only shows a toast and neither streams nor closes the
        // screen.
        assertEquals(a.getString(R.string.txt_connected_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        d.getDialog().findViewById(R.id.btn_alert_first).performClick();
        assertTrue(a.isFinishing());
        assertEquals(-1, rig.dashcam.stream);
    }
}
