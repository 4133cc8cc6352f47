/*
 * Runs the project calculations directly against the app's database under Robolectric, with no
 * screen involved. Each test builds its data through the fixture methods at the end. hdProject
 * makes an HD project with a retention in days, and camera adds a camera to a zone. configure
 * saves a camera's stream and asserts that the save succeeded, and insertRecorder writes recorder
 * rows straight into mpv_enregistreur. Results are read back from the calculation methods or
 * through the DAOs, so each test depends on the order in which it stores cameras, configurations
 * and recorders.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the project jobs rest on, where the job tests don't reach them: disks and PoE switches of
 * a project, the recorder that fits it, the stream configurations a camera model takes, the camera
 * choice and a zone's removal.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storageDisksAndSwitchesFollowTheProjectsCameras() throws Exception {
        Recording project = hdProject(180);
        LevelItem zone = ProjectHelper.ProjectManager.createZone(context, project.getId(), null);
        // 24 h a day by the project's default (-1), 12 h a day, and one camera without a configuration.
        configure(camera(project, zone), Resolution2.HD_1080, 25, 4400, -1);
        configure(camera(project, zone), Resolution2.QUARTE_MP, 20, 2048, 12);
        // This camera gets no saved stream, so it adds nothing to the two storage figures the
        // first assertion is built from.
        camera(project, zone);

        // 180 days: 4400 kbit/s 24 h a day = 8157.3 GB, 2048 kbit/s 12 h a day = 1898.4 GB.
        assertEquals(disks(DriveModel.DD8000, 1, DriveModel.DD2000, 1),
                ProjectHelper.ProjectCalculations.computeDisksNeeded(context, project));
        // A recorder taking disks of 4 TB at most.
        insertRecorder(7, "NV2-08P", true, 3, 8, 80, 8, 4096, "");
        // Setting recorder 7 limits the largest disk the calculation may pick, so the same 10055.7
        // GB (8157.3 + 1898.4) is now expected as two 4 TB disks and one 2 TB disk instead of one
        // 8 TB disk.
        ProjectHelper.ProjectUpdater.updateProjectRecorder(context, project, 7);
        assertEquals(disks(DriveModel.DD4000, 2, DriveModel.DD2000, 1),
                ProjectHelper.ProjectCalculations.computeDisksNeeded(context, project));

        // An analog project stores nothing here and needs no PoE switch.
        ProjectHelper.ProjectManager.updateProjectType(context, project, false);
        // Index 2 of the stats array is read as the storage figure; once the project is analog it
        // is 0.0, and the disk map is empty rather than null.
        assertEquals(0.0, (Double) ProjectHelper.ProjectCalculations.computeProjectStats(context, project)[2], 0);
        assertTrue(ProjectHelper.ProjectCalculations.computeDisksNeeded(context, project).isEmpty());
        assertEquals(0, ProjectHelper.ProjectCalculations.computePoeSwitches(context, project));
    }

    @Test
    public void theRecorderIsTheSmallestThatTakesTheInputsBitrateAndResolution() throws Exception {
        // Recorder 1 is not HD and allows 0 Mbit/s; none of the assertions expect it to be chosen.
        insertRecorder(1, "DV1-08", false, 1, 8, 0, 1, 4096, "");
        insertRecorder(2, "NV2-04P", true, 3, 4, 40, 8, 6144, "");
        insertRecorder(3, "NV2-08P", true, 2, 8, 80, 8, 8192, "8x4.0;4x8.0");
        insertRecorder(4, "NV3-16P", true, 3, 16, 160, 12, 8192, "");
        // Channels by resolution with an empty list: this one takes nothing.
        insertRecorder(5, "NV2-16", true, 2, 16, 160, 8, 8192, "");
        Recording project = hdProject(7);
        LevelItem zone = ProjectHelper.ProjectManager.createZone(context, project.getId(), null);
        // Five cameras: the 4-input recorder doesn't fit; the 8-input one takes 8 cameras up to 4 MP.
        List<Annotation> cameras = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            cameras.add(configure(camera(project, zone), Resolution2.HD_1080, 25, 4400, -1));
        }
        // Five cameras at 4400 kbit/s total 22000 kbit/s, far under recorder 3's 80 Mbit/s, on 5
        // of its 8 inputs; recorder 2 has only 4 inputs, so 3 is the smallest that fits.
        assertEquals(3, ProjectHelper.ProjectCalculations.verifyProjectRecorder(context, project).getId());

        // One 8 MP camera among five: only 4 channels take 8 MP there, so the 16-input one is needed.
        configure(cameras.get(0), Resolution2.QUATRE_K, 15, 12000, -1);
        assertEquals(4, ProjectHelper.ProjectCalculations.verifyProjectRecorder(context, project).getId());
        // The choice is also stored on the project object, so getRecorderId now returns 4.
        assertEquals(4, (int) project.getRecorderId());

        // Above every recorder's bitrate: the recorder set stays.
        for (Annotation camera : cameras) {
            configure(camera, Resolution2.QUATRE_K, 25, 40000, -1);
        }
        // Five cameras at 40000 kbit/s make 200000 kbit/s, beyond the 160 Mbit/s of the largest
        // recorder, so verifyProjectRecorder returns the recorder already set.
        assertEquals(4, ProjectHelper.ProjectCalculations.verifyProjectRecorder(context, project).getId());
        // 22 equals the 22000 kbit/s of five 4400 kbit/s streams, expressed in Mbit/s; recorder 5
        // still refuses because its channel list is empty.
        assertFalse(ProjectHelper.DatabaseProvider.getRecorderDao(context).findById(5).isEligible(5, Resolution2.HD_1080, 22));
    }

    @Test
    public void aCameraTakesOnlyAListedResolutionUpToItsFrameRate() {
        // The model lists two entries; the assertions show QUARTE_MP accepted up to 20 fps and
        // refused above, so each entry bounds the frame rate of one resolution.
        Resolution model = model(1, "CD230VF", 2.8, 12, false, "2:25;4:20", true, false);
        assertTrue(valid(model, Resolution2.QUARTE_MP, 20));
        assertFalse(valid(model, Resolution2.QUARTE_MP, 21));
        // A frame rate of 0 is refused.
        assertFalse(valid(model, Resolution2.HD_1080, 0));
        // A null model gives false rather than an exception.
        assertFalse(valid(null, Resolution2.HD_1080, 25));
        // An empty resolution list accepts nothing.
        assertFalse(valid(model(2, "CD000", 2.8, 2.8, false, "", true, false), Resolution2.HD_1080, 25));
        // A list that can't be read past its first entry stays unreadable when asked again.
        Resolution broken = model(3, "CD000", 2.8, 2.8, false, "2:25;4", true, false);
        assertFalse(valid(broken, Resolution2.HD_1080, 25));
        assertFalse(valid(broken, Resolution2.HD_1080, 25));
    }

    @Test
    public void cameraChoiceFollowsPlaceAndFocal() throws Exception {
        // Model 1 is indoor only from 2.8 to 12 mm, model 2 outdoor only from 16 to 40 mm, model 3
        // is modular with no focal range, and model 4 covers 20 to 40 mm in both places but lists
        // no resolution.
        insertModel(model(1, "CD230VF", 2.8, 12, false, "2:25", true, false));
        insertModel(model(2, "CB1640", 16, 40, false, "4:25", false, true));
        insertModel(model(3, "CM612MOD", 0, 0, true, "2:25", true, true));
        insertModel(model(4, "CB2040", 20, 40, false, "", true, true));
        Recording project = hdProject(7);
        LevelItem zone = ProjectHelper.ProjectManager.createZone(context, project.getId(), null);

        // 25 mm: the outdoor 16-40 mm model holds it (the one without resolutions is never chosen).
        Annotation anywhere = camera(project, zone);
        // The camera has no place yet, so the outdoor-only model is acceptable, while the 2.8 to
        // 12 mm model stops short of 25 mm.
        assertEquals(2, ProjectHelper.ProjectCalculations.modifyCameraAuto(context, anywhere).getId());
        // The chosen model id is saved on the camera row and read back through getDocumentIndex.
        assertEquals(2, stored(anywhere).getDocumentIndex());

        // Indoors no fixed model holds 25 mm: the modular one.
        Annotation indoor = camera(project, zone);
        // Setting the place first narrows the choice: model 2 is outdoor only and model 4 has no
        // resolutions, which leaves the modular model 3.
        ProjectHelper.ProjectCalculations.modifyCameraSlot(context, indoor, Annotation.indoorPlace);
        assertEquals(3, ProjectHelper.ProjectCalculations.modifyCameraAuto(context, indoor).getId());
        // The place is stored in the camera's group id.
        assertEquals(Annotation.indoorPlace, (int) stored(indoor).getGroupId());
    }

    @Test
    public void zonesAndCamerasKeepTheirOrderWhenAZoneGoes() throws Exception {
        Recording project = hdProject(7);
        LevelItem first = ProjectHelper.ProjectManager.createZone(context, project.getId(), null);
        LevelItem second = ProjectHelper.ProjectManager.createZone(context, project.getId(), null);
        camera(project, first);
        camera(project, first);
        Annotation c = camera(project, second);

        // The second zone's camera joins the first zone, after its cameras.
        assertNull(ProjectHelper.ProjectManager.deleteZone(context, second, null));
        assertEquals(first.getId(), stored(c).getPage());
        // The first zone already holds positions 0 and 1, so the moved camera takes 2.
        assertEquals(2, stored(c).getPosition());
    }

    // ---------------------------------------------------------------- fixtures

    private Recording hdProject(int days) throws Exception {
        Recording project = ProjectHelper.ProjectManager.createProject(context, "Nouveau projet...");
        // true makes the project HD; the storage test later flips it with false.
        ProjectHelper.ProjectManager.updateProjectType(context, project, true);
        ProjectHelper.ProjectUpdater.updateProjectDays(context, project, days);
        return project;
    }

    private Annotation camera(Recording project, LevelItem zone) throws Exception {
        // Every camera gets the same picture name and numeric arguments, so tests tell cameras
        // apart only by the objects returned.
        return ProjectHelper.ProjectManager.createCamera(context, zone.getId(), project.getId(), "photo.jpg", 0.5, 0.5, 0.5, 10);
    }

    private Annotation configure(Annotation camera, Resolution2 resolution, int fps, int kbits, int hours) {
        // Asserting the result makes a refused configuration fail the test at once. The style
        // carries the camera id, the fps, the resolution by enum name, the bitrate in kbit/s, the
        // daily hours (-1 for the project's default) and the H264 codec by ordinal.
        assertTrue(ProjectHelper.ProjectCalculations.saveCameraConfig(context, camera,
                new AnnotationStyle(camera.getId(), true, fps, null, resolution.name(), kbits, hours, VideoCodec.H264.ordinal())));
        return camera;
    }

    private Annotation stored(Annotation camera) {
        // Reads the row back from the database, since the assertions check what was saved rather
        // than the object held in memory.
        return ProjectHelper.DatabaseProvider.getCameraDao(context).getById(camera.getId());
    }

    private boolean valid(Resolution model, Resolution2 resolution, int fps) {
        // Only resolution and frame rate vary; the id 1, the 4400 kbit/s and the -1 hours are
        // fixed, so the result depends only on the model's resolution list.
        return ProjectHelper.ProjectCalculations.isCameraConfigValid(model,
                new AnnotationStyle(1, true, fps, null, resolution.name(), 4400, -1, 0));
    }

    private static Resolution model(int id, String ref, double fMin, double fMax, boolean modular, String resolutions,
                                    boolean indoor, boolean outdoor) {
        // Product ids are 1100 plus the id, so each model's is distinct; the sensor size of 4.8 by
        // 3.6 and the remaining flags are the same for every model.
        return new Resolution(id, ref, 1100 + id, fMin, fMax, indoor, outdoor, "", "<p>" + ref + "</p>", true, true, 4.8, 3.6,
                modular, resolutions);
    }

    private void insertModel(Resolution model) {
        ProjectHelper.DatabaseProvider.getCameraModelDao(context).insertSuggestion(model);
    }

    private void insertRecorder(int id, String ref, boolean hd, int maker, int inputs, int mbits, int megapixels, int gbPerDisk,
                                String channels) {
        // Writes the row by column name straight into mpv_enregistreur, so any recorder shape can
        // be set up; every recorder gets 2 disks, is active and supports H264 only.
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("idProd", 3000 + id);
        values.put("ref", ref);
        values.put("description", ref);
        values.put("nbr_HDD", 2);
        values.put("nbr_entree", inputs);
        values.put("url", "");
        // compatible_WD1 is always the opposite of isHD.
        values.put("compatible_WD1", hd ? 0 : 1);
        values.put("debit_max", mbits);
        values.put("isHD", hd ? 1 : 0);
        values.put("isActif", 1);
        values.put("divers", channels);
        values.put("fabricant", maker);
        values.put("stockage_externe", 0);
        values.put("stockage_reseau", 0);
        values.put("resolution_max", megapixels);
        values.put("capacite_max_disque", gbPerDisk);
        values.put("h264", 1);
        values.put("h265", 0);
        RecorderDao dao = ProjectHelper.DatabaseProvider.getRecorderDao(context);
        // insertOrThrow makes a duplicate _id fail the test; the database is closed through the
        // same DAO once the row is in.
        dao.openDatabase().insertOrThrow("mpv_enregistreur", null, values);
        dao.closeDatabase();
    }

    private static Map<DriveModel, Integer> disks(Object... modelsAndCounts) {
        // Arguments alternate model and count; a LinkedHashMap keeps that order, though the Map
        // equality the assertions use ignores it. An odd number of arguments runs past the array's
        // end.
        Map<DriveModel, Integer> disks = new LinkedHashMap<>();
        for (int i = 0; i < modelsAndCounts.length; i += 2) {
            disks.put((DriveModel) modelsAndCounts[i], (Integer) modelsAndCounts[i + 1]);
        }
        return disks;
    }
}
