package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import eu.dallevo.android.mpv.view.activities.MainActivity;
import eu.dallevo.android.mpv.view.activities.MainActivityTablet;
import eu.dallevo.android.mpv.view.activities.SplashScreenActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8: the start, from the splash screen through the catalogue sync to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashSyncJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void allowStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void firstStartSyncsTheCatalogueThenOpensTheMainScreen() throws Exception {
        TestServer.start();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        Intent next = waitForNextActivity(60);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getLong("date_derniere_maj", -1));
        SQLiteDatabase db = new DatabaseManager(app) { }.openDatabase();
        assertEquals(6, count(db, "camera_suggestion WHERE actif = 1"));
        assertEquals(3, count(db, "objectif_suggestion WHERE actif = 1"));
        assertTrue(count(db, "mpv_enregistreur") >= 4);
        assertTrue(count(db, "produits_filtre WHERE id_filtre = 213") > 0);
    }

    @Test
    public void offlineWithoutAnySyncTheDialogEndsTheApp() {
        offline();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.get().isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void offlineAfterASyncATabletOpensTheTabletScreen() throws Exception {
        offline();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("date_derniere_maj", 1L).commit();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        Intent next = waitForNextActivity(5);

        assertEquals(MainActivityTablet.class.getName(), next.getComponent().getClassName());
        assertEquals(DeviceType.TABLETTE_10.name(), PreferenceManager.getDefaultSharedPreferences(app).getString("Type_Device", null));
    }

    private void offline() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    private Intent waitForNextActivity(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no activity started within " + seconds + " s");
    }

    private static int count(SQLiteDatabase db, String from) {
        try (Cursor c = db.rawQuery("SELECT count(*) FROM " + from, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
