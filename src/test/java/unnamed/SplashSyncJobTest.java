/*
 * Runs the splash screen under Robolectric in its start cases: a full sync, a filter catalogue
 * with bad rows, a storage refusal, and offline starts with and without an earlier sync. Each test
 * sets the network state, the permission and "date_derniere_maj" before building the splash. It
 * then waits in waitForNextActivity for the activity the splash starts, or none. The database is
 * checked afterwards with count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import eu.dallevo.android.mpv.view.activities.MainActivity;
import eu.dallevo.android.mpv.view.activities.MainActivityTablet;
import eu.dallevo.android.mpv.view.activities.SplashScreenActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Issue 8: the start, from the splash screen through the catalogue sync to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashSyncJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void allowStorage() {
        // Granted before each test; the refusal test overrides it with a denial.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void firstStartSyncsTheCatalogueThenOpensTheMainScreen() throws Exception {
        TestServer.start();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        // 60 s leaves room for the full catalogue download.
        Intent next = waitForNextActivity(60);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The sync writes this date only on success; -1 means the key is absent.
        assertNotEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getLong("date_derniere_maj", -1));
        // The empty braces make an anonymous subclass so the test can open the app's database
        // directly.
        SQLiteDatabase db = new DatabaseManager(app) { }.openDatabase();
        assertEquals(6, count(db, "camera_suggestion WHERE actif = 1"));
        assertEquals(3, count(db, "objectif_suggestion WHERE actif = 1"));
        assertTrue(count(db, "mpv_enregistreur") >= 4);
        assertEquals(5, count(db, "mpv_enregistreur WHERE isActif = 1"));
        assertTrue(count(db, "produits_filtre WHERE id_filtre = 213") > 0);
    }

    @Test
    public void aFilterCatalogueWithABadRowKeepsTheFiltersAlreadyStored() throws Exception {
        // One filter and one product link already stored before the sync, to see what the bad
        // catalogue leaves of them.
        new FiltreDao(app).importFromJson(new JSONArray("[{\"id\": 220, \"nom\": \"Vision nocturne\", \"type\": 1,"
                + " \"unite\": \"\", \"commentaire\": \"\", \"ordre\": 3, \"visible\": 1, \"site\": 1, \"important\": 0}]"));
        new ProduitFiltreDao(app).importFromJson(new JSONArray("[{\"IdProd\": 1101, \"id_filtre\": 220, \"valeur\": \"1\"}]"));
        // A non-zero date marks an earlier sync, as in the offline tablet case.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("date_derniere_maj", 1L).commit();
        // A filter without a sort order (its column takes null), then a product row without its value.
        byte[] filters = ("{\"filtre\": [{\"id\": 213, \"nom\": \"Intérieur\", \"type\": 1, \"unite\": \"\", \"commentaire\": \"\","
                + " \"ordre\": null, \"visible\": 1, \"site\": 1, \"important\": 1}], \"produits_filtre\": [{\"IdProd\": 1102,"
                + " \"id_filtre\": 213, \"valeur\": \"1\"}, {\"IdProd\": 1103, \"id_filtre\": 213}]}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which is read back for the property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the filter request gets the catalogue with bad rows; every other request gets
            // an empty array.
            byte[] body = exchange.getRequestURI().toString().contains("MPV_FILTRE") ? filters : "[]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String servlet = System.getProperty(ServerUrls.SERVER_PROPERTY);
        System.setProperty(ServerUrls.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            Robolectric.buildActivity(SplashScreenActivity.class).setup();
            assertEquals(MainActivity.class.getName(), waitForNextActivity(30).getComponent().getClassName());
        } finally {
            server.stop(0);
            // setProperty refuses a null value, so an absent property is cleared instead.
            if (servlet == null) {
                System.clearProperty(ServerUrls.SERVER_PROPERTY);
            } else {
                System.setProperty(ServerUrls.SERVER_PROPERTY, servlet);
            }
        }

        SQLiteDatabase db = new DatabaseManager(app) { }.openDatabase();
        assertEquals(1, count(db, "filtre"));
        // The single filter left is 213, stored with a null order; filter 220 is gone.
        assertEquals(1, count(db, "filtre WHERE id = 213 AND ordre IS NULL"));
        assertEquals(1, count(db, "produits_filtre"));
        // The links keep only the old 1101 row: neither 1102 nor the 1103 row without a value was
        // added.
        assertEquals(1, count(db, "produits_filtre WHERE IdProd = 1101"));
    }

    @Test
    public void aStorageRefusalTheSystemWontAskAgainStillOpensTheMainScreen() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        offline();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("date_derniere_maj", 1L).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // With storage denied, the splash first starts the system permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());

        // Refused with no explanation offered, as the system does once refused for good, or by itself on newer versions.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // A denial is delivered directly, with no explanation requested by the system.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(new ComponentName(app, MainActivity.class), waitForNextActivity(5).getComponent());
    }

    @Test
    public void offlineWithoutAnySyncTheDialogEndsTheApp() {
        // Offline with no date stored, so there is no catalogue to fall back on.
        offline();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // 100 ms lets the splash post its dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.get().isFinishing());
        // Confirming finishes the splash without starting any other screen.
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
        // The device type is derived from the screen qualifiers and saved before the tablet screen
        // opens.
        assertEquals(DeviceType.TABLETTE_10.name(), PreferenceManager.getDefaultSharedPreferences(app).getString("Type_Device", null));
    }

    private void offline() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network reported, the splash takes the offline path.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /**
     * Each pass idles 50 ms of the main looper, then sleeps 50 ms so background threads run.
     * getNextStartedActivity removes the intent it returns.
     */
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
        // The argument follows FROM, so callers may add a WHERE clause. count(*) always gives one
        // row, and the cursor is closed on return.
        try (Cursor c = db.rawQuery("SELECT count(*) FROM " + from, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
