/*
 * Drives the app's camera flows end to end under Robolectric. A camera is added to a project from
 * a new photo or an imported picture, and its model, lens and focal length are then chosen in the
 * camera list. setUp seeds preferences, pauses the Choreographer and registers a back camera with
 * CAMERA granted. Each test adds cameras, sensors and a catalogue synced from TestServer as it
 * needs. Steps go through real activities by clicks and activity results. The pump helper always
 * runs the activity held in window, and the stored camera is checked through the DAOs. row, rows
 * and slider turn the stored camera and the screen into short strings, so each assertion compares
 * one whole state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.AppScreen.tap;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import eu.dallevo.android.mpv.view.activities.MainActivity;
import eu.dallevo.android.mpv.view.activities.PhotoActivity;
import unnamed.ProjectHelper.DatabaseProvider;
import unnamed.ProjectHelper.ProjectManager;

/**
 * Issue 10 through the screens: a camera added to a project by a photo or a picture; its model, lens and focal chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraChoiceJobTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Must follow the activity on top, because pump draws only this window and only its animations
     * advance.
     */
    private Activity window;
    /**
     * Set only by the photo test; tilt addresses its events to these two sensors.
     */
    private Sensor accelerometer, compass;

    @Before
    public void setUp() {
        // commit rather than apply, so the values are written before any activity reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("date_derniere_maj", 1L)
                .putBoolean("MPV2_tutorial_general", true).putString("Type_Device", "SMARTPHONE").commit();
        ShadowChoreographer.setPaused(true); // frames only as the clock moves: empty screens pulse for ever
        // The device reports a camera, and CAMERA stays granted unless a test revokes it.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Every test has this back camera; only the first test adds a front one, so the back-only
        // test sees a single camera.
        addCamera(0, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
    }

    @Test
    public void takingAPhotoAddsACameraWithTheDistanceFromTheTilt() throws Exception {
        // This front LIMITED camera is the one the second api call expects to run on
        // Camera2Fragment.
        addCamera(1, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        sensors().addSensor(accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors().addSensor(compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // The catalogue must be synced before the shot, because the list opened afterwards picks a
        // model from it.
        catalogue();
        Recording project = ProjectManager.createProject(context, "Projet");
        openProject();
        // The started request is kept, because shoot answers it with PhotoActivity's result.
        IntentForResult started = fromPlusMenu(R.id.popup_take_photo);
        PhotoActivity photo = startPhoto(started.intent);

        // The back camera on the old API, the front one (LIMITED) on camera2, and back again.
        assertSame(Camera1Fragment.class, api(photo, false));
        assertSame(Camera2Fragment.class, api(photo, true));
        // Switching again returns from the front camera to the back one on the old API.
        assertSame(Camera1Fragment.class, api(photo, true));

        // Held at 1.7 m, tilted 60° from the vertical: 3.4 m; held at 1.8 m: 3.6 m.
        tilt();
        assertEquals(context.getString(R.string.commun_meters, "3.4"), text(photo, R.id.angleTextView));
        // Changes the held height; with the same tilt the expected distance scales with it: 3.4 ×
        // 1.8 / 1.7 = 3.6.
        photo.findViewById(R.id.less_button).performClick();
        // Sent again so that the new height is applied to a fresh reading.
        tilt();

        // The self-timer counts 3, 2, 1 before the shot.
        photo.findViewById(R.id.controles_bouton_retardateur).performClick();
        shutter(photo).performClick();
        // The first count shows after 500 ms; 1000 ms more brings the second.
        pump(500);
        assertEquals("3", text(photo, R.id.countdownText));
        pump(1000);
        assertEquals("2", text(photo, R.id.countdownText));
        // press is false: the timer fires the shutter itself, and shoot only waits for the
        // activity to finish.
        shoot(started, photo, false);

        // Its photo in the project's folder; the distance is measured, so the camera list opens and picks a model.
        Annotation camera = DatabaseProvider.getCameraDao(context).getFirstByProjet(project.getId());
        // The distance measured at 1.8 m is stored as the camera's scale.
        assertEquals(3.6, camera.getScale(), 1e-3);
        assertEquals("projet_" + project.getId(), new File(camera.getTitle()).getParentFile().getName());
        assertTrue(new File(camera.getTitle()).isFile());
        assertSame(CameraListFragment.class, top().getClass());
        // Read as model|focal|lock|lens|place: model 5 at 25 mm, unlocked, with no lens or place
        // yet.
        assertEquals("5|25.0|false|null|null", row(camera));
    }

    @Test
    public void importingAPictureAddsACameraAndAnUnreadableOneIsRefused() throws Exception {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.gallery", "org.gallery.Pick"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        Recording project = ProjectManager.createProject(context, "Projet");
        File picture = new File(context.getCacheDir(), "gare.jpg");
        Files.write(picture.toPath(), jpeg());
        openProject();

        // No provider serves this content URI, so the picture cannot be read: the error toast
        // shows and no camera is stored.
        importPicture(Uri.parse("content://org.gallery/pictures/3"));
        assertEquals(context.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertNull(DatabaseProvider.getCameraDao(context).getFirstByProjet(project.getId()));

        importPicture(Uri.fromFile(picture));
        Annotation camera = DatabaseProvider.getCameraDao(context).getFirstByProjet(project.getId());
        // An imported picture has no measured distance; its camera gets scale 10 and opens
        // DistanceFragment instead of the camera list.
        assertEquals(10, camera.getScale(), 0);
        assertEquals("projet_" + project.getId(), new File(camera.getTitle()).getParentFile().getName());
        assertSame(DistanceFragment.class, top().getClass());
    }

    @Test
    public void theCameraListStoresPlaceModelLensLockFocalAndANewPhoto() throws Exception {
        Annotation camera = openCameraList();
        // No model yet: the first that holds 25 mm is taken, and the place is asked. Rows: chosen *, x can't film at
        // the focal, else the levels reached at 40 m (Recognition, Plate, Identification).
        assertEquals("5|25.0|false|null|null", row(camera));
        assertEquals("CB860ZM* RPI, CM612MOD RPI, CB340IR x, CB450VF x, CD110HD x, CD230VF x", rows(null));
        // Indoors no fixed model holds 25 mm: the outdoor one gives way to the fallback CD110HD, focal untouched.
        filter("Intérieur");
        // The filter stores place 1 and switches to model 1, keeping 25 mm.
        assertEquals("1|25.0|false|null|1", row(camera));
        assertEquals("CD110HD* x, CM612MOD RPI, CB450VF x, CD230VF x", rows(null));

        // A 2.8-12 mm model brings the focal to 12 mm and locks it in its range.
        rows("CB450VF");
        // Row and slider together: model 4 at 12 mm, locked, lens still unset, place 1, range
        // 2.8-12 shown and the switch on.
        assertEquals("4|12.0|true|null|1 2.8-12 true", row(camera) + " " + slider());
        assertEquals("CB450VF* R, CD230VF R, CM612MOD RP, CD110HD x", rows(null));
        // Unlocking clears the range and the lock but keeps 12 mm until the slider moves.
        main.findViewById(R.id.switch_lock).performClick();
        pump(1000);
        assertEquals("4|12.0|false|null|1 - false", row(camera) + " " + slider());
        // The slider's end is 120 mm, the maximum once unlocked.
        slideToTheEnd();
        assertEquals("4|120.0|false|null|1", row(camera));
        // Reloaded, the camera draws its photo at the scale the live preview used (FocaleFragment.setFocale).
        assertEquals(NetworkCalc.attenuation(camera.getScale(), 120, NetworkCalc.CableSize._1_3), camera(camera).getRatio(), 1e-9);
        assertEquals("CB450VF* x, CM612MOD RPI, CD110HD x, CD230VF x", rows(null));
        assertTrue(new File(camera(camera).getAnchor()).isFile());

        // Back warns: the model can't film at 120 mm, the modular one can; chosen, it takes the lens nearest (5-50 mm).
        main.onBackPressed();
        pump(500);
        // The latest dialog is the warning shown by back.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.title_avertissement_camera) + " " + context.getString(R.string.btn_utiliser_cam) + " CM612MOD",
                ((TextView) warning.findViewById(android.R.id.message)).getText() + " " + warning.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The negative button leaves the list open, where CM612MOD is then chosen by hand.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pump(500);
        rows("CM612MOD");
        // Lens 2 is stored, and the slider is locked on its 5-50 mm range.
        assertEquals("6|50.0|true|2|1 5-50 true", row(camera) + " " + slider());

        // A new photo of the camera replaces the former one.
        shadowOf(main).clickMenuItem(R.id.menu_reprendre_photo);
        // The menu item starts PhotoActivity for a result, which shoot answers.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shoot(started, startPhoto(started.intent), true);
        assertTrue(new File(camera(camera).getTitle()).isFile());
        // The earlier photo file is deleted once the new one is stored.
        assertFalse(new File(camera.getTitle()).exists());
        main.onBackPressed();
        pump(500);
        // Opened again, the slider shows the stored focal.
        tap(main.getWindow().getDecorView(), "Caméra");
        pump(1500);
        // Progress is in tenths of a millimetre: 500 is the 50 mm stored here, as 1200 is 120 mm
        // in the no-lens test.
        assertEquals(500, ((DiscreteSeekBar) main.findViewById(R.id.slider_distance)).getProgress());
        // Unlocked, the modular camera's focal is free as any model's: it stays at 120 mm, with the nearest lens.
        main.findViewById(R.id.switch_lock).performClick();
        pump(1000);
        slideToTheEnd();
        assertEquals("6|120.0|false|2|1 - false", row(camera) + " " + slider());
    }

    @Test
    public void withOnlyABackCameraTheSwitchKeepsItAndThePhotoIsTaken() throws Exception {
        ProjectManager.createProject(context, "Projet");
        openProject();
        IntentForResult started = fromPlusMenu(R.id.popup_take_photo);
        PhotoActivity photo = startPhoto(started.intent);
        // No front camera: the switch keeps the back one, on the old API.
        assertSame(Camera1Fragment.class, api(photo, true));
        shoot(started, photo, true);
    }

    @Test
    public void aCameraPermissionDeniedForGoodClosesThePhotoScreen() throws Exception {
        // CAMERA is revoked, so PhotoActivity has to request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ProjectManager.createProject(context, "Projet");
        openProject();
        PhotoActivity photo = startPhoto(fromPlusMenu(R.id.popup_take_photo).intent);
        // "Don't ask again": no rationale to show, and the system denies the request at once.
        photo.onRequestPermissionsResult(shadowOf(photo).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // The activity finishes with a cancelled result instead of asking again.
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(photo).getResultCode());
    }

    @Test
    public void unlockingTheSingleFocalOfAModularCameraWithNoLensTakesTheLongestFocal() throws Exception {
        Annotation camera = openCameraList();
        // No lens in the catalogue: the locked modular camera has the single focal 1.
        DatabaseProvider.getObjectifDao(context).openDatabase().execSQL("DELETE FROM objectif_suggestion");
        rows("CM612MOD");
        assertEquals("1 - true", text(main, R.id.txt_single_value) + " " + slider());
        // Out of 2.8-120 mm once unlocked: the slider goes to 120 mm as the preview does.
        main.findViewById(R.id.switch_lock).performClick();
        // The slider moves at once, before any pump: 1200 is 120 mm.
        assertEquals(1200, ((DiscreteSeekBar) main.findViewById(R.id.slider_distance)).getProgress());
        pump(1000);
        assertEquals("6|120.0|false|null|null", row(camera));
    }

    @Test
    public void aFilterThatLeavesNoModelForTheFocalKeepsTheModel() throws Exception {
        Annotation camera = openCameraList();
        // Indoors with a microphone only the 2.8-12 mm CD230VF is left: the outdoor model stays, first.
        filter("Intérieur", "Micro intégré");
        // Model 5 stays at 25 mm, and place 1 is stored.
        assertEquals("5|25.0|false|null|1", row(camera));
        assertEquals("CB860ZM* RPI, CD230VF x", rows(null));
    }

    private void openProject() throws Exception {
        window = main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pump(1000);
        ((RecyclerView) main.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.overlay).performClick();
        pump(1500);
    }

    /** A project whose camera was photographed 40 m from the scene; a tap on it. */
    private Annotation openCameraList() throws Exception {
        catalogue();
        Recording project = ProjectManager.createProject(context, "Projet");
        // The photo is written in the project's own folder.
        File photo = new File(ProjectHelper.FileHelper.getProjectDirectory("projet_" + project.getId()), "a.jpg");
        Files.write(photo.toPath(), jpeg());
        Annotation camera = ProjectManager.createCamera(context, ProjectManager.createZone(context, project.getId(), null).getId(),
                project.getId(), photo.getPath(), 0.5, 0.5, 0.5, 40);
        openProject();
        tap(main.getWindow().getDecorView(), "Caméra");
        pump(1500);
        assertSame(CameraListFragment.class, top().getClass());
        return camera;
    }

    /** Camera models, lenses and filters from the app's sync with the servlet stand-in. */
    private void catalogue() throws Exception {
        TestServer.start();
        // A plain activity hosts the sync calls and is the window drawn while they run.
        Activity host = window = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> synced = new ArrayList<>();
        Callback<Void> callback = new Callback<Void>() {
            public void onSuccess(Void result) { synced.add("ok"); }
            public void onError(String error) { synced.add(error); }
        };
        ProjectHelper.syncCameras(host, null, null, callback);
        ProjectHelper.syncObjectifs(host, null, null, callback);
        ProjectHelper.syncFilters(host, null, null, callback);
        // Passes only when all three report success; an error adds its message instead, so the
        // wait fails after 10 s.
        waitFor(() -> synced.equals(List.of("ok", "ok", "ok")));
    }

    private IntentForResult fromPlusMenu(int item) throws Exception {
        // The add button opens a popup, whose item is then clicked in the latest popup window.
        main.findViewById(R.id.addFab).performClick();
        pump(500);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private void importPicture(Uri picture) throws Exception {
        // Answers the import's started request as a picker would, with the picture's URI as data.
        shadowOf(main).receiveResult(fromPlusMenu(R.id.popup_import_photo).intent, Activity.RESULT_OK, new Intent().setData(picture));
        pump(1500);
    }

    private void filter(String... places) throws Exception {
        // The filter popup is taken to be the latest popup window, which the camera list opened.
        View filters = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (String place : places) tap(filters, place);
        tap(filters, context.getString(R.string.ok));
        pump(1000);
    }

    private void slideToTheEnd() throws Exception {
        View bar = main.findViewById(R.id.slider_distance);
        long t = SystemClock.uptimeMillis();
        int[] moves = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Down at mid-width, then move and up at the right edge, 50 ms apart, which drags the
        // thumb to the maximum.
        for (int i = 0; i < 3; i++) bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, moves[i], bar.getWidth() / (i == 0 ? 2f : 1f), bar.getHeight() / 2f, 0));
        pump(1000);
    }

    private PhotoActivity startPhoto(Intent intent) throws Exception {
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        window = photo;
        pump(500);
        return photo;
    }

    private static View shutter(PhotoActivity photo) {
        ArrayList<View> found = new ArrayList<>();
        // The shutter is found by its content description, the capture string.
        photo.getWindow().getDecorView().findViewsWithText(found, photo.getString(R.string.capture), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** Takes the photo (or waits for it) and hands the result to the app. */
    private void shoot(IntentForResult started, PhotoActivity photo, boolean press) throws Exception {
        if (press) shutter(photo).performClick();
        // Waits up to 10 s of wall time while pumping, long enough for the self-timer to run out.
        waitFor(photo::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        // Hands PhotoActivity's result to MainActivity as the answer to the started request, and
        // makes MainActivity the drawn window again.
        shadowOf(window = main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
        pump(1500);
    }

    /** Gravity at 60° from the screen's normal (its cosine 1/2); the screen reads the sensors at most every 250 ms. */
    private void tilt() throws Exception {
        Thread.sleep(300);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[]{0, 30, -40}).build());
        // With x and y at 6.416 and z at 3.704, the vector's length is about 9.80, Earth's
        // gravity.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{6.416f, 6.416f, 3.704f}).build());
    }

    private Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The camera screen's fragment, after a tap on the switch button or not. */
    private Class<?> api(PhotoActivity photo, boolean switchCamera) throws Exception {
        if (switchCamera) photo.findViewById(R.id.controles_bouton_changer_camera).performClick();
        pump(300);
        // PhotoActivity's camera fragment is read from the framework fragment manager, not the
        // support one.
        return photo.getFragmentManager().findFragmentById(R.id.fl_camera).getClass();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The model list (name, * chosen, then x or its levels); with a name, ticks that model's radio button. */
    private String rows(String choose) throws Exception {
        RecyclerView list = main.findViewById(R.id.liste_camera);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ProductViewHolder row = (ProductViewHolder) list.findViewHolderForAdapterPosition(i);
            // Every row is read through findViewHolderForAdapterPosition, so the whole list must
            // be laid out on screen.
            if (row.nameText.getText().toString().equals(choose)) row.selectRadio.performClick();
            rows.add(row.nameText.getText() + (row.selectRadio.isChecked() ? "* " : " ") + (row.overlay.getVisibility() == View.VISIBLE ? "x"
                    : (row.iconFirst.isEnabled() ? "R" : "") + (row.iconSecond.isEnabled() ? "P" : "") + (row.iconThird.isEnabled() ? "I" : "")));
        }
        // Pumps only after a choice, so the app stores it before the next check.
        if (choose != null) pump(1000);
        return String.join(", ", rows);
    }

    /** The focal range the slider shows ("-" when free) and the lock switch. */
    private String slider() {
        String min = text(main, R.id.txt_min_value);
        // An empty minimum means no range, shown as "-".
        return (min.isEmpty() ? "-" : min + "-" + text(main, R.id.txt_max_value)) + " " + ((CompoundButton) main.findViewById(R.id.switch_lock)).isChecked();
    }

    /** model|focal|lock|lens|place of the camera. */
    private String row(Annotation camera) {
        Annotation row = camera(camera);
        return row.getDocumentIndex() + "|" + row.getStartValue() + "|" + row.isVisible() + "|" + row.getColorIndex() + "|" + row.getGroupId();
    }

    private Annotation camera(Annotation camera) {
        // Reads the row again by id, so changes made through the screens show up.
        return DatabaseProvider.getCameraDao(context).getById(camera.getId());
    }

    /** A camera of the device (0 facing back, 1 front), as camera2 and the old API both report it. */
    private void addCamera(int id, int level) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, id == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        // camera2 sees the camera by its id string; ShadowCamera below registers the same id for
        // the old API.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(String.valueOf(id), characteristics);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(id, info);
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    private static byte[] jpeg() {
        // A 1600 × 900 picture in one colour, saved as JPEG at quality 90, gives a readable photo
        // for imports and project cameras.
        Bitmap picture = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Runs the app, the window on top drawn as on a device. */
    private void pump(long millis) throws Exception {
        // A new AppScreen on every call, so pump follows window as it changes.
        new AppScreen(window).pump(millis);
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // Pumps 100 ms of app time per try until the condition holds or 10 s of wall time pass;
        // the assert below then reports a timeout.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) pump(100);
        assertTrue(condition.getAsBoolean());
    }
}
