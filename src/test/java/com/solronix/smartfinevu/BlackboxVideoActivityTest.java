/*
 * Robolectric tests that drive BlackboxVideoActivity against the rig's dashcam. put writes files
 * into the dashcam folders. open connects and starts the activity with the saved address. shows
 * waits until the list's rows match. Together they check that file names are reformatted for
 * display and sorted newest first, and that only well-formed names of the selected camera and tab
 * are listed. They also check that a tap either plays a complete local copy through a content URI
 * or starts a download carrying the raw name, folder and size.
 */
package com.solronix.smartfinevu;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlackboxVideoActivityTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own Rig.
     */
    @Rule public Rig rig = new Rig();

    /** As on a phone, Downloads lies in the shared storage folder, which the app's FileProvider serves. */
    @Before
    public void downloadsInSharedStorage() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    private void put(String folder, String name, int size) throws Exception {
        // Writes a zero-filled file of exactly size bytes, which is the size the list and the
        // download intent should report. Files.write makes no parent folders, so the folder must
        // already exist under the root.
        Files.write(new File(new File(rig.dashcam.root, folder), name).toPath(), new byte[size]);
    }

    /** Opens the screen as MainActivity does once connected. */
    private BlackboxVideoActivity open() {
        rig.connectFromHome();
        // The clientIP extra carries the address the manager saved while connecting.
        Intent intent = new Intent().putExtra("clientIP", Rig.mgr().getSavedBBX_IP());
        // setup() runs the activity through create, start and resume, so its list is live when the
        // test starts reading.
        return Robolectric.buildActivity(BlackboxVideoActivity.class, intent).setup().get();
    }

    /** The rows the list shows, as their text. */
    private static List<String> rows(BlackboxVideoActivity a) {
        ListView list = a.findViewById(R.id.lvFileList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvFilePath)).getText().toString());
        return rows;
    }

    /** Waits for the dashcam's answer to show these rows. */
    private static void shows(BlackboxVideoActivity a, String... rows) {
        try {
            // If waiting ends in an AssertionError, the assertEquals below repeats the comparison
            // so the failure shows the expected and actual rows.
            Rig.waitFor(() -> rows(a).equals(List.of(rows)));
        } catch (AssertionError e) {
            assertEquals(List.of(rows), rows(a));
        }
    }

    @Test
    public void listsNormalVideosNewestFirstAndRowOpensDownload() throws Exception {
        put("normal", "20231201-12h34m56s_F_N.mp4", 1000);
        put("normal", "20231202-08h00m00s_F_N.mp4", 2000);
        BlackboxVideoActivity a = open();

        // "20231201-12h34m56s" is shown as "2023-12-01-12h-34m-56s", and the later file comes
        // first.
        shows(a, "2023-12-02-08h-00m-00s_F_N.mp4", "2023-12-01-12h-34m-56s_F_N.mp4");
        ListView list = a.findViewById(R.id.lvFileList);
        // Row 1 is the older 1000-byte file. With no copy on the phone, tapping its name starts
        // the download screen with the raw name, its folder and its size.
        list.getAdapter().getView(1, null, list).findViewById(R.id.tvFilePath).performClick();
        Intent download = shadowOf(a).getNextStartedActivity();
        assertEquals(FtpFileDownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("20231201-12h34m56s_F_N.mp4", download.getStringExtra("FileUrl"));
        assertEquals("normal", download.getStringExtra("FileType"));
        assertEquals(1000L, download.getLongExtra("FileSize", 0));
    }

    @Test
    public void keepsWellNamedFilesOfTheChosenCameraPerTab() throws Exception {
        put("normal", "20231201-12h34m56s_F_N.mp4", 10);
        put("normal", "20231201-12h34m56s_R_N.mp4", 10);
        put("normal", "20231203-09h00m00s_R_N.mp4", 10);
        // These three should not be listed: the upper-case ".MP4", the ".avi", and a name without
        // the time part.
        put("normal", "20231201-12h34m56s_F_N.MP4", 10);
        put("normal", "20231201-12h34m56s_F_N.avi", 10);
        put("normal", "20231201_F_N.mp4", 10);
        put("normal", "20231201-12h34m56s_X_N.mp4", 10);
        // Only the myN-suffixed file created below is expected on the myfolder tab, so this myX
        // name must stay hidden.
        put("myfolder", "20231209-10h00m00s_F_myX.mp4", 10);
        String[] folders = {"normal", "event", "parking", "motion", "camcorder", "myfolder"};
        int[] tabs = {R.id.btnNormal, R.id.btnEvent, R.id.btnParking, R.id.btnMotion, R.id.btnCamcoder, R.id.btnMyFolder};
        // Tabs 1 to 5 each get one front file dated on the tab's index. For example, i=1 puts
        // "20231201-10h00m00s_F_E.mp4" into event, and i=5 uses the myN suffix in myfolder.
        for (int i = 1; i < 6; i++) put(folders[i], "2023120" + i + "-10h00m00s_F_" + (i == 5 ? "myN" : "E") + ".mp4", 10);
        BlackboxVideoActivity a = open();

        shows(a, "2023-12-01-12h-34m-56s_F_N.mp4");
        // The rear button lists only the R files, newest first. The front button brings back the
        // single well-formed F file.
        a.findViewById(R.id.btnLiveRear).performClick();
        shows(a, "2023-12-03-09h-00m-00s_R_N.mp4", "2023-12-01-12h-34m-56s_R_N.mp4");
        a.findViewById(R.id.btnLiveFront).performClick();
        shows(a, "2023-12-01-12h-34m-56s_F_N.mp4");
        ListView list = a.findViewById(R.id.lvFileList);
        for (int i = 1; i < 6; i++) {
            a.findViewById(tabs[i]).performClick();
            shows(a, "2023-12-0" + i + "-10h-00m-00s_F_" + (i == 5 ? "myN" : "E") + ".mp4");
            list.getAdapter().getView(0, null, list).findViewById(R.id.btnDown).performClick();
            // The download intent's FileType is the current tab's folder. For example, i=3 gives
            // "motion".
            assertEquals(folders[i], shadowOf(a).getNextStartedActivity().getStringExtra("FileType"));
        }
    }

    @Test
    public void rowPlaysACompleteCopyOnThePhoneAndDownloadsAPartOne() throws Exception {
        put("normal", "20231201-12h34m56s_F_N.mp4", 1000);
        put("normal", "20231202-08h00m00s_F_N.mp4", 2000);
        // The FineVu folder under Downloads holds the phone-side copies.
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FineVu");
        local.mkdirs();
        Files.write(new File(local, "20231201-12h34m56s_F_N.mp4").toPath(), new byte[1000]);
        // The first copy is complete, at 1000 of 1000 bytes. This one is partial, at 1500 of the
        // dashcam's 2000 bytes.
        Files.write(new File(local, "20231202-08h00m00s_F_N.mp4").toPath(), new byte[1500]);
        BlackboxVideoActivity a = open();
        shows(a, "2023-12-02-08h-00m-00s_F_N.mp4", "2023-12-01-12h-34m-56s_F_N.mp4");
        ListView list = a.findViewById(R.id.lvFileList);

        // Row 1 is the complete copy, so the button opens it for viewing as video/mp4 through the
        // app's FileProvider instead of downloading it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnDown).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(FileProvider.getUriForFile(a, FinevuApp.FILE_PROVIDER, new File(local, "20231201-12h34m56s_F_N.mp4")), play.getData());
        // Row 0's copy is partial, so the same button starts a download instead.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDown).performClick();
        assertEquals(FtpFileDownloadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The player is another app: both the name and the button hand it a URI it can open. */
    @Test
    public void playerGetsAReadableUriFromTheNameAndTheButton() throws Exception {
        put("normal", "20231201-12h34m56s_F_N.mp4", 1000);
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FineVu");
        local.mkdirs();
        Files.write(new File(local, "20231201-12h34m56s_F_N.mp4").toPath(), new byte[1000]);
        BlackboxVideoActivity a = open();
        shows(a, "2023-12-01-12h-34m-56s_F_N.mp4");
        ListView list = a.findViewById(R.id.lvFileList);
        for (int id : new int[] {R.id.tvFilePath, R.id.btnDown}) {
            list.getAdapter().getView(0, null, list).findViewById(id).performClick();
            Intent play = shadowOf(a).getNextStartedActivity();
            // A content URI rather than a file path lets the other app read through the provider.
            // The readable size must equal the 1000-byte copy.
            assertEquals("content", play.getData().getScheme());
            assertEquals(1000, Rig.readableSize(a, play, play.getData()));
        }
    }
}
