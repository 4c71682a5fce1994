/*
 * Drives the app through its screens one step at a time: launch builds the launcher activity, then
 * each round settles the loopers, prints and captures the top screen with show, and asks next what
 * the phone would do. next reads what the top activity recorded in its Robolectric shadow and
 * answers it, in this order: a started activity, then its own finishing, then a showing dialog. It
 * returns the activity to show next, or null to stop. The callers stack is the state shared across
 * rounds, pushed when the app starts one of its own activities and popped when that one finishes.
 */
package start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solronix.smartfinevu.R;
import com.solronix.smartfinevu.common.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import standin.Dashcam;
import standin.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on Robolectric (the Android host here): does the phone's part and no more. With the
 * dashcam stand-in and the update server on 127.0.0.1, it starts the launcher activity as the phone's
 * launcher would, grants what a user grants when the app asks, starts each activity the app asks for
 * as the system would, and for each screen prints its visible texts and open dialog and writes a
 * screenshot under target/start/. It stops at the first screen that waits for the user's own choice.
 * Not a test: it asserts nothing. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Relative to the working directory; it holds the screenshots and, under dashcam, the device's
     * folders.
     */
    private final File out = new File("target/start");
    private final Application app = RuntimeEnvironment.getApplication();
    /** Activities waiting for a result, with the request that started the one above them. */
    private final Deque<Object[]> callers = new ArrayDeque<>();
    /**
     * Pre-incremented in snap, so the first file is 01-…, and %02d keeps file names sorting in
     * shot order up to 99.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Dashcam dashcam = new Dashcam(new File(out, "dashcam")).start();
        UpdateServer updates = new UpdateServer(18080);
        // Stored before launch so the value is in place when the first activity is created.
        new PrefManager(app).setString("PREF_KEY_DASHCAM_IP", "127.0.0.1");
        // The finally stops both servers and frees their ports even when a step throws.
        try {
            Activity current = launch();
            // Twenty rounds bound the run if the app keeps asking for something; the loop ends
            // earlier when next returns null.
            for (int step = 0; step < 20 && current != null; step++) {
                // Settling first lets posted work and replies from the local servers reach the
                // screen before it is printed.
                settle();
                show(current);
                current = next(current);
            }
        } finally {
            dashcam.stop();
            updates.stop();
        }
    }

    private Activity launch() {
        // Null when the manifest has no launcher activity, and then the next line throws a
        // NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("== launcher starts " + intent.getComponent().getShortClassName());
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // user-visible launch would.
        return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
    }

    /** What the phone does next for the screen on top, or null when the screen waits for the user. */
    private Activity next(Activity current) throws Exception {
        ShadowActivity shadow = shadowOf(current);
        // Takes and removes the oldest start this activity recorded, so each start is answered
        // once.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started != null) {
            Intent intent = started.intent;
            // Robolectric records Activity.requestPermissions as a start with this action; the
            // permissions themselves come from getLastRequestedPermission.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                System.out.println("== user grants " + String.join(", ", request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                // One PERMISSION_GRANTED per requested permission, delivered straight to the
                // asking activity, which is then shown again.
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                return current;
            }
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(intent.getAction())) {
                System.out.println("== system settings: user allows changing system settings, then starts the app again");
                shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
                // A fresh launcher activity takes over; the one that opened the settings screen is
                // not returned to.
                return launch();
            }
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("== system would open " + intent);
                // Implicit or foreign intents are only logged; the same screen comes back, and
                // since the start was consumed, next then looks at finishing and dialogs.
                return current;
            }
            System.out.println("== system starts " + intent.getComponent().getShortClassName());
            callers.push(new Object[]{current, intent, started.requestCode});
            return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        }
        if (current.isFinishing() && !callers.isEmpty()) {
            Object[] caller = callers.pop();
            Activity parent = (Activity) caller[0];
            System.out.println("== " + current.getLocalClassName() + " finished with result " + shadow.getResultCode());
            // receiveResult matches the request Intent to the pending request, so the parent's
            // onActivityResult gets the request code it used.
            shadowOf(parent).receiveResult((Intent) caller[1], shadow.getResultCode(), shadow.getResultIntent());
            return parent;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog stays the latest after dismissal, hence the isShowing check.
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog) {
                System.out.println("== user presses the dialog's first button");
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return current;
            }
            View all = dialog.findViewById(R.id.check_allow_all);
            if (all != null) {
                System.out.println("== user agrees to all terms");
                // The box is ticked before the agree button is clicked; a custom dialog lacking
                // these views falls through to waiting.
                all.performClick();
                dialog.findViewById(R.id.btn_agree).performClick();
                return current;
            }
        }
        System.out.println("== " + current.getLocalClassName() + " waits for the user");
        return null;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Only explicit intents work here; a missing class becomes an unchecked
            // IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app's own threads and the main looper run for a while. */
    private void settle() throws InterruptedException {
        // Thirty rounds of idle plus 50 ms, about 1.5 s: idle runs only what is queued now, and
        // each sleep gives background threads time to post more for the next round.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private void show(Activity activity) throws Exception {
        System.out.println("-- screen " + activity.getLocalClassName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        snap(root, activity.getLocalClassName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog over " + activity.getLocalClassName());
            View view = dialog.getWindow().getDecorView();
            printTexts(view);
            snap(view, activity.getLocalClassName() + "-dialog");
        }
    }

    private void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so each text takes one output line.
            System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private void snap(View view, String name) throws Exception {
        // A zero size would make createBitmap throw; a skipped view uses no shot number.
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, a dialog over MainActivity as the third capture becomes
        // 03-MainActivity-dialog.png.
        File file = new File(out, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("   (screenshot " + file + ")");
    }
}
