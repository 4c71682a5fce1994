/*
 * Opens the video list activity for the saved dashcam address and taps its Images button, which
 * shows the image pager fragment with a single page. Share must write capture.jpeg to external
 * storage, show a toast, start a chooser wrapping an ACTION_SEND of a FileProvider content URI,
 * and close the pager. The tests also check that sharing works with file-URI exposure made fatal,
 * and that a capture that cannot be written is neither announced nor shared. Close must remove the
 * pager and show the file list again.
 */
package com.solronix.smartfinevu;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerFragmentTest {
    @Rule public Rig rig = new Rig();

    /** Opens the video list as MainActivity does and taps its Images button. */
    private BlackboxVideoActivity openViewer() {
        // The list screen takes the dashcam address from the clientIP extra, filled here from the
        // manager's saved address.
        Intent intent = new Intent().putExtra("clientIP", Rig.mgr().getSavedBBX_IP());
        BlackboxVideoActivity a = Robolectric.buildActivity(BlackboxVideoActivity.class, intent).setup().get();
        LiveViewActivityTest.click(a.getWindow().getDecorView(), "Images");
        // Idling commits the fragment transaction started by the tap, so the pager exists when the
        // tests look for it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static View page(BlackboxVideoActivity a) {
        // Fails early unless the fragment is attached under "imageView" and the pager holds
        // exactly one page. The first child is that page's view.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("imageView"));
        ViewPager pager = a.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        return pager.getChildAt(0);
    }

    @Test
    public void sharesThePageAndCloses() {
        // Mounted storage lets capture.jpeg be written in the external storage root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BlackboxVideoActivity a = openViewer();
        page(a).findViewById(R.id.btn_pager_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File capture = new File(Environment.getExternalStorageDirectory(), "capture.jpeg");
        assertTrue(capture.length() > 0);
        assertEquals("Captured!", ShadowToast.getTextOfLatestToast());
        // The started activity is a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The stream must be exactly the URI FileProvider gives for the capture under the app's
        // FILE_PROVIDER authority.
        assertEquals(FileProvider.getUriForFile(a, FinevuApp.FILE_PROVIDER, capture), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("imageView"));
    }

    /** The platform stops a file:// URI from leaving an app whose target is 24 or newer, as this one's is. */
    @Test
    public void sharesTheCaptureAsAReadableContentUri() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The current VM policy is saved and restored in finally, so the fatal file-URI check does
        // not reach later tests.
        StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        try {
            BlackboxVideoActivity a = openViewer();
            page(a).findViewById(R.id.btn_pager_share).performClick();
            Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", stream.getScheme());
            // The receiving app must be able to open the URI and read as many bytes as the capture
            // file holds.
            assertEquals(new File(Environment.getExternalStorageDirectory(), "capture.jpeg").length(), Rig.readableSize(a, send, stream));
        } finally {
            StrictMode.setVmPolicy(policy);
        }
    }

    /** Here the capture's name is taken by a folder, so the file cannot be opened. */
    @Test
    public void aCaptureThatCannotBeWrittenIsNeitherAnnouncedNorShared() {
        // A directory named capture.jpeg blocks the write. Storage is not set to mounted here.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "capture.jpeg").mkdir());
        BlackboxVideoActivity a = openViewer();
        page(a).findViewById(R.id.btn_pager_share).performClick();
        // With the write failed, no "Captured!" toast is shown and no chooser is started.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void closeReturnsToTheList() {
        BlackboxVideoActivity a = openViewer();
        page(a).findViewById(R.id.btn_pager_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("imageView"));
        // After close, the pager view is gone and the file list is visible again.
        assertNull(a.findViewById(R.id.pager));
        assertTrue(a.findViewById(R.id.lvFileList).isShown());
    }
}
