/*
 * Tests the firmware update from download to dashcam. @Before publishes a zip on the local
 * UpdateServer, downloads it through HttpManager.getFirmwareUpdateInfo into
 * Downloads/FineVu/Update, and writes its path, CRC and version into the static fields of
 * FinevuApp, IntroActivity and MainActivity. SmartCloudActivity reads those fields and starts
 * FileUploadActivity for a result. Each test rebuilds that intent as a real activity so the upload
 * to the local dashcam runs. Checks look at the dashcam's folder, the emptied download folder, the
 * stored version prefs and the alert fragment tagged "dialog". Because the static fields outlive a
 * test in the JVM, @Before sets all of them and @After clears the running-update flag.
 */
package com.solronix.smartfinevu;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.solronix.smartfinevu.network.HttpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The firmware update to the dashcam: SmartCloudActivity checks and unpacks the zip, FileUploadActivity sends it. */
@RunWith(RobolectricTestRunner.class)
public class SmartCloudActivityTest {
    /**
     * Rig starts the local dashcam and update servers for each test and stops them afterwards.
     */
    @Rule public Rig rig = new Rig();
    /**
     * The downloaded zip; several tests expect it gone once it has been checked or sent.
     */
    private File zip;

    /** A firmware zip downloaded as IntroActivity and FileDownloadActivity leave it: path, CRC and version. */
    @Before
    public void downloadedFirmware() throws Exception {
        // Code that checks the external storage state sees it mounted, so the public Downloads
        // folder is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        rig.connectFromHome();
        // Publishes model X1000 at version 1.00.02 with a single file, X1000_fw.bin.
        Map<String, String> fw = download("X1000", "1.00.02", "X1000_fw.bin");
        zip = new File(fw.get("path"));
        FinevuApp.firmwareServerVersion = fw.get("version");
        FinevuApp.mFirmwareCRC = fw.get("CRC");
        FinevuApp.mFirmwareZipFilePath = zip.getPath();
        // Empty SafeDrive and parking paths, with their flags false below, leave only the firmware
        // on offer.
        FinevuApp.mSafeDriveZipFilePath = FinevuApp.mParkingCamZipFilePath = "";
        IntroActivity.mbIsNewVersionAvailableFirmware = true;
        IntroActivity.mbIsNewVersionAvailableSafeDrive = IntroActivity.mbIsNewVersionAvailableParking = false;
        // With the update not put off, SmartCloudActivity starts the upload as soon as it opens,
        // which the tests without a button click rely on.
        MainActivity.mbIsUpdateCanceled = false;
    }

    /** A finished upload marks an update as running, which later tests of the same JVM must not inherit. */
    @After
    public void updateOver() {
        MainActivity.mbUpdateing = false;
    }

    private Map<String, String> download(String model, String version, String... files) throws Exception {
        // The server publishes the files and getFirmwareUpdateInfo returns a map holding fileLink,
        // version and CRC for the model.
        rig.updates.publish(model, version, files);
        Map<String, String> info = HttpManager.getFirmwareUpdateInfo(model);
        // The file name joins model and version, for example X1000 and 1.00.02 give
        // FineVu/Update/X1000_1.00.02.zip.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FineVu/Update/" + model + "_" + version + ".zip");
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(info.get("fileLink")).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The local path is added to the same map so callers get path, CRC and version together.
        info.put("path", file.getPath());
        return info;
    }

    @Test
    public void updateButtonSendsFirmwareAndDatabaseToTheDashcam() throws Exception {
        // A second package, the speedcam database with two files, so one upload carries three
        // files.
        Map<String, String> db = download("speedcam", "20240101", "speedcam.bin", "speedcam.ini");
        FinevuApp.safeDriveServerVersion = db.get("version");
        FinevuApp.mSsafeDriveCRC = db.get("CRC");
        FinevuApp.mSafeDriveZipFilePath = db.get("path");
        IntroActivity.mbIsNewVersionAvailableSafeDrive = true;
        MainActivity.mbIsUpdateCanceled = true; // the offer was put off: the Update button starts it
        rig.dashcam.busySeconds = 1;
        SmartCloudActivity a = Robolectric.buildActivity(SmartCloudActivity.class).setup().get();
        View update = a.findViewById(R.id.UpdateSol);
        update.performClick();
        // uploadStarted waits for the intent the click starts and builds FileUploadActivity from
        // it.
        FileUploadActivity upload = uploadStarted(a);
        Rig.waitFor(upload::isFinishing);

        // each file went up as <name>_broken and was then given its own name on the dashcam
        for (String f : new String[] {"X1000 1.00.02 X1000_fw.bin", "speedcam 20240101 speedcam.bin", "speedcam 20240101 speedcam.ini"}) {
            // The expected content is the label line itself, and the third word of the label is
            // the file's final name on the dashcam.
            assertEquals(f + "\n", Files.readString(new File(rig.dashcam.root, f.split(" ")[2]).toPath()));
        }
        // Exactly three files remain, so none of the _broken names is left behind.
        assertEquals(3, rig.dashcam.root.listFiles(File::isFile).length);
        // Both downloaded zips have been removed from the download folder.
        assertEquals(0, zip.getParentFile().list().length);
        assertEquals("1.00.02", rig.prefs.getString("PREF_KEY_FW_VER", ""));
        assertEquals("20240101", rig.prefs.getString("PREF_KEY_SAFEDRIVE_VER", ""));
        // FTP stopped with the update on board: the dashcam applies it and reboots
        Rig.waitFor(() -> dialogShows(a, R.string.setting_rboot_alret));
        // The two activities are built separately, so the upload's result code and intent are
        // passed back by hand before the Update button is checked.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        assertEquals(View.INVISIBLE, update.getVisibility());
    }

    @Test
    public void aZipWithAnotherCrcIsNotSent() {
        // Flips the lowest bit of the CRC, for example 1A2B3C4D becomes 1A2B3C4C; %08X keeps eight
        // uppercase hex digits.
        FinevuApp.mFirmwareCRC = String.format("%08X", Long.parseLong(FinevuApp.mFirmwareCRC, 16) ^ 1);
        SmartCloudActivity a = Robolectric.buildActivity(SmartCloudActivity.class).setup().get();
        // This rejection comes as a plain AlertDialog, not the tagged fragment, so it is polled
        // through ShadowAlertDialog.
        Rig.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("펌웨어 파일이 잘못되었습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The rejected zip is deleted, and no upload is started.
        Rig.waitFor(() -> !zip.exists());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(0, rig.dashcam.root.listFiles(File::isFile).length);
    }

    @Test
    public void anUploadToAGoneDashcamFailsAndRenamesNothing() {
        SmartCloudActivity a = Robolectric.buildActivity(SmartCloudActivity.class).setup().get();
        // The intent is taken while the dashcam still runs; the dashcam is then stopped so the
        // upload meets nothing listening.
        Intent intent = uploadIntent(a);
        rig.dashcam.stop();
        FileUploadActivity upload = Robolectric.buildActivity(FileUploadActivity.class, intent).setup().get();
        Rig.waitFor(() -> dialogShows(upload, R.string.txt_fileupload_fail));
        press(upload, R.id.btn_alert_first);
        assertTrue(upload.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
        assertEquals(0, rig.dashcam.root.listFiles(File::isFile).length);
        // A failed upload puts nothing on the dashcam and still empties the download folder.
        assertEquals(0, zip.getParentFile().list().length);
    }

    /** A store or a rename that the dashcam refuses (a folder holds the name) fails the update. */
    @Test
    public void aStoreOrRenameTheDashcamRefusesFailsTheUpdate() throws Exception {
        // A folder at each name blocks one step: stored blocks writing X1000_fw_broken.bin,
        // renamed blocks renaming it to X1000_fw.bin.
        File stored = new File(rig.dashcam.root, "X1000_fw_broken.bin"), renamed = new File(rig.dashcam.root, "X1000_fw.bin");
        for (File blocked : new File[] {stored, renamed}) {
            assertTrue(new File(blocked, "x").mkdirs());
            // The first pass's failure empties the download folder, so the second pass downloads
            // the zip again with its CRC.
            if (blocked == renamed) {
                Map<String, String> fw = download("X1000", "1.00.02", "X1000_fw.bin");
                FinevuApp.mFirmwareZipFilePath = fw.get("path");
                FinevuApp.mFirmwareCRC = fw.get("CRC");
            }
            FileUploadActivity upload = uploadStarted(Robolectric.buildActivity(SmartCloudActivity.class).setup().get());
            Rig.waitFor(() -> dialogShows(upload, R.string.txt_fileupload_fail));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
            // In both passes the firmware version pref stays empty.
            assertEquals("", rig.prefs.getString("PREF_KEY_FW_VER", ""));
            // The blocking folder is removed so the next pass and the teardown start from an empty
            // dashcam folder.
            assertTrue(new File(blocked, "x").delete() && blocked.delete());
        }
    }

    private static Intent uploadIntent(SmartCloudActivity a) {
        // The upload may be started only after the main looper runs, so the intent is polled for.
        Rig.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(FileUploadActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static FileUploadActivity uploadStarted(SmartCloudActivity a) {
        return Robolectric.buildActivity(FileUploadActivity.class, uploadIntent(a)).setup().get();
    }

    /**
     * Same check as in the settings test, but for any AppCompatActivity, idling first so the
     * dialog fragment is committed.
     */
    private static boolean dialogShows(AppCompatActivity a, int id) {
        shadowOf(getMainLooper()).idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        return d != null && d.getDialog() != null
                && a.getString(id).contentEquals(((TextView) d.getDialog().findViewById(R.id.tv_alert_title)).getText());
    }

    private static void press(AppCompatActivity a, int button) {
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(button).performClick();
        // Idling after the click runs the button's posted work before the next assertion.
        shadowOf(getMainLooper()).idle();
    }
}
