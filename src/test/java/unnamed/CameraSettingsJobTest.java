/*
 * Robolectric tests that drive the real app through its screens, so each check covers the database
 * helpers, the fragments and their dialogs together. Every test builds its data first in setUp:
 * two models, one project, one zone and three cameras, each with a real JPEG on disk. openProject
 * or one of its wrappers then starts MainActivity and reaches a screen by tapping visible texts.
 * Because lists and photos load in the background, every step ends with idle or await, which
 * advance the paused main looper before anything is asserted. tearDown closes the activity. The
 * last test calls BitrateTable directly and never opens the app.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.AppScreen.find;
import static unnamed.AppScreen.tap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import eu.dallevo.android.mpv.view.activities.ImageViewerActivity;
import eu.dallevo.android.mpv.view.activities.MainActivity;
import eu.dallevo.android.mpv.view.widgets.CircledPicker;
import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Issue 10, from the project screen: stream settings of a camera and their copy to the zone's other cameras, the
 * distance set on the photo, the model's analysis sheet and a product photo shown full screen; and the bitrate
 * table the settings rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsJobTest {

    /**
     * The shared application context, used both to build the fixtures and to read back what the
     * screens saved.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Recording project;
    /**
     * The cameras in creation order; index 0 is the camera the tests open through its "Caméra"
     * label and whose stored rows they check.
     */
    private final List<Annotation> cameras = new ArrayList<>();
    /**
     * Stays null until openProject runs; tearDown relies on that to skip tests that never start
     * the app.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** A project with one zone and three cameras: two on a 2.8-12 mm model (2 MP at 25 img/s, 4 MP at 20), one on a
     *  16-40 mm model that takes only 2 MP. */
    @Before
    public void setUp() throws Exception {
        // commit() writes synchronously, so both values are stored before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("date_derniere_maj", 1).putBoolean("MPV2_tutorial_general", true).commit();
        model(1, "CD230VF", 2.8, 12, "2:25;4:20");
        model(2, "CB1640", 16, 40, "2:25");
        // The project's name is the text that openProject later waits for and taps in the list.
        project = ProjectHelper.ProjectManager.createProject(context, "Nouveau projet...");
        ProjectHelper.ProjectManager.updateProjectType(context, project, true);
        LevelItem zone = ProjectHelper.ProjectManager.createZone(context, project.getId(), null);
        for (int model : new int[]{1, 1, 2}) {
            // A photo file is written into the project's folder before the camera points at it,
            // and each file gets a distinct name from the current list size: ma_photo_0,
            // ma_photo_1 and ma_photo_2.
            Annotation camera = ProjectHelper.ProjectManager.createCamera(context, zone.getId(), project.getId(),
                    jpeg(ProjectHelper.FileHelper.getProjectDirectory("projet_" + project.getId()), "ma_photo_" + cameras.size()),
                    0.5, 0.5, 0.5, 10);
            // The model is read back from the DAO rather than taken from model()'s return value,
            // so each camera gets the stored row.
            ProjectHelper.ProjectCalculations.modifyCamera(context, camera, dao().findById(model), true);
            cameras.add(camera);
        }
    }

    /** The screens register their receivers with the app-wide LocalBroadcastManager: closing the app drops them. */
    @After
    public void tearDown() {
        // Null when the test never started the app, as in the bitrate test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the app and taps the project in the list. */
    private void openProject() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when the first await looks for the project name.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The project list fills in asynchronously, so the name is awaited rather than expected
        // right away.
        await(() -> find(root(), project.getName()) != null);
        tap(root(), project.getName());
        // Both conditions are needed: the fragment can be on top before its camera rows, labelled
        // "Caméra", are bound.
        await(() -> top() instanceof ProjectDetailFragment && find(root(), "Caméra") != null);
    }

    /** Starts the app, opens the project in edit mode and taps its first camera: its stream settings. */
    private void openSettings() {
        openProject();
        ((CompoundButton) activity.findViewById(R.id.editSwitch)).setChecked(true);
        // Edit mode must be on before the tap, because with it off the same tap opens the model
        // list (see openCameraList).
        idle();
        tap(root(), "Caméra");
        await(() -> top() instanceof CameraSettingsFragment);
        // A second idle lets the screen's delayed picker listeners attach before any pick() call.
        idle();
    }

    @Test
    public void streamSettingsAreSavedAndCopiedToTheCamerasThatTakeThem() {
        openSettings();
        // The largest resolution at its highest frame rate, with the table's bitrate; daily hours from the project.
        assertShown("4 Mpx", "20", "7000 kbit/s", "Auto");
        pick(R.id.camera_config_reso, "2 Mpx");
        // Choosing 2 Mpx moves the frame rate to that format's 25 img/s. The bitrate, 4400,
        // matches the 1080p band from 23 img/s up in the last test.
        assertShown("25", "4400 kbit/s");
        pick(R.id.camera_config_ips, "12");
        // 12 img/s falls in the 8 to 12 band, which gives 2100 for 1080p in the last test.
        assertShown("2100 kbit/s");
        pick(R.id.camera_config_reso, "4 Mpx");
        pick(R.id.camera_config_ips, "15");
        assertShown("5500 kbit/s");
        activity.findViewById(R.id.camera_config_record).performClick();
        idle();
        // The hours picker is a DialogFragment found by its tag. Setting the value and pressing
        // apply is the only way the label changes to "12 heures".
        DialogFragment hours = dialog("DailyRecordDialogFragment");
        ((CircledPicker) hours.getDialog().findViewById(R.id.dialog_picker_hour)).setValue(12);
        hours.getDialog().findViewById(R.id.dialog_picker_hour_apply).performClick();
        idle();
        assertShown("12 heures");

        // With the zone-wide box ticked, the save button opens the copy dialog instead of leaving
        // the screen.
        activity.findViewById(R.id.camera_config_appliquer_tout_chapitre).performClick();
        activity.findViewById(R.id.btn_fab_apply).performClick();
        idle();
        DialogFragment copy = dialog("CopierReglageDialogFragment");
        View copyView = copy.getDialog().getWindow().getDecorView();
        // The summary line repeats the values picked above: 4 MP, 15 img/s, 5500 kbit/s and 12 of
        // 24 hours.
        assertNotNull(find(copyView, "4 MP, 15 img/s, 5500 kbit/s, 12h/24h"));
        LinearLayout targets = copy.getDialog().findViewById(R.id.fc_dialog_copie_parametres_details);
        // One checkbox for each other camera in the zone: the second one (same model) and the
        // third (2 MP model).
        assertEquals(2, targets.getChildCount());
        CheckBox sameModel = (CheckBox) targets.getChildAt(0), twoMegapixelsOnly = (CheckBox) targets.getChildAt(1);
        assertEquals("Repère 02 - \"Caméra\"", sameModel.getText().toString());
        assertTrue(sameModel.isEnabled());
        // 4 MP is more than the second model takes: that camera can't be chosen.
        assertFalse(twoMegapixelsOnly.isEnabled());
        // performClick toggles the box, so this assumes it starts unchecked.
        sameModel.performClick();
        twoMegapixelsOnly.setChecked(true); // even checked, a camera that refuses the settings gets none
        copy.getDialog().findViewById(R.id.copie_fab_apply).performClick();
        await(() -> top() instanceof ProjectDetailFragment);

        // Cameras 0 and 1 share model 1, so both carry the same row: 4 MP stored as QUARTE_MP, 15
        // img/s, 5500 kbit/s, 12 h and H264.
        for (int i = 0; i < 2; i++) {
            AnnotationStyle saved = ProjectHelper.DatabaseProvider.getCameraConfigDao(context).findById(cameras.get(i).getId());
            assertEquals("QUARTE_MP", saved.getResolution());
            assertArrayEquals(new int[]{15, 5500, 12, VideoCodec.H264.ordinal()},
                    new int[]{saved.getIps(), saved.getDebit(), saved.getRecordingTime(), saved.getEncoding()});
        }
        // The third camera has no config row at all, even though its box was checked.
        assertNull(ProjectHelper.DatabaseProvider.getCameraConfigDao(context).findById(cameras.get(2).getId()));

        // Opened again, the screen shows the stored settings; back to "auto" hours, saved without copy.
        await(() -> find(root(), "Caméra") != null);
        tap(root(), "Caméra");
        await(() -> top() instanceof CameraSettingsFragment);
        idle();
        assertShown("4 Mpx", "15", "5500 kbit/s", "12 heures");
        activity.findViewById(R.id.camera_config_record_reset).performClick();
        activity.findViewById(R.id.btn_fab_apply).performClick();
        await(() -> top() instanceof ProjectDetailFragment);
        // The reset stores -1 as the recording time. The other values are not checked here.
        assertEquals(-1, ProjectHelper.DatabaseProvider.getCameraConfigDao(context).findById(cameras.get(0).getId()).getRecordingTime());
    }

    @Test
    public void theSettingsScreenLeavesWhenTheModelListsNoResolution() throws Exception {
        // Set on a former model, the camera's settings stay stored.
        ProjectHelper.ProjectCalculations.saveCameraConfig(context, cameras.get(0), config("HD_1080", 25));
        Resolution bare = model(3, "CD000", 2.8, 2.8, "");
        // A model whose resolution string is empty gives the settings screen nothing to offer.
        ProjectHelper.ProjectCalculations.modifyCamera(context, cameras.get(0), bare, false);
        openProject();
        ((CompoundButton) activity.findViewById(R.id.editSwitch)).setChecked(true);
        idle();
        tap(root(), "Caméra");
        // Instead of the settings fragment, a plain dialog opens; ShadowDialog tracks the latest
        // one shown.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(R.string.parametres_fiche_manquante)));
        ShadowDialog.getLatestDialog().dismiss();
        await(() -> top() instanceof ProjectDetailFragment);
        // Leaving through the dialog does not delete or overwrite the camera's stored settings.
        assertEquals(25, ProjectHelper.DatabaseProvider.getCameraConfigDao(context).findById(cameras.get(0).getId()).getIps());
    }

    @Test
    public void settingsThatTheCamerasNewModelCantTakeGiveWayToItsOwn() {
        // Stored at 4 MP, then the camera gets the model that takes only 2 MP: the screen shows that model's defaults.
        ProjectHelper.ProjectCalculations.saveCameraConfig(context, cameras.get(0), config("QUARTE_MP", 20));
        // Model 2 lists only 2 MP, so the stored QUARTE_MP config no longer fits the camera.
        ProjectHelper.ProjectCalculations.modifyCamera(context, cameras.get(0), dao().findById(2), false);
        openSettings();
        // These are the same values that picking 2 Mpx gives in the first test: 25 img/s and 4400
        // kbit/s.
        assertShown("2 Mpx", "25", "4400 kbit/s");
    }

    @Test
    public void theDistanceIsSetOnThePhotoWithTheSliderAndAPinch() {
        openCameraList();
        // The menu item is clicked through the activity shadow; no menu has to be opened first.
        shadowOf(activity).clickMenuItem(R.id.menu_change_distance);
        await(() -> top() instanceof DistanceFragment && dialog("TutorialDialogFragment") != null);
        idle();
        dialog("TutorialDialogFragment").dismiss();
        idle();
        // Dismissing the distance tutorial records this preference as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("MPV2_tutorial_distance", false));
        // 10 m is the depth the screen starts from, before any touch.
        assertShown("Profondeur : 10 m");
        // The screen is ready once its blurred photo shows.
        await(() -> ((ImageView) activity.findViewById(R.id.photo_view)).getDrawable() != null);

        // The slider pulled to its left end (1 m), then two steps of fingers closing on the photo: 3 m.
        DiscreteSeekBar slider = activity.findViewById(R.id.distance_seekbar);
        // The slider must be laid out and visible, or the touch events below would land on a view
        // of zero size.
        assertTrue("slider on screen", slider.getGlobalVisibleRect(new android.graphics.Rect()));
        long t = SystemClock.uptimeMillis();
        // The press starts at mid-width and is released at x = 0, dragging the slider to its
        // minimum.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 0, 20, 0));
        assertShown("Profondeur : 1 m");
        View overlay = activity.findViewById(R.id.distance_canvas_overlay);
        touch(overlay, MotionEvent.ACTION_DOWN, 100);
        // Two fingers start 200 px apart, then close to 190 and 180; the first finger stays at x =
        // 100.
        for (int gap : new int[]{200, 190, 180}) {
            touch(overlay, MotionEvent.ACTION_MOVE, 100, gap);
        }
        touch(overlay, MotionEvent.ACTION_UP, 100);
        assertShown("Profondeur : 3 m");

        activity.findViewById(R.id.save_distance_fab).performClick();
        // Saving returns to the camera list, whose row shows the new distance once reloaded.
        await(() -> top() instanceof CameraListFragment && find(root(), "Distance : 3 m") != null);
        // The value is stored as the camera's scale and compared with a delta of 0.
        assertEquals(3, ProjectHelper.DatabaseProvider.getCameraDao(context).getById(cameras.get(0).getId()).getScale(), 0);
    }

    @Test
    public void theDistanceScreenCanBeLeftBeforeItsPhotoIsRead() {
        openCameraList();
        // The photo's decode is held back until the screen is gone.
        List<Runnable> decodes = new ArrayList<>();
        // Each AsyncTask runnable is collected in the list instead of running, so the photo cannot
        // load while the screen is up.
        ShadowPausedAsyncTask.overrideExecutor(decodes::add);
        shadowOf(activity).clickMenuItem(R.id.menu_change_distance);
        await(() -> top() instanceof DistanceFragment && dialog("TutorialDialogFragment") != null);
        // The default executor is restored at once, so later tasks in this test run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        dialog("TutorialDialogFragment").dismiss();
        idle();
        activity.findViewById(R.id.save_distance_fab).performClick();
        await(() -> top() instanceof CameraListFragment);
        idle();
        // The held decodes run only after the distance screen has gone.
        decodes.forEach(Runnable::run);
        idle();
        // The late decode must neither crash nor change the screen: the camera list stays on top.
        assertTrue(top() instanceof CameraListFragment);
    }

    @Test
    public void eachPinchOnThePhotoStartsFromTheFocalTheLastOneLeft() {
        openCameraList();
        // Pinches here go to the preview on the camera list screen, not to the distance screen.
        View preview = activity.findViewById(R.id.fragment_preview_view);
        // Fingers 200 px apart closing to 100 px halve the 12 mm focal; the second finger is lifted first.
        pinch(preview, 200, 100);
        assertEquals(6, ProjectHelper.DatabaseProvider.getCameraDao(context).getById(cameras.get(0).getId()).getStartValue(), 0);
        // A pinch that starts and ends 100 px apart changes nothing. It starts from the stored 6,
        // so 6 stays; had it restarted from 12, the result would differ.
        pinch(preview, 100, 100);
        assertEquals(6, ProjectHelper.DatabaseProvider.getCameraDao(context).getById(cameras.get(0).getId()).getStartValue(), 0);
    }

    @Test
    public void theInfoSheetTellsWhatAModelCanAnalyseAndAProductPhotoOpensFullScreen() {
        openCameraList();
        // 12 mm at 10 m on a 4.8 mm sensor sees 4 m: 2688 px give 672 px/m, every analysis.
        sheetOf("CD230VF", R.id.row_item_icons_container);
        assertShown(context.getString(R.string.cameras_status_saved_and_updated), "Reconnaissance", "Lecture de plaque", "Identification");
        // 12 mm is out of the 16-40 mm range.
        Fragment info = sheetOf("CB1640", R.id.row_item_icons_container);
        assertShown(context.getString(R.string.cameras_status_no_saved));
        // A disabled icon and a hidden "Identification" label both show the model cannot cover the
        // focal length.
        assertFalse(info.getView().findViewById(R.id.icon_cam_s).isEnabled());
        assertFalse(find(root(), "Identification").isShown());

        // Passing 0 clicks the row itself, which opens the product sheet instead.
        Fragment sheet = sheetOf("CB1640", 0);
        assertTrue(sheet instanceof ProductDetailFragment);
        View photo = sheet.getView().findViewById(R.id.layous_imageDetail_imageView);
        long t = SystemClock.uptimeMillis();
        // Two press-and-release pairs 100 ms apart, each press held 30 ms, make a double tap on
        // the photo.
        for (int i = 0; i < 2; i++) {
            photo.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, 50, 50, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 30, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        // The viewer is not launched by Robolectric. Its intent is taken from the shadow and
        // started by hand with the same extras.
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), full.getComponent().getClassName());
        Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class, full).setup().get();
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) viewer.findViewById(R.id.touch_image_view)).getDrawable();
        // The bitmap shown full screen has the same width as the photo view on the sheet.
        assertEquals(photo.getWidth(), shown.getBitmap().getWidth());
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void theBitrateFollowsTheResolutionAndTheFrameRateBand() {
        // Each frame rate sits at a band edge: 0 gives 0, 1 to 2 give 250, 3 to 7 give 1200, 8 to
        // 12 give 2100, 13 to 17 give 2800, 18 to 22 give 3400, and 23 and up give 4400.
        int[] fps = {0, 1, 2, 3, 7, 8, 12, 13, 17, 18, 22, 23, 30};
        int[] hd1080 = {0, 250, 250, 1200, 1200, 2100, 2100, 2800, 2800, 3400, 3400, 4400, 4400};
        for (int i = 0; i < fps.length; i++) {
            assertEquals("1080p at " + fps[i], hd1080[i], (int) BitrateTable.bitrateFor(Resolution2.HD_1080, fps[i]));
        }
        // Every format a model can list has its bitrates; the picker offers each value once, highest first.
        List<Integer> offered = BitrateTable.allBitrates();
        for (Resolution2 format : Resolution2.values()) {
            assertTrue(offered.contains(BitrateTable.bitrateFor(format, 25)));
        }
        assertEquals(12000, (int) offered.get(0));
        assertEquals(0, (int) offered.get(offered.size() - 1));
        // A strict decrease proves both the order and that no value appears twice.
        for (int i = 1; i < offered.size(); i++) {
            assertTrue(offered.get(i - 1) > offered.get(i));
        }
    }

    // ---------------------------------------------------------------- fixtures and screen helpers

    private CameraSuggestionDao dao() {
        return ProjectHelper.DatabaseProvider.getCameraModelDao(context);
    }

    /**
     * The model's photo is written under images/cam and named after its reference. The row is read
     * back, so callers get what the DAO stores.
     */
    private Resolution model(int id, String ref, double fMin, double fMax, String resolutions) throws Exception {
        String photo = jpeg(ProjectHelper.FileHelper.getProjectDirectory("images/cam"), ref);
        dao().insertSuggestion(new Resolution(id, ref, 1100 + id, fMin, fMax, true, true, photo, "<p>" + ref + "</p>", true, true,
                4.8, 3.6, false, resolutions));
        return dao().findById(id);
    }

    /**
     * Always builds a row for cameras.get(0): 4400 kbit/s, a recording time of -1 and H264. Only
     * the format and frame rate vary.
     */
    private AnnotationStyle config(String resolution, int ips) {
        return new AnnotationStyle(cameras.get(0).getId(), true, ips, null, resolution, 4400, -1, VideoCodec.H264.ordinal());
    }

    private static String jpeg(File folder, String name) throws Exception {
        File file = new File(folder, name + ".jpg");
        // A blank 640×480 RGB image is enough for the decoders. The file exists before its path is
        // stored in any row.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.getPath();
    }

    /** Opens the project and, edit mode off, taps the first camera: its model list. */
    private void openCameraList() {
        openProject();
        tap(root(), "Caméra");
        // The wait needs the second model's reference, "CB1640", so the whole list is bound and
        // not just its first row.
        await(() -> top() instanceof CameraListFragment && find(root(), "CB1640") != null);
        idle();
    }

    /** Taps a model's row (0) or one of its views, and returns what the bottom sheet then shows. */
    private Fragment sheetOf(String ref, int viewId) {
        // find returns the view showing the text. Walking up to the RecyclerView's direct child
        // gives the full row, whose click or inner views are then used.
        View row = find(activity.findViewById(R.id.liste_camera), ref);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
        idle();
        // The sheet lives in the top fragment's child manager; this is null if nothing opened.
        return top().getChildFragmentManager().findFragmentById(R.id.bottom_sheet);
    }

    private void pick(int pickerId, String label) {
        Spinner spinner = activity.findViewById(pickerId).findViewById(R.id.spinner);
        // Every position is scanned, so with duplicate labels the last match wins. Items are
        // compared with String.equals.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        idle();
        // Fails when no item matched, since the selection then stays where it was.
        assertEquals(label, spinner.getSelectedItem());
    }

    /** A one- or two-finger touch on the view at x, the second finger gap px to the right. */
    private static void touch(View view, int action, float x, int... gap) {
        // With no gap this builds one pointer, and with a gap two. Only gap[0] is read.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[gap.length + 1];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[gap.length + 1];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? 0 : gap[0]);
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, so each event stands alone. Precision is 1 and
        // the source, device and flags are all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers on the view, from one gap to the other, lifted the second first. */
    private static void pinch(View view, int from, int to) {
        touch(view, MotionEvent.ACTION_DOWN, 100);
        touch(view, MotionEvent.ACTION_MOVE, 100, from);
        touch(view, MotionEvent.ACTION_MOVE, 100, to);
        // The pointer index is shifted into the action bits, so pointer 1 (the second finger) is
        // lifted while pointer 0 stays down.
        touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, to);
        touch(view, MotionEvent.ACTION_UP, 100);
        idle();
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private Fragment top() {
        // The fragment in the main container is the screen the tests compare against fragment
        // classes.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private DialogFragment dialog(String tag) {
        // Null when no fragment has the tag; callers either await it or dismiss it right away.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void assertShown(String... texts) {
        for (String text : texts) {
            View view = find(root(), text);
            // find alone is not enough: the view must also be shown, so texts on hidden views fail
            // the check.
            assertTrue("\"" + text + "\" on screen", view != null && view.isShown());
        }
    }

    /** Runs the main looper a second ahead (the settings screen listens to its pickers after 500 ms). */
    private static void idle() {
        // One second of looper time covers the settings screen's 500 ms listener delay with time
        // to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds; background loads run on their own threads. */
    private static void await(BooleanSupplier condition) {
        // At most 200 rounds of 100 ms looper time (about 20 s), each followed by a 25 ms real
        // sleep that lets background threads finish.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A condition still false after the last round fails the test here, with no message.
        assertTrue(condition.getAsBoolean());
    }
}
