/*
 * Drives MainActivity under Robolectric through the project list and project detail screens, then
 * checks both the visible texts and the rows in the app database. Each test seeds data through
 * ProjectManager and ProjectCalculations or through raw SQL, then calls start or openProject to
 * build the activity. It acts through clicks, menu items, intents, broadcast receivers and the
 * list's ItemTouchHelper callback. Every action is followed by pump for a given number of
 * milliseconds, so that delayed work such as saves and snackbar timeouts can run before the next
 * assertion. rows reads tables back with the query sorted by its first column.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ProjectHelper.DatabaseProvider;
import unnamed.ProjectHelper.ProjectCalculations;
import unnamed.ProjectHelper.ProjectManager;

import eu.dallevo.android.mpv.R;
import eu.dallevo.android.mpv.view.activities.MainActivity;
import eu.dallevo.android.mpv.view.broadcastReceiver.NouveauProjetReceiver;
import eu.dallevo.android.mpv.view.broadcastReceiver.OuvrirProjetReceiver;
import eu.dallevo.android.mpv.view.widgets.CircledPicker;

/**
 * The project tab's jobs, run from MainActivity as a user does them, checking mpv.db and the
 * screen; with the rules they rest on: the order saved after a drag, undo, the storage total.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so that start can destroy the previous activity before building a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Rebuilt for each new activity; pumping, screen texts, view holders and touch callbacks all
     * go through it.
     */
    private AppScreen screen;

    @Before
    public void setUp() {
        // Preferences are committed synchronously before any activity is built, so MainActivity
        // reads these values when it starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("date_derniere_maj", 1L)
                .putBoolean("MPV2_tutorial_general", true).putString("Type_Device", "SMARTPHONE").commit();
        // frames only as the clock moves: an empty screen's button pulses for ever
        ShadowChoreographer.setPaused(true);
        // the recorder the project screens choose: 8 inputs, 80 Mbit/s, 8 MP, 4 TB disks
        DatabaseProvider.getRecorderDao(context).openDatabase().execSQL("INSERT INTO mpv_enregistreur VALUES "
                + "(7, 3007, 'NV2-08P', 'NVR', 2, 8, '', 0, 80, 1, 1, '', 3, 0, 0, 8, 4096, 1, 0)");
    }

    @Test
    public void theListShowsTheRecentProjectsFirstRefreshesSearchesAndOpensOne() throws Exception {
        // Change days: P2 has 90, and the others have 10 times their number (P1 10 up to P5 50).
        for (int i = 1; i <= 5; i++) project("P" + i, i, i == 2 ? 90 : 10 * i);
        start(null);
        String others = context.getString(R.string.header_title);
        // By change day, the three latest (P2 90, P5 50, P4 40) come before the header row, and
        // the rest (P3 30, P1 10) come after it.
        assertEquals("[P2, P5, P4, " + others + ", P3, P1]", listItems());
        // P6, changed on day 60, is added after the list was loaded, so it shows only after the
        // refresh.
        project("P6", 6, 60);
        // the list scrolled down stays where it was after a refresh
        NestedScrollView scroll = (NestedScrollView) activity.findViewById(R.id.recyclerview).getParent();
        scroll.scrollTo(0, 100);
        // The refresh listener is a private field of SwipeRefreshLayout; calling it directly runs
        // what a pull on the list would run.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        pump(1000);
        // P6's day 60 puts it second and pushes P4 below the header.
        assertEquals("[P2, P6, P5, " + others + ", P4, P3, P1]", listItems());
        // The scroll offset set before the refresh is unchanged after it.
        assertEquals(100, scroll.getScrollY());
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        pump(500);
        // With search open the header row goes away and all projects are listed in one run, still
        // newest change first.
        assertEquals("[P2, P6, P5, P4, P3, P1]", listItems());
        ((SearchView) search.getActionView()).setQuery("3", false);
        pump(1000);
        // The query "3" leaves only the project whose name contains it.
        assertEquals("[P3]", listItems());
        search.collapseActionView();
        pump(1000);
        assertEquals("[P2, P6, P5, " + others + ", P4, P3, P1]", listItems());
        // Row 0 is P2; clicking its overlay opens it, and the detail screen shows its zone.
        holder(R.id.recyclerview, 0).itemView.findViewById(R.id.overlay).performClick();
        pump(1500);
        assertSame(ProjectDetailFragment.class, top().getClass());
        assertTrue(screen().contains("Zone 1"));
    }

    @Test
    public void aProjectIsMadeFromTheButtonTheShortcutAndAnotherAppsJson() throws Exception {
        start(null);
        click(R.id.addButton);
        // The button makes Projet1, and the subquery shows that a single config_defaut row exists.
        assertEquals("[Projet1|1]", rows("SELECT Name, (SELECT COUNT(*) FROM config_defaut) FROM projet"));
        assertSame(ProjectDetailFragment.class, top().getClass());
        // The shortcut intent reaches the running activity through newIntent and makes the second
        // project.
        controller.newIntent(new Intent("eu.dallevo.android.mpv.appshortcuts.NOUVEAU_PROJET"));
        pump(1500);
        assertEquals("[Projet2]", rows("SELECT Name FROM projet WHERE _id = 2"));

        // Model 4's product id 555 is the idProd the JSON names, so the import can find the model.
        DatabaseProvider.getCameraModelDao(context).insertSuggestion(new Resolution(4, "CD230VF", 555, 2.8, 12.0,
                true, true, "", "", true, true, 4.8, 3.6, false, "2:25"));
        // The JSON asks for 21 days and two cameras of product 555 at 15 fps, 2048 kbit/s and 12 h
        // a day.
        new NouveauProjetReceiver().onReceive(context, new Intent("eu.dallevo.android.mpv.action.NOUVEAU_PROJET").putExtra("app_name", "Calico")
                .putExtra("json", "{\"nbrJour\":21,\"mesCams\":[{\"idProd\":555,\"nbrCam\":2,\"ips\":15,\"debit\":2048,\"duree\":12,\"resolution\":2}]}"));
        // The intent the receiver started is taken from the application's shadow and used to build
        // a new MainActivity.
        start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("[Projet importé de 'Calico' n°3|21]", rows("SELECT Name, nbrJours FROM projet WHERE _id = 3"));
        // nbrCam 2 gives two identical camera rows with model 4, focal 2.8 (the model's fMin) and
        // the lock set; resolution 2 from the JSON is stored as HD_1080.
        assertEquals("[4|2.8|1|15|HD_1080|2048|12, 4|2.8|1|15|HD_1080|2048|12]", rows("SELECT c.camera, c.focal, c.verrouiller, "
                + "k.ips, k.resolution, k.debit, k.heureEnregistrement FROM camera c JOIN config_cam k ON k.idCam = c._id WHERE c.idProjet = 3"));
        assertTrue(screen().contains("21 jours d'enregistrement"));
        // a broadcast with no extras opens the phone activity's new project
        new NouveauProjetReceiver().onReceive(context, new Intent("eu.dallevo.android.mpv.action.NOUVEAU_PROJET"));
        assertEquals("eu.dallevo.android.mpv.appshortcuts.NOUVEAU_PROJET", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void aSwipedProjectComesBackOnUndoAndIsDeletedOtherwise() throws Exception {
        // Gare is changed on day 1 and Port on day 2, so Port is row 0.
        project("Gare", 1, 1);
        project("Port", 2, 2);
        start(null);
        // The swiped row leaves the list at once, before anything is deleted.
        swipe(R.id.recyclerview, 0);
        assertEquals("[Gare]", listItems());
        click(com.google.android.material.R.id.snackbar_action);
        // Undo puts Port back in its place.
        assertEquals("[Port, Gare]", listItems());
        swipe(R.id.recyclerview, 0);
        // Waiting 4 s without undo lets the deletion go through; the query then finds only Gare's
        // single zone, camera and stream, so Port's went with it.
        pump(4000);
        assertEquals("[Gare]", listItems());
        assertEquals("[Gare|1|1|1]", rows("SELECT Name, (SELECT COUNT(*) FROM zone), (SELECT COUNT(*) FROM camera), "
                + "(SELECT COUNT(*) FROM config_cam) FROM projet"));
    }

    @Test
    public void theReceiverAndTheShortcutOpenTheProjectTheyName() throws Exception {
        int id = project("Gare", 1, 1).getId();
        Intent open = new Intent("eu.dallevo.android.mpv.appshortcuts.OUVRIR_PROJET").putExtra("projet_id", id);
        // The receiver starts MainActivity with the intent, and building the activity from that
        // intent opens the named project's detail.
        new OuvrirProjetReceiver().onReceive(context, open);
        start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertSame(ProjectDetailFragment.class, top().getClass());
        assertTrue(screen().contains("Zone 1"));
        // Id 99 names no project: the list stays on top and the refusal toast is shown.
        controller.newIntent(open.putExtra("projet_id", 99));
        pump(1000);
        assertSame(ProjectListFragment.class, top().getClass());
        assertEquals(context.getString(R.string.message_toast_ouverture_refusee), ShadowToast.getTextOfLatestToast());
        // from another tab the project opens on the project tab, where back leads to the list
        click(R.id.tab_a_propos);
        controller.newIntent(open.putExtra("projet_id", id));
        pump(1500);
        // The navigation has moved from the other tab back to the project tab.
        assertEquals(R.id.tab_liste_projets, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getSelectedItemId());
        activity.onBackPressed();
        pump(1000);
        assertSame(ProjectListFragment.class, top().getClass());
    }

    @Test
    public void theDetailShowsZonesCamerasAndRecorderAndAddsAZone() throws Exception {
        project("Gare", 1, 1);
        openProject("Gare");
        // The message argument prints the whole screen text when the check fails.
        assertTrue(screen(), screen().contains("Zone 1\nCaméra") && screen().contains("NV2-08P"));
        click(R.id.addFab);
        // The add button opens a popup window, and its zone entry is clicked through the latest
        // popup that Robolectric recorded.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_add_zone).performClick();
        pump(1000);
        // The new zone takes Ordre 1, after Zone 1 at 0.
        assertEquals("[Zone 1|0, Zone 2|1]", rows("SELECT Name, Ordre FROM zone"));
        assertTrue(screen().contains("Zone 2"));
        click(R.id.nvrLayout);
        assertSame(ProductListFragment.class, top().getClass());
        // Back returns to the detail so that the zone button can be reached.
        activity.onBackPressed();
        pump(1000);
        click(R.id.zoneFab);
        assertSame(ZoneListFragment.class, top().getClass());
    }

    @Test
    public void renamingSavesOnYesAndDropsTheEditsOnNo() throws Exception {
        project("Gare", 1, 1);
        openProject("Gare");
        // No comes first, so the check that nothing was saved runs before Yes saves the same
        // edits.
        for (int button : new int[]{Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_POSITIVE}) {
            shadowOf(activity).clickMenuItem(R.id.action_rename);
            pump(1000);
            ((TextView) top().getView().findViewById(R.id.input_name)).setText("Gare du Nord");
            ViewGroup rows = top().getView().findViewById(R.id.list_container);
            ((TextView) rows.getChildAt(0).findViewWithTag("monTextInputEditText")).setText("Quai");
            ((TextView) rows.getChildAt(1).findViewWithTag("monTextInputEditText")).setText("Entrée");
            // Back with unsaved edits raises the dialog whose button the loop then clicks.
            activity.onBackPressed();
            pump(500);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            pump(1500);
            assertSame(ProjectDetailFragment.class, top().getClass());
            // The three-table query has no join condition, but the project has one zone and one
            // camera, so it yields a single row.
            assertEquals(button == Dialog.BUTTON_POSITIVE ? "[Gare du Nord|Quai|Entrée]" : "[Gare|Zone 1|Caméra]",
                    rows("SELECT p.Name, z.Name, c.nom FROM projet p, zone z, camera c"));
        }
        assertTrue(screen().contains("Quai\nEntrée"));
    }

    @Test
    public void aDragSavesTheListOrderAndACameraAboveEveryZoneGetsANewZone() throws Exception {
        Recording project = project("Gare", 1, 1);
        // The new zone gets id 2, and the camera created next is put into it.
        ProjectManager.createZone(context, project.getId(), null);
        ProjectManager.createCamera(context, 2, project.getId(), "b.jpg", 0.5, 0.5, 0.5, 10);
        openProject("Gare");
        // [Zone 1, cam 1, Zone 2, cam 2]: cam 1 goes under Zone 2, then cam 2 above every zone
        drag(1, 2);
        // Camera 1 now sits in zone 2 before camera 2, so their orders are 0 and 1.
        assertEquals("[1|2|0, 2|2|1]", rows("SELECT _id, idZone, ordre FROM camera"));
        drag(3, 0);
        // A camera dropped above every zone gets a new zone, id 3, at Ordre 0, and the other zones
        // shift down by one.
        assertEquals("[1|Zone 1|1, 2|Zone 2|2, 3|Zone 3|0]", rows("SELECT _id, Name, Ordre FROM zone"));
        // Camera 2 is alone in zone 3; camera 1 keeps zone 2 at order 0.
        assertEquals("[1|2|0, 2|3|0]", rows("SELECT _id, idZone, ordre FROM camera"));
        assertEquals("Zone 3", ((ProfileViewHolder) holder(R.id.projectList, 0)).message.getText().toString());
        // [Zone 3, cam 2, Zone 1, Zone 2, cam 1]: cam 1 goes under Zone 1, and Zone 1 is swiped and
        // brought back while the save still waits its turn; the save keeps the order the drag left
        CountDownLatch queued = new CountDownLatch(1);
        // This task holds AsyncTask's serial executor until the latch opens, so any save the app
        // queues there waits behind it while the swipe happens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { queued.await(); } catch (InterruptedException e) { } });
        RecyclerView view = activity.findViewById(R.id.projectList);
        ItemTouchHelper.Callback touch = AppScreen.touch(view);
        // Row 4 is camera 1 under Zone 2; moving it to row 3 puts it above Zone 2, that is, under
        // Zone 1.
        touch.onSelectedChanged(holder(R.id.projectList, 4), ItemTouchHelper.ACTION_STATE_DRAG);
        touch.onMove(view, holder(R.id.projectList, 4), holder(R.id.projectList, 3));
        touch.clearView(view, holder(R.id.projectList, 3));
        // Row 2 is Zone 1, swiped while the drag's save is still queued.
        touch.onSelectedChanged(holder(R.id.projectList, 2), ItemTouchHelper.ACTION_STATE_SWIPE);
        touch.onSwiped(holder(R.id.projectList, 2), ItemTouchHelper.START);
        // Opening the latch lets the queued work run.
        queued.countDown();
        pump(1000);
        click(com.google.android.material.R.id.snackbar_action);
        // Camera 1 ends in zone 1 at order 0, as the drag left it, and camera 2 stays in zone 3.
        assertEquals("[1|1|0, 2|3|0]", rows("SELECT _id, idZone, ordre FROM camera"));
    }

    @Test
    public void aSwipedCameraOrZoneComesBackOnUndoAndIsDeletedOtherwise() throws Exception {
        Recording project = project("Gare", 1, 1);
        // Zone 2 is left empty, so the list reads [Zone 1, camera, Zone 2].
        ProjectManager.createZone(context, project.getId(), null);
        openProject("Gare");
        swipe(R.id.projectList, 1);
        click(com.google.android.material.R.id.snackbar_action);
        // After undo all three rows are back.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.projectList)).getAdapter().getItemCount());
        swipe(R.id.projectList, 1);
        pump(4000);
        // The camera and its stream are both deleted.
        assertEquals("[0|0]", rows("SELECT (SELECT COUNT(*) FROM camera), (SELECT COUNT(*) FROM config_cam)"));
        ProjectManager.createCamera(context, 2, project.getId(), "b.jpg", 0.5, 0.5, 0.5, 10);
        // The camera made outside the screen appears only once this broadcast reloads the detail;
        // the list becomes [Zone 1, Zone 2, camera].
        AppUtils.sendLocalBroadcast(context, null, "ACTION_ACTUALISER_PROJET");
        pump(1000);
        // a zone's cameras join the zone above it; the first zone's get a new zone at the top
        swipe(R.id.projectList, 1);
        pump(4000);
        // Zone 2 is gone, and its camera has moved into zone 1 at order 0.
        assertEquals("[1|1|0]", rows("SELECT z._id, c.idZone, c.ordre FROM zone z, camera c"));
        swipe(R.id.projectList, 0);
        pump(4000);
        // Removing the only zone moves its camera into a new zone 3, named Zone 1 at Ordre 0.
        assertEquals("[3|Zone 1|0|3]", rows("SELECT z._id, z.Name, z.Ordre, c.idZone FROM zone z, camera c"));
        assertEquals("Zone 1", ((ProfileViewHolder) holder(R.id.projectList, 0)).message.getText().toString());
    }

    @Test
    public void retentionDaysAndDailyHoursInEditModeSetTheProjectsStorageTotal() throws Exception {
        Recording project = project("Gare", 1, 1);
        // A second camera in zone 1, with its own stream of 2048 kbit/s for 6 h a day.
        Annotation own = ProjectManager.createCamera(context, 1, project.getId(), "b.jpg", 0.5, 0.5, 0.5, 10);
        ProjectCalculations.saveCameraConfig(context, own, new AnnotationStyle(0, true, 25, null, "HD_1080", 2048, 6, 0));
        // A third camera with no stream, counting 0 in the total.
        ProjectManager.createCamera(context, 1, project.getId(), "c.jpg", 0.5, 0.5, 0.5, 10);
        openProject("Gare");
        click(R.id.timeRecordLayout);
        // The dialog is found by its fragment tag.
        DialogFragment days = dialog("TimeRecordDialogFragment");
        ((CircledPicker) days.getView().findViewById(R.id.picker)).setValue(14);
        days.getView().findViewById(R.id.btn_confirm).performClick();
        pump(1500);
        // 14 days of 4096 kbit/s 24 h a day (the project's hours): 590.6 GB; of 2048 kbit/s 6 h a day: 73.8; no stream: 0
        assertEquals("[14|664.4]", rows("SELECT nbrJours, resultat FROM projet"));
        assertTrue(screen(), screen().contains("14 jours d'enregistrement"));
        // The daily hours row is used after the edit switch is turned on.
        click(R.id.editSwitch);
        click(R.id.dailyRecordLayout);
        DialogFragment hours = dialog("DailyRecordDialogFragment");
        ((CircledPicker) hours.getView().findViewById(R.id.dialog_picker_hour)).setValue(12);
        hours.getView().findViewById(R.id.dialog_picker_hour_apply).performClick();
        pump(1500);
        // The report shows the total (RecorderReportJobTest).
        assertEquals("[12|369.1]", rows("SELECT heureEnregistrement, resultat FROM config_defaut, projet"));
        // The camera on the project's default shows no hours, while the other shows its own
        // 6h/24h.
        assertTrue(screen(), screen().contains("12 heures par jour")
                && screen().contains("Caméra\n2 MP, 25 img/s, 4096 kbit/s\nCaméra\n2 MP, 25 img/s, 2048 kbit/s, 6h/24h"));
        // in edit mode a camera without a model is refused; back leaves edit mode, where a camera opens its list
        ((ProfileViewHolder) holder(R.id.projectList, 1)).container.performClick();
        pump(1000);
        // A dialog opens instead of the camera list.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        activity.onBackPressed();
        pump(1000);
        assertFalse(((CompoundButton) activity.findViewById(R.id.editSwitch)).isChecked());
        ((ProfileViewHolder) holder(R.id.projectList, 1)).container.performClick();
        pump(1500);
        // Outside edit mode the same click opens the camera list.
        assertSame(CameraListFragment.class, top().getClass());
    }

    /** A project an earlier session left: one zone, one camera with its stream, dates in days. */
    private Recording project(String name, int createdDay, int changedDay) throws Exception {
        Recording project = ProjectManager.createProject(context, name);
        ProjectManager.updateProjectName(context, project, name);
        ProjectManager.updateProjectType(context, project, true);
        LevelItem zone = ProjectManager.createZone(context, project.getId(), null);
        Annotation camera = ProjectManager.createCamera(context, zone.getId(), project.getId(), "a.jpg", 0.5, 0.5, 0.5, 10);
        // The stream is 4096 kbit/s at 1080p with -1 hours, the project's default.
        ProjectCalculations.saveCameraConfig(context, camera, new AnnotationStyle(0, true, 25, null, "HD_1080", 4096, -1, 0));
        // Dates are written afterwards in milliseconds, at 86400000 ms a day, so each project's
        // place in the list is set by its arguments.
        DatabaseProvider.getProjectDao(context).openDatabase().execSQL("UPDATE projet SET DateCreation = ?, DateMAJ = ? WHERE _id = ?",
                new Object[]{createdDay * 86400000L, changedDay * 86400000L, project.getId()});
        return project;
    }

    private void start(Intent intent) throws Exception {
        // The running activity is torn down before a new one is built, so only one MainActivity is
        // live at a time.
        if (controller != null) controller.pause().stop().destroy();
        // A null intent gives a plain launch; setup takes the activity through create, start and
        // resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        screen = new AppScreen(activity);
        pump(1500);
    }

    private void pump(long millis) throws Exception {
        screen.pump(millis);
    }

    private String screen() {
        return screen.texts();
    }

    private RecyclerView.ViewHolder holder(int list, int position) {
        return screen.holder(list, position);
    }

    private void openProject(String name) throws Exception {
        start(null);
        // The loop has no bound; it ends only when a row carries the name, so the project must be
        // listed.
        for (int i = 0; ; i++) {
            PhotoViewHolder row = (PhotoViewHolder) holder(R.id.recyclerview, i);
            if (row.nameView.getText().toString().equals(name)) {
                row.overlay.performClick();
                pump(1500);
                return;
            }
        }
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        pump(1000);
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String listItems() {
        List<String> names = new ArrayList<>();
        // Items are either Recording projects, listed by name, or header strings, listed as they
        // are.
        for (Object item : ((ProjectListFragment.ProjectAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerview)).getAdapter()).getItems())
            names.add(item instanceof Recording ? ((Recording) item).getName() : (String) item);
        return names.toString();
    }

    private void swipe(int list, int position) throws Exception {
        ItemTouchHelper.Callback touch = AppScreen.touch(activity.findViewById(list));
        // A swipe is fed to the list's touch callback as a selection followed by a swipe towards
        // START, without any real gesture.
        touch.onSelectedChanged(holder(list, position), ItemTouchHelper.ACTION_STATE_SWIPE);
        touch.onSwiped(holder(list, position), ItemTouchHelper.START);
        pump(500);
    }

    /** Drags the row a place at a time to its new place and drops it there. */
    private void drag(int from, int to) throws Exception {
        RecyclerView view = activity.findViewById(R.id.projectList);
        ItemTouchHelper.Callback touch = AppScreen.touch(view);
        // step is -1, 0 or 1; when from equals to, no move is made and the row is dropped where it
        // was.
        int step = Integer.signum(to - from);
        touch.onSelectedChanged(holder(R.id.projectList, from), ItemTouchHelper.ACTION_STATE_DRAG);
        // One onMove per position, each with the holders now at at and at + step, as a drag past
        // each neighbour would produce.
        for (int at = from; at != to; at += step) touch.onMove(view, holder(R.id.projectList, at), holder(R.id.projectList, at + step));
        touch.clearView(view, holder(R.id.projectList, to));
        pump(1000);
    }

    private String rows(String sql) {
        List<String> rows = new ArrayList<>();
        // ORDER BY 1 is appended, so a query passed in must not carry its own ORDER BY, and rows
        // come sorted by their first column.
        try (Cursor cursor = DatabaseProvider.getProjectDao(context).openDatabase().rawQuery(sql + " ORDER BY 1", null)) {
            // Columns are joined with a leading bar that substring(1) drops, and the update clause
            // saves each row and resets the string; a NULL column reads as the text null.
            for (String row = ""; cursor.moveToNext(); rows.add(row.substring(1)), row = "")
                for (int i = 0; i < cursor.getColumnCount(); i++) row += "|" + cursor.getString(i);
        }
        return rows.toString();
    }
}
