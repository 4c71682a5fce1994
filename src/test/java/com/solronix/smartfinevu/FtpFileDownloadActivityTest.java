package com.solronix.smartfinevu;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.solronix.smartfinevu.fragment.KbjAlertDialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FtpFileDownloadActivityTest {
    /**
     * The dashcam's recording name is kept as the local file name under FineVu.
     */
    private static final String NAME = "20231201-12h34m56s_F_N.mp4";
    @Rule public Rig rig = new Rig();
    private byte[] video;
    private File local;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a phone, Downloads lies in the shared storage folder, which the app's FileProvider serves
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // A fixed seed gives the same 300000 bytes every run. That spans many 4096-byte reads, so
        // a short or cancelled transfer shows.
        video = new byte[300000];
        new Random(1).nextBytes(video);
        // The file goes in the dashcam's "normal" folder, matching the "normal" FileType extra.
        Files.write(new File(new File(rig.dashcam.root, "normal"), NAME).toPath(), video);
        local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FineVu/" + NAME);
        rig.connectFromHome();
    }

    /** Starts the download as a row of the video list does. */
    private static FtpFileDownloadActivity download(long size) {
        // FileSize is the length the transfer must reach. Anything shorter counts as a failure.
        Intent i = new Intent().putExtra("FileUrl", NAME).putExtra("FileType", "normal").putExtra("FileSize", size);
        return Robolectric.buildActivity(FtpFileDownloadActivity.class, i).setup().get();
    }

    @Test
    public void downloadsTheVideoIntoFineVuThenPlaysIt() throws Exception {
        FtpFileDownloadActivity a = download(video.length);
        Rig.waitFor(a::isFinishing);

        assertArrayEquals(video, Files.readAllBytes(local.toPath()));
        assertEquals("100%", ((TextView) a.findViewById(R.id.tv_percent)).getText().toString());
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // the player is another app: it gets a URI it may open and read
        assertEquals(video.length, Rig.readableSize(a, play, play.getData()));
    }

    /** A transfer that ends short of the size, or cannot start, removes its part file and says so. */
    @Test
    public void failedTransfersLeaveNoFileAndShowTheFailure() throws Exception {
        // Asking for one byte more than the file holds makes the transfer end short.
        FtpFileDownloadActivity a = download(video.length + 1);
        Rig.waitFor(() -> LiveViewActivityTest.alert(a) != null);
        assertFalse(local.exists());
        KbjAlertDialogFragment d = LiveViewActivityTest.alert(a);
        assertEquals(a.getString(R.string.txt_filedownload_fail), LiveViewActivityTest.alertText(d));
        d.getDialog().findViewById(R.id.btn_alert_first).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        // With the dashcam stopped, the transfer cannot start at all.
        rig.dashcam.stop();
        FtpFileDownloadActivity b = download(video.length);
        Rig.waitFor(() -> LiveViewActivityTest.alert(b) != null);
        assertEquals(a.getString(R.string.txt_filedownload_fail), LiveViewActivityTest.alertText(LiveViewActivityTest.alert(b)));
        assertFalse(local.exists());
    }

    /** Back stops the transfer, even one not yet begun, and closes the screen with no player. */
    @Test
    public void backCancelsTheTransfer() throws Exception {
        // The phone's copy is a pipe, so the transfer waits until the test reads it.
        local.getParentFile().mkdirs();
        // mkfifo needs a host with that command. Exit code 0 means the pipe was made, and writes
        // to it block until this test reads.
        assertEquals(0, new ProcessBuilder("mkfifo", local.getPath()).start().waitFor());
        FtpFileDownloadActivity a = download(video.length);
        // Back is pressed before anything is read, so the transfer may not have begun.
        a.onBackPressed();
        int got = 0;
        try (InputStream pipe = new FileInputStream(local)) {
            // Reads until the writer closes the pipe, which the cancel causes.
            for (int n; (n = pipe.read(new byte[4096])) > 0; ) got += n;
        }
        // Fewer bytes than the whole file shows the copy was stopped, not finished.
        assertTrue(got < video.length);
        Rig.waitFor(a::isFinishing);
        // A cancel shows no failure alert.
        assertNull(LiveViewActivityTest.alert(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** A part kept on the phone (as a cancel leaves it) is completed from where it ends. */
    @Test
    public void resumesAKeptPart() throws Exception {
        local.getParentFile().mkdirs();
        // The first 100000 bytes are kept, so the remaining 200000 must come from offset 100000.
        Files.write(local.toPath(), Arrays.copyOf(video, 100000));
        FtpFileDownloadActivity a = download(video.length);
        Rig.waitFor(a::isFinishing);
        assertArrayEquals(video, Files.readAllBytes(local.toPath()));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }
}
