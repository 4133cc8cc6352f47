/*
 * Runs the app end to end under Robolectric against the local server that TestServer starts. Each
 * test starts the splash, follows the intent it fires into the main screen, and adds a project
 * with the add button. It then builds zones and cameras through ProjectHelper and works the
 * recorder list, its sheet or pane, and the report form. The fields main and screen are set only
 * by startAndCreateProject, so it must run first; waitFor and run then move the app through
 * screen. Before that, waitFor moves it through the main looper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import eu.dallevo.android.mpv.view.activities.ImageViewerActivity;
import eu.dallevo.android.mpv.view.activities.MainActivity;
import eu.dallevo.android.mpv.view.activities.SplashScreenActivity;
import eu.dallevo.android.mpv.view.widgets.MyEmailEditTextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 11, from the app's start (splash sync against the servlet stand-in) on a project made with the
 * project tab's button: the recorder choice (J18) with its product sheet (J20), on a phone and on a tablet,
 * and the project report (J22): its preview, the e-mail checks and what the servlet receives.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderReportJobTest {

    /**
     * The Robolectric application each test runs in; setUp writes the profile into its default
     * preferences before any activity starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Folder returned by TestServer.start; send and the bad-address check count the report files
     * in its "projets" subfolder before and after a send.
     */
    private File store;
    /**
     * Null until startAndCreateProject builds the activity the splash started; top, field and the
     * view lookups all read through it.
     */
    private MainActivity main;
    /**
     * Null until the main screen exists, which makes waitFor idle the looper during the splash
     * instead of pumping frames.
     */
    private AppScreen screen;

    @Before
    public void setUp() throws Exception {
        store = TestServer.start();
        // Frames come only as the clock moves (AppScreen runs it), so the list's endless pulse can't hold an idle().
        ShadowChoreographer.setPaused(true);
        // With storage granted, the splash does not stop to request the permission. The refusal
        // case in SplashSyncJobTest shows it would otherwise start that request first.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // commit, not apply, so the values are on disk before the splash reads them. The address
        // becomes field 0 of the report form, and the company name shows in the preview and in
        // "profil.nomets".
        prefs.edit().putBoolean("MPV2_tutorial_general", true).putString("id_profil_email", "moi@exemple.fr")
                .putString("id_profil_nomets", "Vidéo Sécurité SARL").commit();
    }

    @Test
    public void theRecorderListShowsWhatFitsOpensItsSheetAndStoresTheOneChecked() throws Exception {
        // Three cameras of model 4, each at 4 MP and 4096 kbit/s, so the list offers only
        // recorders that take three 4 MP streams.
        int project = startAndCreateProject();
        LevelItem zone = ProjectHelper.ProjectManager.createZone(app, project, null);
        for (int i = 0; i < 3; i++) {
            camera(project, zone, 4, Resolution2.QUARTE_MP, 4096);
        }
        // A maximum with a zero after the point keeps it.
        RecorderDao recorders = ProjectHelper.DatabaseProvider.getRecorderDao(app);
        // Written straight into the table the sync filled, so the list and the project screen both
        // read the new maximum from the database.
        recorders.openDatabase().execSQL("UPDATE mpv_enregistreur SET resolution_max = ? WHERE ref = ?", new Object[]{12.05, "NV3-16P"});
        recorders.closeDatabase();
        // Opens the recorder list for the current project.
        main.findViewById(R.id.nvrLayout).performClick();
        // waitFor pumps the app until the list fragment is on top, or fails after 30 s.
        waitFor(() -> top() instanceof ProductListFragment);
        RecyclerView list = main.findViewById(R.id.recycler_objectif);
        // 3 cameras up to 4 MP: not the analog 1 MP DV1-08; the project screen chose the smallest that
        // fits (the rows on screen).
        assertEquals(Arrays.asList("Gamme 200", "NV2-04P", "4 voies, jusqu'à 8 Mpx", "NV2-08P", "8 voies, jusqu'à 2 Mpx",
                "Gamme 300", "NV3-16P", "16 voies, jusqu'à 12.05 Mpx"), texts(list));
        // The recorder the project already holds comes up checked, and no other row is checked.
        assertTrue(row(list, "NV2-04P").radioButton.isChecked());
        ItemViewHolder nv316 = row(list, "NV3-16P");
        assertFalse(nv316.radioButton.isChecked());
        // The thumbnail is the recorder's image the sync stored.
        waitFor(() -> String.valueOf(shadowOf(((BitmapDrawable) nv316.thumbnail.getDrawable()).getBitmap()).getCreatedFromPath())
                .endsWith("images/enregistreur/NV3-16P.jpg"));

        // The row's click area opens the detail sheet, while its radio button, used further down,
        // chooses the recorder.
        nv316.clickArea.performClick();
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(main.findViewById(R.id.obj_list_details_container));
        // On a phone the sheet is a bottom sheet in the list's layout and opens by expanding.
        waitFor(() -> behavior.getState() == BottomSheetBehavior.STATE_EXPANDED);
        ProductListFragment products = (ProductListFragment) top();
        // The sheet's content is a child fragment of the list fragment, added only after the sheet
        // expands, so the test waits for it before reading its views.
        waitFor(() -> products.getChildFragmentManager().findFragmentById(R.id.obj_list_details_container) != null);
        View sheet = products.getChildFragmentManager().findFragmentById(R.id.obj_list_details_container).getView();
        ViewPager pager = sheet.findViewById(R.id.fragment_detailsProd_pager);
        // The local image, then the servlet's other photo (its MINI and main image are left out).
        waitFor(() -> pager.getAdapter().getCount() == 2);
        // The sheet's text comes from the recorder's record, joined so that a line split over
        // several views still matches.
        assertTrue(String.join(" ", texts(sheet)).contains("Enregistreur réseau 16 voies PoE jusqu'à 12 MP"));

        // Back closes the open sheet first and leaves the list on top, as the next three lines
        // check.
        main.onBackPressed();
        run(500);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, behavior.getState());
        assertTrue(top() instanceof ProductListFragment);
        // Checking a radio button saves the choice and returns to the project screen. The project
        // then holds recorder id 4, the row just checked.
        nv316.radioButton.performClick();
        waitFor(() -> top() instanceof ProjectDetailFragment);
        assertEquals(4, (int) ProjectHelper.DatabaseProvider.getProjectDao(app).getById(project).getRecorderId());
        // The project screen shows the recorder's maximum as the list does.
        waitFor(() -> "16 caméras, jusqu'à 12.05 Mpx".contentEquals(((TextView) main.findViewById(R.id.cameraDetails)).getText()));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void onATabletTheSheetStandsBesideTheListAndItsPhotoOpensInTheViewer() throws Exception {
        int project = startAndCreateProject();
        // The tablet qualifier makes the splash store TABLETTE_10 as the device type before the
        // main screen opens.
        assertEquals("TABLETTE_10", prefs.getString("Type_Device", null));
        camera(project, ProjectHelper.ProjectManager.createZone(app, project, null), 4, Resolution2.QUARTE_MP, 4096);
        main.findViewById(R.id.nvrLayout).performClick();
        waitFor(() -> top() instanceof ProductListFragment);
        ProductListFragment products = (ProductListFragment) top();
        // On a tablet the details sit in details_container next to the list, and they open at once
        // on the project's current recorder.
        waitFor(() -> products.getChildFragmentManager().findFragmentById(R.id.details_container) != null);
        Fragment pane = products.getChildFragmentManager().findFragmentById(R.id.details_container);
        // "4 voies PoE" is the text of that current recorder.
        waitFor(() -> String.join(" ", texts(pane.getView())).contains("4 voies PoE"));
        ViewPager pager = pane.getView().findViewById(R.id.fragment_detailsProd_pager);
        // Two photos: the local image plus the one the server sends.
        waitFor(() -> pager.getAdapter().getCount() == 2);

        // Choosing another row from the list's click area swaps the pane's product without leaving
        // the list.
        row(main.findViewById(R.id.recycler_objectif), "NV3-32").clickArea.performClick();
        // Until the servlet answers, the new main image stands alone, without the last product's photos.
        assertEquals(1, pager.getAdapter().getCount());
        waitFor(() -> String.join(" ", texts(pane.getView())).contains("32 voies sans PoE"));
        // A refresh of the list rebinds the project's row, and the pane stays on the product chosen.
        products.loadItems();
        run(500);
        assertTrue(String.join(" ", texts(pane.getView())).contains("32 voies sans PoE"));
        assertEquals(pane, products.getChildFragmentManager().findFragmentById(R.id.details_container));
        assertEquals("NV3-32", ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());

        // A double tap on the photo opens it in the viewer.
        doubleTap(pager.getChildAt(0).findViewById(R.id.layous_imageDetail_imageView));
        // Consumes the started intent, so it is read only here.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Built from that intent, the viewer must not finish at once, which it would if the intent
        // lacked what it needs.
        assertFalse(Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get().isFinishing());
        // The image travels as a byte array extra named "bmp".
        assertTrue(viewer.getByteArrayExtra("bmp").length > 0);
    }

    @Test
    public void theReportPreviewShowsTheProjectAndTheServletGetsTheSameReport() throws Exception {
        int project = startAndCreateProject();
        LevelItem hall = ProjectHelper.ProjectManager.createZone(app, project, null);
        LevelItem yard = ProjectHelper.ProjectManager.createZone(app, project, null);
        // Two configured 4 MP cameras in the first zone give the storage total checked below.
        camera(project, hall, 4, Resolution2.QUARTE_MP, 4096);
        camera(project, hall, 4, Resolution2.QUARTE_MP, 4096);
        // A modular camera without its own settings, its lens chosen for 30 mm.
        Annotation modular = camera(project, yard, 6, null, 0);
        // 30 mm is the focal length asked for; the report lists OBJ0550 as the lens it gets.
        ProjectHelper.ProjectCalculations.modifyObjectif(app, modular, 30);
        ProjectHelper.ProjectUpdater.updateProjectDays(app, ProjectHelper.DatabaseProvider.getProjectDao(app).getById(project), 30);
        // The broadcast makes the project screen recompute from the changes made straight through
        // ProjectHelper, and the 1000 ms pump lets that finish.
        AppUtils.sendLocalBroadcast(app, null, "ACTION_ACTUALISER_PROJET");
        run(1000);

        // The report form opens as a ZoneListFragment.
        main.findViewById(R.id.zoneFab).performClick();
        // More than 10 children in layoutFormulaire means the preview has been filled in; at first
        // the form is nearly empty.
        waitFor(() -> top() instanceof ZoneListFragment && ((ViewGroup) main.findViewById(R.id.layoutFormulaire)).getChildCount() > 10);
        // Joined with "|" in layout order, so each expected part below must show as neighbouring
        // visible texts, in that order.
        String preview = String.join("|", texts(main.findViewById(R.id.layoutFormulaire)));
        // The 12 MP modular camera needs the 16-input recorder; 2 x 1265.6 GB for 30 days fit a 3 TB disk.
        // A camera without its own settings shows no settings line.
        for (String part : new String[]{"Zone 1|CB450VF|Caméra|4 MP, 25 img/s, 4096 kbit/s|Identification|10 m",
                "Zone 2|CM612MOD|Caméra|Identification|10 m", "|Vidéo Sécurité SARL|", "|Enregistrement|NV3-16P|",
                "|2.5 To à ajouter à l'enregistreur|Pour 30 jours de vidéo|",
                "|2|CB450VF|", "|1|CM612MOD|", "|1|OBJ0550|", "|1|NV3-16P|", "|1|POE08|Switch 8 cameras, 2 LAN|",
                "|1|DD3TO|Disque dur de 3 To|1|VIP1|Service Premium d'une heure|"}) {
            assertTrue(part + " in " + preview, preview.contains(part));
        }

        // The first address field is filled from the profile e-mail set in setUp.
        assertEquals("moi@exemple.fr", field(0).getText());
        // An invalid second address; the mail list sent below holds only the profile and
        // distributor addresses.
        field(1).setText("pas-une-adresse");
        // Set before the click, because checking the box reads the distributor address and refuses
        // when it is missing.
        prefs.edit().putString("id_profil_distributeur_email", "distributeur@exemple.fr").commit();
        main.findViewById(R.id.checkDis).performClick();
        run(200);
        assertTrue(((CheckBox) main.findViewById(R.id.checkDis)).isChecked());
        // send waits for a new file in the server's folder and parses it. The form then closes
        // back to the project screen.
        JSONObject sent = send();
        waitFor(() -> top() instanceof ProjectDetailFragment);

        assertEquals("[\"moi@exemple.fr\",\"distributeur@exemple.fr\"]", sent.getJSONArray("mail").toString());
        JSONObject report = sent.getJSONObject("projet");
        assertEquals(30, report.getJSONObject("projet").getInt("nbrJours"));
        // 2531.2 is 2 × 1265.6, the two configured cameras. 4096 kbit/s for 30 days is 4096 ×
        // 86400 × 30 / 8 / 1024 / 1024 = 1265.625, and the camera without settings adds nothing.
        assertEquals(2531.2, report.getJSONObject("projet").getDouble("stockageGo"), 1e-9);
        assertEquals("Vidéo Sécurité SARL", report.getJSONObject("profil").getString("nomets"));
        assertEquals("NV3-16P", report.getJSONObject("enregistreur").getString("ref"));
        JSONArray zones = report.getJSONArray("zones");
        // Zone 0 is the first zone created, and its camera 1 is the second configured camera.
        assertEquals(4096, zones.getJSONObject(0).getJSONArray("cameras").getJSONObject(1).getJSONObject("config").getInt("debit"));
        assertEquals("OBJ0550", zones.getJSONObject(1).getJSONArray("cameras").getJSONObject(0).getString("objectif"));
        // Each camera's analysis as the preview shows it.
        assertEquals("Identification Identification", zones.getJSONObject(0).getJSONArray("cameras").getJSONObject(0).getString("analyse")
                + " " + zones.getJSONObject(1).getJSONArray("cameras").getJSONObject(0).getString("analyse"));
        // Flattens the material list in the order sent, so the assertion checks both the
        // quantities and the ordering.
        String rows = "";
        for (int i = 0; i < report.getJSONArray("materiel").length(); i++) {
            rows += report.getJSONArray("materiel").getJSONObject(i).getString("quantite") + " " + report.getJSONArray("materiel").getJSONObject(i).getString("ref") + ", ";
        }
        assertEquals("2 CB450VF, 1 CM612MOD, 1 OBJ0550, 1 NV3-16P, 1 POE08, 1 DD3TO, 1 VIP1, ", rows);
    }

    @Test
    public void theEmailChecksRefuseABadAddressAndCopiesTheCodeCantSend() throws Exception {
        // No cameras are needed here; the checks depend only on the form's addresses and the
        // preferences.
        startAndCreateProject();
        main.findViewById(R.id.zoneFab).performClick();
        waitFor(() -> top() instanceof ZoneListFragment);
        run(500);

        // No distributor address, then one that is not an address: the copy is refused.
        for (String distributor : new String[]{null, "distributeur@"}) {
            prefs.edit().putString("id_profil_distributeur_email", distributor).commit();
            // Each refusal leaves the box unchecked, so the next pass starts from the same state.
            refused(R.id.checkDis, R.string.indiquez_un_email_distributeur_dans_le_profil_);
        }
        // Not signed in to the customer space: no copy there either.
        refused(R.id.checkDistriveo, R.string.veuillez_vous_connecter_a_l_espace_client_dans_le_profil_);

        // Done on the last address adds a field, which takes the focus.
        ((TextView) field(1).findViewWithTag("layout_edittext_email_edittext")).onEditorAction(EditorInfo.IME_ACTION_DONE);
        run(200);
        // The field added by Done is at index 2, after the profile address and the second field.
        assertTrue(field(2).hasFocus());

        // Missing a dot in the domain, it is rejected by the format check on send.
        field(0).setText("moi@exemple");
        String[] before = new File(store, "projets").list();
        main.findViewById(R.id.fabMail).performClick();
        run(500);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.erreur_format_adresse_email), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertTrue(top() instanceof ZoneListFragment);
        // The same file count as before shows the request never reached the server.
        assertEquals(before.length, new File(store, "projets").list().length);

        // A send that fails, here to a closed port, says so.
        error.dismiss();
        field(0).setText("moi@exemple.fr");
        // The server address is read from this property when sending, so changing it sends the
        // next request elsewhere.
        String server = System.getProperty("mpv.server");
        System.setProperty("mpv.server", "http://127.0.0.1:1");
        try {
            main.findViewById(R.id.fabMail).performClick();
            // Waits until a newer dialog than the format error shows, which is the failure
            // message.
            waitFor(() -> ShadowDialog.getLatestDialog() != error);
        } finally {
            // Restored in finally so a timeout cannot leave the closed port in place.
            System.setProperty("mpv.server", server);
        }
        assertEquals(app.getString(R.string.response_ko), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    // ---------------------------------------------------------------- the app as its host runs it

    /** Starts the app at its splash (catalogue sync), then creates a project with the project tab's button. */
    private int startAndCreateProject() throws Exception {
        // The splash syncs the catalogue from the server that setUp started, then starts the main
        // screen by intent.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // A one-element array lets the lambda hand the started intent back out of waitFor.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Builds whatever class the intent names, with that intent, so the tablet layout also gets
        // the activity the splash chose.
        main = (MainActivity) Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                .asSubclass(Activity.class), next[0]).setup().get();
        // Created only now, so that from here on waitFor advances the app by frames.
        screen = new AppScreen(main);
        waitFor(() -> top() instanceof ProjectListFragment);
        main.findViewById(R.id.addButton).performClick();
        waitFor(() -> top() instanceof ProjectDetailFragment);
        run(500);
        // The project just added, taken as the first the DAO returns.
        return ProjectHelper.DatabaseProvider.getProjectDao(app).getAll().get(0).getId();
    }

    /** Lets the app run for ms of its clock, frame by frame, drawn as on a device. */
    private void run(long ms) throws Exception {
        screen.pump(ms);
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // The 30-second limit is on the wall clock, because the network work runs on real threads,
        // not on the app's clock.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (screen != null) {
                run(48);
            } else {
                // Before the main screen exists, the main looper is idled in steps and the test
                // also sleeps for real, so the sync threads can progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(48));
                Thread.sleep(10);
            }
        }
    }

    /**
     * The fragment in fragment_container is the screen currently shown, the one the tests wait on.
     */
    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A camera as the camera screens leave it: the model chosen, its stream settings saved (none when null). */
    private Annotation camera(int project, LevelItem zone, int model, Resolution2 resolution, int kbits) throws Exception {
        Annotation camera = ProjectHelper.ProjectManager.createCamera(app, zone.getId(), project, "", 0.5, 0.5, 0.5, 10);
        // Sets the model by its database id, as choosing it on screen would.
        ProjectHelper.ProjectCalculations.modifyCamera(app, camera, ProjectHelper.DatabaseProvider.getCameraModelDao(app).findById(model), true);
        // With no resolution, no stream settings are saved, so the camera has no settings line in
        // the preview.
        if (resolution != null) {
            // 25 frames a second and the given bit rate, in H.264; these values appear again in
            // the preview as "4 MP, 25 img/s, 4096 kbit/s".
            ProjectHelper.ProjectCalculations.saveCameraConfig(app, camera, new AnnotationStyle(camera.getId(), true, 25, null,
                    resolution.name(), kbits, -1, VideoCodec.H264.ordinal()));
        }
        return camera;
    }

    /**
     * Walks the view tree depth first, in child order, so the list follows what the screen shows
     * top to bottom. Only a TextView's own visibility is checked; groups are walked whatever
     * theirs.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString().trim());
            // Drops the entry when the trimmed text is empty, so blank labels add nothing to a
            // join.
            texts.remove("");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Looks only at attached children, so a ref scrolled off screen fails as not listed, and
     * header rows are skipped by the holder type check.
     */
    private static ItemViewHolder row(RecyclerView list, String ref) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof ItemViewHolder && ((ItemViewHolder) holder).nameView.getText().toString().equals(ref)) {
                return (ItemViewHolder) holder;
            }
        }
        throw new AssertionError(ref + " not listed");
    }

    private void doubleTap(View view) throws Exception {
        long time = SystemClock.uptimeMillis();
        // Two down/up pairs 100 ms apart on the uptime clock, each up 10 ms after its down, at the
        // same point, so the two count as one double tap.
        for (int i = 0; i < 2; i++, time += 100) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        // The pump gives the gesture time to end and the viewer intent time to be started.
        run(500);
    }

    private MyEmailEditTextView field(int index) {
        // The address fields are the children of boxMails in order, and index 0 is the profile
        // address.
        return (MyEmailEditTextView) ((ViewGroup) main.findViewById(R.id.boxMails)).getChildAt(index);
    }

    /** Checking the box shows the error; its Cancel leaves the box unchecked. */
    private void refused(int checkBox, int message) throws Exception {
        main.findViewById(checkBox).performClick();
        run(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancel is the negative button; pressing it must also undo the check the click made.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(200);
        assertFalse(((CheckBox) main.findViewById(checkBox)).isChecked());
    }

    /** Taps the send button; returns what the servlet stored. */
    private JSONObject send() throws Exception {
        File folder = new File(store, "projets");
        // The file names before the tap, so the report is the one file that was not there yet.
        List<String> before = Arrays.asList(folder.list());
        main.findViewById(R.id.fabMail).performClick();
        File[] stored = new File[1];
        // The assignment inside the match is always non-null; it only captures the new file for
        // the return.
        waitFor(() -> Arrays.stream(folder.listFiles()).anyMatch(f -> !before.contains(f.getName()) && (stored[0] = f) != null));
        // Read as UTF-8 so accented names such as the company name compare equal.
        return new JSONObject(new String(Files.readAllBytes(stored[0].toPath()), "UTF-8"));
    }
}
