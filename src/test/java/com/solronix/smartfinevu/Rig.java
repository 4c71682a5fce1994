package com.solronix.smartfinevu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.solronix.smartfinevu.common.PrefManager;
import com.solronix.smartfinevu.network.FineVuConnectionMgr;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Dashcam;
import standin.UpdateServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test rig: the dashcam stand-in and the update server on 127.0.0.1, and the app's settings pointing there. */
public class Rig extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    public Dashcam dashcam;
    public UpdateServer updates;
    public PrefManager prefs;

    @Override
    protected void before() throws Throwable {
        folder.create();
        dashcam = new Dashcam(folder.newFolder("dashcam")).start();
        updates = new UpdateServer(18080);
        prefs = new PrefManager(RuntimeEnvironment.getApplication());
        prefs.setString("PREF_KEY_DASHCAM_IP", "127.0.0.1");
        prefs.setString("clientIP", "127.0.0.1");
        // FileProvider keeps the storage folder it first saw, and each test has a folder of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Override
    protected void after() {
        // The manager belongs to the application; a session still open is closed here, and a test
        // that never connected or already stopped is left as it is.
        FineVuConnectionMgr mgr = mgr();
        if (mgr.isConnected()) mgr.stopSession();
        dashcam.stop();
        updates.stop();
        folder.delete();
    }

    public static FineVuConnectionMgr mgr() {
        return FinevuApp.getSharedInstance().getSharedFineVuConnectionMgr();
    }

    /** Opens a session with the dashcam as MainActivity does once the phone is on its Wi-Fi. */
    public void connect() {
        mgr().setWifiIP("127.0.0.1");
        mgr().startSession();
        waitFor(() -> mgr().isConnected());
    }

    /** Opens the session from a plain screen standing in for the main menu, before the screen under test opens. */
    public void connectFromHome() {
        // The manager is given a current activity before the session starts.
        mgr().setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        connect();
    }

    /** Checks that the intent lets another app read the URI, and returns the size that app sees through it. */
    public static long readableSize(Context context, Intent intent, Uri uri) {
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
        }
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is measured in real time, because replies come from threads outside the
        // main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Runs what those threads have posted to the main looper so far.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the other threads time between checks: about 500 checks in the 10 s.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
