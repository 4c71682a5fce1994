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

import java.io.File;
import java.time.Duration;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadActivityTest {
    @Rule public Rig rig = new Rig();

    private final File updateDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FineVu/Update");

    @Before
    public void mounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FinevuApp.mFirmwareZipFilePath = FinevuApp.mSafeDriveZipFilePath = FinevuApp.mParkingCamZipFilePath = "";
    }

    @Test
    public void offeredFirmwareArrivesAndItsPathGoesBackToIntro() throws Exception {
        rig.updates.publish("LXQ", "1.0.10", "LXQ.bin");
        rig.prefs.setString("model", "LXQ");
        rig.prefs.setString("PREF_KEY_FW_VER", "1.0.9");
        IntroActivity intro = IntroActivityTest.launch(true);
        IntroActivityTest.offerButton(intro, R.id.btn_alert_first);
        ShadowActivity.IntentForResult offer = shadowOf(intro).getNextStartedActivityForResult();
        shadowOf(intro).getNextStartedActivity();

        Activity download = Robolectric.buildActivity(FileDownloadActivity.class, offer.intent).setup().get();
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
        Rig.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(intro).peekNextStartedActivity() != null;
        });
        assertEquals(zip.getPath(), FinevuApp.mFirmwareZipFilePath);
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedDownloadClosesWithoutAFile() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloadActivity.class)
                .putExtra("FwDownUrl", "http://" + standin.UpdateServer.HOST + "/support/download/LXQ_9.9.9.zip");
        Activity download = Robolectric.buildActivity(FileDownloadActivity.class, intent).setup().get();
        Rig.waitFor(download::isFinishing);
        assertFalse(new File(updateDir, "LXQ_9.9.9.zip").exists());
        Intent result = shadowOf(download).getResultIntent();
        assertTrue(result == null || result.getStringExtra("savedFirmwarePath") == null);
    }
}
