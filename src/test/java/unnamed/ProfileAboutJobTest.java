/*
 * Drives the app's screens under Robolectric to check the profile tab, the about tab, the
 * tutorials and the tablet shortcut. Tests that talk to the network start TestServer first, then
 * use waitFor to run the main looper until Volley's responses arrive. The other tests only advance
 * the main looper with idle. Before each test, preferences mark the data as updated and the
 * general tutorial as seen, and one project is created. Results are read back from
 * SharedPreferences, the profile content provider, the views, the started intents and the shown
 * dialogs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import eu.dallevo.android.mpv.view.activities.MainActivity;
import eu.dallevo.android.mpv.view.activities.MainActivityTablet;
import eu.dallevo.android.mpv.view.activities.SplashScreenActivity;
import eu.dallevo.android.mpv.view.activities.TutorialActivity;
import eu.dallevo.android.mpv.view.broadcastReceiver.ProfileContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 12: the profile tab (distributor account, profile information, distributor request), the
 * provider that hands the profile to other apps, the about tab, the tutorials and the tablet screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAboutJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void syncedWithOneProject() throws Exception {
        // commit writes synchronously, so the values are in place before any activity reads them.
        // The general tutorial is marked as seen, so only a tab's own tutorial can appear. The
        // update date of 1000 ms is what the about tab shows later.
        prefs.edit().putLong("date_derniere_maj", 1000L).putBoolean("MPV2_tutorial_general", true).commit();
        ProjectHelper.ProjectManager.createProject(app, "Entrepôt");
    }

    @Test
    public void signInFillsTheProfileAndSignOutForgetsTheAccount() throws Exception {
        TestServer.start();
        MainActivity main = openTab(R.id.tab_profil);
        // The first visit shows the profile tutorial (2 pages) once.
        DialogFragment tutorial = tutorial(main);
        // The profile tutorial has two pages. Its seen flag is already set while it is on screen,
        // so it will not come back.
        assertEquals(2, ((ViewPager) tutorial.getView().findViewById(R.id.vp)).getAdapter().getCount());
        assertTrue(prefs.getBoolean("MPV2_tutorial_profile", false));
        tutorial.getView().findViewById(R.id.button_next).performClick();
        idle();

        // The login and password go in the form body of a POST, not in the URL.
        List<Request<?>> signIn = new ArrayList<>();
        // getRequestQueue is private, so reflection reaches the queue to listen for requests as
        // they are queued. Only requests whose URL contains MPV_CONNEXION are kept.
        Method queue = RequestManager.class.getDeclaredMethod("getRequestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.invoke(RequestManager.getInstance(app))).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("MPV_CONNEXION")) signIn.add(request);
        });
        text(main, R.id.et_username).setText("demo");
        text(main, R.id.et_password).setText("demo-mpv");
        main.findViewById(R.id.btn_connect).performClick();
        // Sign-in goes over the network, so the loop waits until the profile counts as configured.
        // The idle after it lets the views update from the result.
        waitFor(() -> ProjectHelper.ProjectCalculations.isProfileConfigured(app));
        idle();
        assertFalse(signIn.get(0).getUrl().contains("demo-mpv"));
        // The body is form-encoded, with L for the login and P for the password.
        assertEquals("L=demo&P=demo-mpv", new String(signIn.get(0).getBody(), "UTF-8"));

        assertEquals(41017, prefs.getInt("id_numCCli", -1));
        assertEquals("demo", prefs.getString("id_profil_identifiant", null));
        // The stored password is AES-encrypted with a key made from the MD5 digest of a constant,
        // so decrypting it must give back exactly what was typed.
        assertEquals("demo-mpv", AppUtils.decryptAes(AppUtils.digest2("ENCRYPTION_KEY_PLACEHOLDER", "MD5").getBytes(),
                prefs.getString("id_profil_mdp", null)));
        assertEquals(app.getString(R.string.disconnect), text(main, R.id.btn_connect).getText().toString());
        // Once signed in, the password field is disabled but still shows the password.
        assertFalse(main.findViewById(R.id.et_password).isEnabled());
        assertEquals("demo-mpv", text(main, R.id.et_password).getText().toString());
        // The account's profile fills the information tab, which comes to the front, and the provider.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("Durand", text(main, R.id.et_last_name2).getText().toString());
        // These values come from the account data the server sent; the provider must already hand
        // them out.
        assertEquals("Claire", providerRow("id_profil_prenom"));
        assertEquals("France", providerRow("id_profile_pays"));
        assertEquals("69000", providerRow("id_profil_cp"));

        // A second click on the same button signs out: the encrypted password is forgotten, the
        // field is unlocked and the button reads login again.
        main.findViewById(R.id.btn_connect).performClick();
        idle();
        assertFalse(ProjectHelper.ProjectCalculations.isProfileConfigured(app));
        assertNull(prefs.getString("id_profil_mdp", null));
        assertEquals(app.getString(R.string.login), text(main, R.id.btn_connect).getText().toString());
        assertTrue(main.findViewById(R.id.et_password).isEnabled());
    }

    @Test
    public void aWrongPasswordOrNoLoginLeavesTheAccountSignedOut() throws Exception {
        TestServer.start();
        prefs.edit().putBoolean("MPV2_tutorial_profile", true).commit();
        MainActivity main = openTab(R.id.tab_profil);
        // Two attempts: a wrong password, then an empty login with the right password. Neither may
        // leave an account stored.
        for (String[] typed : new String[][]{{"demo", "demo"}, {"", "demo-mpv"}}) {
            text(main, R.id.et_username).setText(typed[0]);
            text(main, R.id.et_password).setText(typed[1]);
            main.findViewById(R.id.btn_connect).performClick();
            // Taken once per attempt, so the lambda waits on this attempt's loading dialog and not
            // on whichever dialog is the latest later on.
            Dialog loading = ShadowDialog.getLatestDialog();
            waitFor(() -> !loading.isShowing());

            // -1 is the default value, so no account id was stored.
            assertEquals(-1, prefs.getInt("id_numCCli", -1));
            assertNull(prefs.getString("id_profil_mdp", null));
            assertEquals(app.getString(R.string.login), text(main, R.id.btn_connect).getText().toString());
            assertTrue(main.findViewById(R.id.et_username).isEnabled());
        }
    }

    @Test
    public void profileFieldsAndTheLogoAreSavedFromTheInformationTab() throws Exception {
        prefs.edit().putBoolean("MPV2_tutorial_profile", true).commit();
        MainActivity main = openTab(R.id.tab_profil);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();

        TextView name = text(main, R.id.et_last_name2);
        // The field is saved when it loses focus. Focus moves to the city field, and after that
        // both the preference and the provider must carry the new value.
        name.requestFocus();
        name.setText("Martin");
        main.findViewById(R.id.et_city).requestFocus();
        idle();
        assertEquals("Martin", prefs.getString("id_profil_nom", null));
        assertEquals("Martin", providerRow("id_profil_nom"));

        // Logo: picked from a gallery, then removed.
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        // Registers a gallery activity that answers GET_CONTENT for images, so the picker intent
        // has an activity to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        // A 40 by 20 PNG in the cache. Its width is checked later, to tell that the logo view
        // shows this picture.
        File picture = new File(app.getCacheDir(), "logo-source.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        logoMenu(main, 0);
        // The pick is started for a result. The test answers it with the file's Uri, as a gallery
        // would.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        String logo = prefs.getString("id_profil_logo", null);
        assertNotNull(logo);
        assertTrue(new File(logo).isFile());
        ImageView logoView = main.findViewById(R.id.logo_icon);
        // The bitmap may reach the view later, so the loop waits until it has the picture's width
        // of 40.
        waitFor(() -> ((BitmapDrawable) logoView.getDrawable()).getBitmap().getWidth() == 40);

        // Removed, the view goes back to the default logo.
        logoMenu(main, 1);
        // Menu item 1 removes the logo: the preference is cleared, the stored file is deleted and
        // the view falls back to the default resource.
        assertNull(prefs.getString("id_profil_logo", null));
        assertFalse(new File(logo).exists());
        assertEquals(R.drawable.default_logo, shadowOf(logoView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theDistributorRequestIsSentAndAnEmptyFormRefused() throws Exception {
        // TestServer.start returns its directory. The server stores each request it receives under
        // inscriptions, and the request file read below is numbered one past the count taken
        // beforehand.
        File inscriptions = new File(TestServer.start(), "inscriptions");
        // Stored profile values prefill the request form; the postal code is expected in the
        // department field.
        prefs.edit().putBoolean("MPV2_tutorial_profile", true).putString("id_profil_nom", "Martin")
                .putString("id_profil_cp", "75001").putString("id_profil_email", "martin@example.org").commit();
        MainActivity main = openTab(R.id.tab_profil);
        // Counting the files already present makes the check below independent of what was stored
        // earlier.
        int before = inscriptions.list().length;

        main.findViewById(R.id.btn_become_distributor).performClick();
        idle();
        assertEquals("75001", text(main, R.id.et_department).getText().toString());
        text(main, R.id.et_company_name).setText("Martin SARL");
        main.findViewById(R.id.btn_submit).performClick();
        // First waits for the server to store the request, then for the response dialog to show.
        waitFor(() -> inscriptions.list().length > before);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The request left the form and the server stored it.
        assertNull(main.findViewById(R.id.btn_submit));
        // The submit button is gone, so the form closed after sending. The stored file is read as
        // JSON, and the request sits under its inscription key.
        String stored = new String(Files.readAllBytes(new File(inscriptions, "inscription-" + (before + 1) + ".json").toPath()), "UTF-8");
        JSONObject request = new JSONObject(stored).getJSONObject("inscription");
        assertEquals("Martin", request.getString("nom"));
        assertEquals("Martin SARL", request.getString("ets"));
        assertEquals("75001", request.getString("departement"));
        assertEquals(0, request.getInt("isDistributeur"));
        assertEquals(app.getString(R.string.response_ok), dialogMessage(ShadowDialog.getLatestDialog()));
        // The send time is stored. Because of it, the form shows the last-request line when it is
        // opened again.
        assertTrue(prefs.getLong("date_derniere_demande_distributeur", -1) > 0);
        ShadowDialog.getLatestDialog().dismiss();

        // Check: a completely empty form is refused and nothing is sent.
        main.findViewById(R.id.btn_become_distributor).performClick();
        idle();
        // A request was sent before, so the form now shows the last-request line.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_last_request).getVisibility());
        // Every field is cleared, the prefilled ones included, so that the form is completely
        // empty.
        for (int id : new int[]{R.id.et_last_name, R.id.et_first_name, R.id.et_company_name, R.id.et_siret, R.id.et_email,
                R.id.et_phone, R.id.et_department, R.id.et_country, R.id.et_distributor_company_name}) {
            text(main, id).setText("");
        }
        main.findViewById(R.id.btn_submit).performClick();
        idle();
        // The empty form is refused with a dialog, and the form stays open.
        assertEquals(app.getString(R.string.formIsEmpty), dialogMessage(ShadowDialog.getLatestDialog()));
        assertNotNull(main.findViewById(R.id.btn_submit));
        // A real half-second pause: a request sent by mistake would reach the server from another
        // thread, so the file count is only checked after giving it time.
        Thread.sleep(500);
        assertEquals(before + 1, inscriptions.list().length);
    }

    @Test
    public void theAboutTabStartsTheUpdateTutorialsStoreMailAndPrivacyPage() throws Exception {
        // Both tutorial flags start as true, so the replay can be seen turning them back to false.
        prefs.edit().putBoolean("MPV2_tutorial_photo", true).putBoolean("mpv2_tutorial_chips_suppr_projet", true).commit();
        MainActivity main = openTab(R.id.tab_a_propos);
        // The update line shows its label, then the date of 1000 ms in the app's slash date-time
        // format.
        assertTrue(texts(main.findViewById(R.id.maj_data)).contains(app.getString(R.string.date_derniere_maj) + " "
                + AppUtils.slashDateTimeFormat.format(new java.util.Date(1000L))));

        main.findViewById(R.id.maj_data).performClick();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Replay: the tutorial flags go back to false and the general tutorial shows its 3 pages.
        main.findViewById(R.id.tutoriel).performClick();
        idle();
        assertFalse(prefs.getBoolean("MPV2_tutorial_photo", true));
        assertFalse(prefs.getBoolean("mpv2_tutorial_chips_suppr_projet", true));
        DialogFragment tutorial = tutorial(main);
        ViewPager pages = tutorial.getView().findViewById(R.id.vp);
        assertEquals(3, pages.getAdapter().getCount());
        assertTrue(texts(pages).contains(app.getString(R.string.tuto_general_1)));
        // A swipe onto the last page, then a tap there, leaves the tutorial open; so does a final
        // swipe caught back by a short drag before its slide ends.
        View window = tutorial.getDialog().getWindow().getDecorView();
        // Touches go to the dialog window's decor view, as a finger's would, and not straight to
        // the pager. The first jump reaches the middle page without animation.
        pages.setCurrentItem(1, false);
        idle();
        // Down at 250, moves to 200 and then 30, up at 30 within 60 ms: a fast leftward swipe onto
        // page 2. The one-second idle lets the slide finish.
        drag(window, 250, 200, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, pages.getCurrentItem());
        // A single x makes a tap, with down and up both at 150. A tap on the last page must not
        // close the tutorial.
        drag(window, 150);
        idle();
        idle();
        assertTrue(tutorial.isAdded());
        // A swipe from 250 to 100 on the last page, then a short drag from 150 to 140 before it
        // settles. The tutorial must stay open, and the pager's parent must slide back to no
        // offset.
        drag(window, 250, 100);
        drag(window, 150, 140);
        idle();
        idle();
        assertTrue(tutorial.isAdded());
        assertEquals(0f, ((View) pages.getParent()).getTranslationX(), 0f);
        pages.setCurrentItem(2);
        idle();
        TextView next = tutorial.getView().findViewById(R.id.button_next);
        // On the last page the next button reads OK, and clicking it dismisses the dialog.
        assertEquals(app.getString(R.string.tuto_ok), next.getText().toString());
        next.performClick();
        idle();
        assertFalse(tutorial.isAdded());

        // The other-apps item opens the developer's store page with ACTION_VIEW.
        main.findViewById(R.id.autre_apps).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/dev"));

        main.findViewById(R.id.poser_question).performClick();
        // The mail intent is wrapped in a chooser, so the SENDTO intent is read from the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@company.example", mail.getDataString());
        // The subject carries the version the tab shows.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("MPV " + text(main, R.id.version).getText() + " "));

        main.findViewById(R.id.privacyPolicy).performClick();
        assertEquals("https://www.company.example/privacy_policy/index.html", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theTutorialActivityShowsItsPagesThenTheMainScreen() {
        // setup takes the activity through create, start and resume before its pages are read.
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        idle();
        ViewPager pages = activity.findViewById(R.id.pager);
        assertEquals(3, pages.getAdapter().getCount());
        assertTrue(texts(pages).contains(app.getString(R.string.tuto_infos_notonly)));
        // Item 2 is the last of the three pages, where the button turns into start.
        pages.setCurrentItem(2);
        idle();
        TextView start = activity.findViewById(R.id.button_next);
        assertEquals(app.getString(R.string.tuto_info_start), start.getText().toString());

        start.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Starting the main screen also finishes the tutorial activity.
        assertTrue(activity.isFinishing());
    }

    /**
     * The qualifiers give a landscape screen with a smallest width of 800dp, which the app
     * classifies as TABLETTE_10.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void theTabletScreenOpensAProjectFromItsShortcutOnTabletsOnly() throws Exception {
        Recording project = ProjectHelper.DatabaseProvider.getProjectDao(app).getAll().get(0);
        // The shortcut's action and extras name the project to open; an empty image URL is enough.
        Intent shortcut = new Intent("eu.dallevo.android.mpv.appshortcuts.OUVRIR_PROJET_TABLETTE")
                .putExtra("projet_id", project.getId()).putExtra("projet_name", project.getName()).putExtra("url_image", "");
        MainActivityTablet tablet = Robolectric.buildActivity(MainActivityTablet.class, shortcut).setup().get();
        idle();
        // At start the device type is stored in preferences, and the shortcut opens the project's
        // detail in the fragment container.
        assertEquals(DeviceType.TABLETTE_10.name(), prefs.getString("Type_Device", null));
        assertTrue(tablet.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProjectDetailFragment);

        // Check: with a phone's device type stored, the tablet shortcut is skipped.
        prefs.edit().putString("Type_Device", DeviceType.SMARTPHONE.name()).commit();
        // With SMARTPHONE already stored, the same shortcut leaves the project list in place. The
        // stored device type decides, not the screen.
        MainActivityTablet phone = Robolectric.buildActivity(MainActivityTablet.class, shortcut).setup().get();
        idle();
        assertTrue(phone.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProjectListFragment);
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app's main screen and selects one of its tabs. */
    private static MainActivity openTab(int tab) {
        // setup brings the activity to resumed and visible before the tab is selected.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectTab(tab);
        idle();
        return main;
    }

    /** Opens the logo menu of the information tab and picks its item at the position. */
    private void logoMenu(MainActivity main, int position) {
        main.findViewById(R.id.change_logo_button).performClick();
        idle();
        // The logo menu is the latest PopupWindow, and its ListView is searched for in the content
        // view.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // Clicking through the list runs its item click listener, as a tap on that row would.
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Depth-first search for the first ListView in the view tree. A leaf that is not a list gives
     * null, and a group returns the first match among its children, in order.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView || !(view instanceof ViewGroup)) return view instanceof ListView ? (ListView) view : null;
        ListView found = null;
        for (int i = 0; found == null && i < ((ViewGroup) view).getChildCount(); i++) found = findList(((ViewGroup) view).getChildAt(i));
        return found;
    }

    /** A column of the one row ProfileContentProvider hands to other apps. */
    private String providerRow(String column) {
        // A null projection, selection and order ask for every column of the provider's row. The
        // row must exist.
        try (Cursor row = app.getContentResolver().query(ProfileContentProvider.CONTENT_URI, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(row.getColumnIndexOrThrow(column));
        }
    }

    private static DialogFragment tutorial(MainActivity main) {
        // Fails unless the tutorial fragment exists under this tag and its dialog is showing.
        DialogFragment tutorial = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TutorialDialogFragment");
        assertNotNull(tutorial);
        assertTrue(tutorial.getDialog().isShowing());
        return tutorial;
    }

    /** A finger on the window: down at the first x, through the others, up at the last, 20 ms apart. */
    private static void drag(View window, float... xs) {
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i <= xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // xs.length + 1 events are sent, and the index is clamped so the up reuses the last x.
            // drag(window, 150) sends down and up at 150, a tap. drag(window, 250, 200, 30) sends
            // down at 250, moves at 200 and 30, then up at 30 at 60 ms. The y stays at 150
            // throughout.
            MotionEvent event = MotionEvent.obtain(start, start + 20 * i, action, xs[Math.min(i, xs.length - 1)], 150, 0);
            window.dispatchTouchEvent(event);
            // Each event goes back to the pool once it has been dispatched.
            event.recycle();
        }
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Every text shown in the view and its children. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Collects text depth-first: a view's own text comes before its children's.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs everything posted in that time. It
        // does not wait in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds (Volley delivers there), for 20 s at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real time because network work runs on other threads. Their results
        // are posted to the main looper, which only runs when idled here. The 50 ms sleep gives
        // those threads time between idles.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(50);
        }
    }
}
