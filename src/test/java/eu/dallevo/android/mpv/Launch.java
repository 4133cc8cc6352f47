/*
 * Runs the app end to end under Robolectric and records every window it reaches. start opens the
 * launcher activity and then loops in wall-clock time. Each pass advances the main looper by 100
 * ms and saves any newly shown dialog. It answers a permission request in place, and for any other
 * started activity it saves the current window and opens the next one. open builds an activity
 * from its intent and fully sets it up. save draws a window's root into a bitmap, writes it as a
 * numbered PNG and prints its texts through printTexts. The saved set and the windows counter are
 * shared across passes, so each dialog is written once and the file names keep the order of
 * discovery.
 */
package eu.dallevo.android.mpv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its host would, under Robolectric: the manifest's launcher activity, its looper run for a
 * while, each activity it starts in turn. Each window reached (activity or dialog) is saved as a PNG under
 * target/screens/ and the texts it shows are printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Dialogs already written; Set.add returns false for a dialog already seen, so it is not saved
     * again on every pass.
     */
    private final Set<Object> saved = new HashSet<>();
    /**
     * Incremented before use, so the first file is named 1-... and the numbers follow the order in
     * which windows were reached.
     */
    private int windows;

    @Test
    public void start() throws Exception {
        // Frames come as time passes, not all at once: a screen with an endless animation still settles.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the manifest's launcher activity; open takes the class name from the intent's
        // component.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = open(intent);
        // The system property launch.seconds sets the wall-clock duration, 20 s when unset; with
        // -Dlaunch.seconds=5 the loop makes at most about 50 passes, since each one sleeps 100 ms.
        long seconds = Long.getLong("launch.seconds", 20);
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            // Moves the main looper's clock by 100 ms and runs whatever falls due, so delayed
            // posts and paused frames happen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives the app's background threads time to progress, because the loop
            // ends on wall time, not looper time.
            Thread.sleep(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, so a dialog shown and replaced within one pass is
            // never saved.
            if (dialog != null && dialog.isShowing() && saved.add(dialog)) {
                save("dialog", dialog.getWindow().getDecorView());
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // A runtime permission request shows up as a started activity with this action; it is
            // answered on the current activity, which stays current.
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                allow(current);
            } else if (next != null) {
                // The outgoing window is saved before being replaced; the old activity is neither
                // finished nor destroyed.
                save(current.getClass().getSimpleName(), current.getWindow().getDecorView());
                current = open(next);
            }
        }
        // The final window is always saved at the end, since activity windows are otherwise saved
        // only when left.
        save(current.getClass().getSimpleName(), current.getWindow().getDecorView());
    }

    /** The user allows what the activity asked for, as the system's permission dialog would report it. */
    private static void allow(Activity activity) {
        // The activity that asked is the one answered, using its last recorded request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("== permissions allowed: " + String.join(", ", request.requestedPermissions));
        // Granted at the application level first, so permission checks made inside the callback
        // see the grant.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // permission reads as allowed.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private Activity open(Intent intent) throws ClassNotFoundException {
        // An intent without a component falls back to its toString, on which Class.forName then
        // throws ClassNotFoundException.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : String.valueOf(intent);
        System.out.println("== starting " + name);
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the window is attached and
        // laid out before save reads its size.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void save(String name, View root) throws Exception {
        // A window not laid out yet has zero size, and Bitmap.createBitmap rejects a zero
        // dimension, so the window is reported and skipped.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            System.out.println("== window " + name + " has no size yet");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Under the class's native graphics mode this software draw produces real pixels.
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + (++windows) + "-" + name + ".png");
        // Creates target/screens, relative to the test's working directory, the first time a
        // window is saved.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window " + name + " saved as " + file);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden or gone view hides its whole subtree, so the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank fields print no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
