/*
 * Exercises the download screen, which fetches the zips named by the firmware, safe-drive and
 * parking-cam URL extras into an Update folder under public Downloads. It reports each saved path
 * in the result intent. One test runs the full path: the intro screen offers a newer firmware,
 * starts the download for a result, then keeps the returned path and moves on to the main screen.
 * The others check that one failed file (not found, or shorter than declared) keeps the other
 * files' results behind a failure alert, and that a lone failed firmware download finishes with no
 * file.
 */
package com.solronix.smartfinevu;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadActivityTest {
    @Rule public Rig rig = new Rig();

    /**
     * Folder where the downloads are expected. The asserted zip names are built as
     * model_version.zip inside it.
     */
    private final File updateDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FineVu/Update");

    @Before
    public void mounted() {
        // Mounted storage lets the zips be written. The static saved paths are cleared so a path
        // left by an earlier test cannot satisfy the intro check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FinevuApp.mFirmwareZipFilePath = FinevuApp.mSafeDriveZipFilePath = FinevuApp.mParkingCamZipFilePath = "";
    }

    @Test
    public void offeredFirmwareArrivesAndItsPathGoesBackToIntro() throws Exception {
        // Firmware 1.0.10 is published against a stored 1.0.9 for model LXQ, so the intro screen
        // finds an update to offer.
        rig.updates.publish("LXQ", "1.0.10", "LXQ.bin");
        rig.prefs.setString("model", "LXQ");
        rig.prefs.setString("PREF_KEY_FW_VER", "1.0.9");
        IntroActivity intro = IntroActivityTest.launch(true);
        IntroActivityTest.offerButton(intro, R.id.btn_alert_first);
        ShadowActivity.IntentForResult offer = shadowOf(intro).getNextStartedActivityForResult();
        // A start for result is also queued as a plain started activity. Popping it here leaves
        // the later peek to see only what intro starts after the result.
        shadowOf(intro).getNextStartedActivity();

        Activity download = Robolectric.buildActivity(FileDownloadActivity.class, offer.intent).setup().get();
        // By the time the screen finishes, the zip must be complete, so it can be opened and must
        // contain LXQ.bin.
        Rig.waitFor(download::isFinishing);
        File zip = new File(updateDir, "LXQ_1.0.10.zip");
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("LXQ.bin"));
        }
        assertEquals("100%", ((android.widget.TextView) download.findViewById(R.id.tv_percent)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
        Intent result = shadowOf(download).getResultIntent();
        assertEquals(zip.getPath(), result.getStringExtra("savedFirmwarePath"));

        // IntroActivity keeps the path for the upload and goes on to the main screen.
        shadowOf(intro).receiveResult(offer.intent, Activity.RESULT_OK, result);
        // Advances the main looper 100 ms at a time until intro has started its next activity in
        // reply to the result.
        Rig.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(intro).peekNextStartedActivity() != null;
        });
        assertEquals(zip.getPath(), FinevuApp.mFirmwareZipFilePath);
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    /** A file that cannot be had, or comes short (the failure is shown), leaves the others' paths for IntroActivity. */
    @Test
    public void aFailedFileKeepsTheOthersResults() throws Exception {
        // publish returns the URL of the file it publishes, used below as the good parking-cam
        // download.
        String parking = rig.updates.publish("speedcam_parking", "20240101", "parking.bin");
        // A single-connection server on a free local port (0 picks one, backlog 1) serves the
        // safe-drive file.
        try (ServerSocket shortServer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = shortServer.accept()) {
                    // It reads only the request line, then declares 1000 bytes but sends 10 and
                    // closes. The download therefore ends short.
                    new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            // The firmware URL names version 9.9.9, which is never published, so that fetch fails.
            // Safe-drive comes short, and only parking-cam succeeds.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloadActivity.class)
                    .putExtra("FwDownUrl", "http://" + standin.UpdateServer.HOST + "/support/download/LXQ_9.9.9.zip")
                    .putExtra("SafeDriveDownUrl", "http://127.0.0.1:" + shortServer.getLocalPort() + "/speedcam_1.zip")
                    .putExtra("ParkingCamDownUrl", parking);
            FileDownloadActivity download = Robolectric.buildActivity(FileDownloadActivity.class, intent).setup().get();
            File zip = new File(updateDir, "speedcam_parking_20240101.zip");
            while (zip.length() == 0) Thread.sleep(20);
            assertFalse(download.isFinishing());

            // The result is set before the user dismisses the alert. It holds the parking path and
            // no firmware path, with RESULT_OK despite the failures.
            Rig.waitFor(() -> shadowOf(download).getResultIntent() != null);
            assertEquals(download.getString(R.string.txt_filedownload_fail), LiveViewActivityTest.alertText(LiveViewActivityTest.alert(download)));
            assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
            assertEquals(zip.getPath(), shadowOf(download).getResultIntent().getStringExtra("savedParkingCamPath"));
            assertNull(shadowOf(download).getResultIntent().getStringExtra("savedFirmwarePath"));
            assertFalse(download.isFinishing());
            // The screen finishes only once the failure alert's first button is pressed.
            LiveViewActivityTest.alert(download).getDialog().findViewById(R.id.btn_alert_first).performClick();
            assertTrue(download.isFinishing());
        }
    }

    @Test
    public void failedDownloadClosesWithoutAFile() {
        // With only an unpublished firmware URL, the screen must finish on its own, leave no zip,
        // and return either no result or one without a firmware path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloadActivity.class)
                .putExtra("FwDownUrl", "http://" + standin.UpdateServer.HOST + "/support/download/LXQ_9.9.9.zip");
        Activity download = Robolectric.buildActivity(FileDownloadActivity.class, intent).setup().get();
        Rig.waitFor(download::isFinishing);
        assertFalse(new File(updateDir, "LXQ_9.9.9.zip").exists());
        Intent result = shadowOf(download).getResultIntent();
        assertTrue(result == null || result.getStringExtra("savedFirmwarePath") == null);
    }
}
