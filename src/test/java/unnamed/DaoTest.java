/*
 * Runs the app's DAOs against its database under Robolectric. One test stores a project with zones
 * and cameras, one stores camera stream settings and project defaults, and one stores catalogue
 * rows for cameras, lenses and recorders. Each test then reads the rows back and checks the
 * values, the defaults for fields it never set, and the order each query returns. All DAOs are
 * built on one application context, so rows written through one DAO are read back through another.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The DAOs as the app calls them, on the app's own database (mpv.db, MpvDatabaseHelper).
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    /**
     * Every DAO below is built on this one context, so a row inserted through one DAO is visible
     * to the queries of another; the cross-DAO assertions depend on that.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void projectWithZonesAndCamerasIsStoredAndReadBackInOrder() {
        ProjetDao projetDao = new ProjetDao(context);
        ZoneDao zoneDao = new ZoneDao(context);
        CameraDao cameraDao = new CameraDao(context);

        Recording project = new Recording("Entrepôt", "MPV", true, 0.0);
        project.setDays(15);
        project.setSuffix("A-12");
        // insert returns the new row id as a long, cast here to the int ids the other DAOs take.
        // existsById is then checked on that id and on the next one, which no row holds yet.
        int projectId = (int) projetDao.insert(project);
        assertTrue(projetDao.existsById(projectId));
        assertFalse(projetDao.existsById(projectId + 1));

        // Zones are inserted out of order; Ordre decides.
        int parking = (int) zoneDao.insert(new LevelItem(projectId, "Parking", 2));
        int hall = (int) zoneDao.insert(new LevelItem(projectId, "Hall", 1));
        // Sortie is inserted before Entrée, yet Entrée is expected first in its zone. The expected
        // values follow the tenth argument (Sortie 2, Entrée 1), and getLastOrdre(parking) below
        // must return the larger, 2.
        cameraDao.insert(new Annotation(parking, projectId, "Sortie", "p2.jpg", 8, 0.5, 0.5, 0.5, 12, 2, null));
        cameraDao.insert(new Annotation(parking, projectId, "Entrée", "p1.jpg", 4, 0.5, 0.5, 0.5, 6, 1, 1));
        cameraDao.insert(new Annotation(hall, projectId, "Accueil", "h1.jpg", 2.8, 0.5, 0.5, 0.5, 3, 1, 0));

        Recording read = projetDao.getById(projectId);
        assertEquals("Entrepôt", read.getName());
        assertEquals(15, read.getDays());
        assertEquals("A-12", read.getSuffix());
        // The recorder id was never set on the project and reads back as -1, not null.
        assertEquals(Integer.valueOf(-1), read.getRecorderId());

        List<LevelItem> zones = zoneDao.getAllByProjet(projectId);
        // Hall comes first although it was inserted second, because its Ordre of 1 is below
        // Parking's 2.
        assertEquals(Arrays.asList("Hall", "Parking"), Arrays.asList(zones.get(0).getLabel(), zones.get(1).getLabel()));
        assertEquals(hall, zones.get(0).getId());
        assertEquals(2, zoneDao.countByProjet(projectId));

        assertEquals(Arrays.asList("Entrée", "Sortie"), names(cameraDao.getAllByZone(parking)));
        // Across the project, the hall camera comes first and the parking cameras follow in their
        // own order, so insert order plays no part. getFirstByProjet must agree with the head of
        // this list.
        assertEquals(Arrays.asList("Accueil", "Entrée", "Sortie"), names(cameraDao.getAllByProjet(projectId)));
        assertEquals("Accueil", cameraDao.getFirstByProjet(projectId).getText());
        assertEquals(3, cameraDao.countByProjet(projectId));
        // Highest order value among the parking cameras: Entrée has 1 and Sortie 2.
        assertEquals(2, cameraDao.getLastOrdre(parking));

        // Fetched again by id, so the single-row read is checked against the list read. Entrée was
        // inserted with 4 as its fifth argument and 6 as its ninth; they come back as start value
        // and scale.
        Annotation entree = cameraDao.getAllByZone(parking).get(0);
        Annotation again = cameraDao.getById(entree.getId());
        assertEquals(6, again.getScale(), 0);
        assertEquals(4, again.getStartValue(), 0);
        assertEquals("p1.jpg", again.getDisplayName());
        // No document index was given, and the stored default of -1 comes back.
        assertEquals(-1, again.getDocumentIndex());
        assertEquals(Integer.valueOf(1), again.getGroupId());
        // The hall camera's color index was never written and reads back as null rather than 0.
        assertNull(cameraDao.getAllByZone(hall).get(0).getColorIndex());
    }

    @Test
    public void cameraStreamConfigIsSavedAndFoundAgain() {
        CamConfigDao camConfigDao = new CamConfigDao(context);
        ProjectDefaultsDao defaultsDao = new ProjectDefaultsDao(context);

        // The resolution is stored as the enum constant's name and the codec as its ordinal.
        // Reordering the VideoCodec constants would therefore change what already stored rows
        // mean. A quality of null and a recording time of -1 check that these values survive the
        // round trip.
        AnnotationStyle config = new AnnotationStyle(41, true, 25, null, Resolution2.HD_1080.name(), 2048, -1, VideoCodec.H264.ordinal());
        camConfigDao.insert(config);
        // Both existence checks are keyed on camera id 41. Id 42 was never inserted, so findById
        // returns null for it instead of throwing.
        assertTrue(camConfigDao.existsCam(41));
        assertFalse(camConfigDao.existsByCamId(42));
        assertNull(camConfigDao.findById(42));

        AnnotationStyle found = camConfigDao.findById(41);
        assertEquals(41, found.getId());
        assertEquals(25, found.getIps());
        assertNull(found.getQuality());
        assertEquals(Resolution2.HD_1080, Resolution2.valueOf(found.getResolution()));
        assertEquals(2048, found.getDebit());
        assertEquals(-1, found.getRecordingTime());
        assertEquals(VideoCodec.H264.ordinal(), found.getEncoding());

        found.setRecordingTime(12);
        // update returns the number of rows changed, which is 1 for an existing id; the new
        // recording time must then be read back.
        assertEquals(1, camConfigDao.update(found));
        assertEquals(12, camConfigDao.findById(41).getRecordingTime());

        // The same row type keyed by the project in config_defaut.
        defaultsDao.insert(new AnnotationStyle(7, true, 12, 3, Resolution2.QUARTE_MP.name(), 4096, 24, 1));
        AnnotationStyle defaults = defaultsDao.findById(7);
        assertEquals(Integer.valueOf(3), defaults.getQuality());
        assertEquals(24, defaults.getRecordingTime());
        // Project defaults live in their own table, so id 41, stored above in config_cam, is
        // absent here.
        assertNull(defaultsDao.findById(41));
    }

    @Test
    public void catalogueQueriesReturnTheRightRows() throws Exception {
        CameraSuggestionDao cameras = new CameraSuggestionDao(context);
        // Four models go in: DOME-IN is indoor only, BULLET-OUT outdoor only and ALL-WEATHER both.
        // OLD-DOME is inactive and must not appear in any of the active queries below.
        cameras.insertSuggestion(camera(1, "DOME-IN", 101, true, false, true));
        cameras.insertSuggestion(camera(2, "BULLET-OUT", 102, false, true, true));
        cameras.insertSuggestion(camera(3, "ALL-WEATHER", 103, true, true, true));
        cameras.insertSuggestion(camera(4, "OLD-DOME", 104, true, true, false));
        // Product filter 9 with value "1" only for product 103.
        new ProduitFiltreDao(context).importFromJson(new JSONArray(
                "[{\"IdProd\":103,\"id_filtre\":9,\"valeur\":\"1\"},{\"IdProd\":101,\"id_filtre\":9,\"valeur\":\"0\"}]"));

        // Id 2 is excluded and the inactive OLD-DOME left out, so two rows remain. The order the
        // DAO returns them in is part of the assertion.
        assertEquals(Arrays.asList("ALL-WEATHER", "DOME-IN"), refs(cameras.findActiveExcept(2)));
        // An exclusion id of -1 matches no model, so nothing is removed by it.
        assertEquals(Arrays.asList("ALL-WEATHER", "DOME-IN"), refs(cameras.findSuggestionsExcluding(-1, Arrays.asList(213))));
        assertEquals(Arrays.asList("BULLET-OUT"), refs(cameras.findSuggestionsExcluding(3, Arrays.asList(214))));
        // Adding 9 to the list keeps only models whose product has filter 9 set to "1". Product
        // 103 has it, 101 has "0" and 102 has none, so only ALL-WEATHER passes.
        assertEquals(Arrays.asList("ALL-WEATHER"), refs(cameras.findSuggestionsExcluding(-1, Arrays.asList(213, 9))));
        Resolution dome = cameras.findById(1);
        assertEquals("DOME-IN", dome.getName());
        assertEquals(Resolution2.QUARTE_MP, Resolution2.fromMegapixels(dome.getMaxResolution()));
        // The lens text is expected to be built from the helper's two focal values, 2.8 and 12.0.
        assertEquals("2.8-12 mm", dome.getLens());
        assertNull(cameras.findById(99));

        ObjectiveSuggestionDao lenses = new ObjectiveSuggestionDao(context);
        lenses.insertObjective(new Preset(5, "OBJ-TELE", 205, 12.0, 50.0, "", "Télé", true));
        lenses.insertObjective(new Preset(6, "OBJ-WIDE", 206, 2.8, 8.0, "", "Grand angle", true));
        lenses.insertObjective(new Preset(7, "OBJ-OLD", 207, 4.0, null, "", "Ancien", false));
        assertEquals("OBJ-WIDE", lenses.findById(6).getRef());
        assertEquals(Double.valueOf(12.0), lenses.findById(5).getMinFocal());
        assertNull(lenses.findById(8));
        List<String> active = new ArrayList<>();
        for (Preset preset : lenses.findAllActive()) {
            active.add(preset.getRef());
        }
        // OBJ-OLD is inactive and left out. The expected order puts OBJ-WIDE before OBJ-TELE,
        // although OBJ-TELE was inserted first.
        assertEquals(Arrays.asList("OBJ-WIDE", "OBJ-TELE"), active);

        RecorderDao recorders = new RecorderDao(context);
        recorders.insertRecorder(new ParsedAnnotation(11, 301, "NVR-16", "16 voies", 2, 16, "nvr16.jpg", false, 160, true, true, "", false, true, 12, 8192, true, true));
        recorders.insertRecorder(new ParsedAnnotation(12, 302, "NVR-08", "8 voies", 1, 8, "nvr8.jpg", false, 80, true, false, "", false, true, 8, 6144, true, false));
        // A LegacyAnnotation goes through the same insertRecorder as the ParsedAnnotation rows,
        // and findById must give back the matching subclass for each id.
        recorders.insertRecorder(new LegacyAnnotation(13, 303, "DVR-04", "4 voies", 1, 4, "dvr4.jpg", false, 40, false, true));
        List<String> activeRecorders = new ArrayList<>();
        for (ObjectifBase recorder : recorders.findAllActive()) {
            activeRecorders.add(recorder.getRef());
        }
        // NVR-08 is missing from the active list, and the other two come back in this order.
        assertEquals(Arrays.asList("DVR-04", "NVR-16"), activeRecorders);
        ObjectifBase nvr = recorders.findById(11);
        assertTrue(nvr instanceof ParsedAnnotation);
        assertEquals("16 voies", nvr.getDescription());
        assertEquals("nvr16.jpg", nvr.getUrl());
        assertTrue(recorders.findById(13) instanceof LegacyAnnotation);
        // Of the two active recorders, only one is expected in the HD list.
        assertEquals(1, recorders.findAllActiveHd().size());
    }

    /**
     * Builds a camera model where only the values the tests compare vary: id, reference, product
     * id, and the indoor, outdoor and active flags. Every model shares the focal range 2.8 to
     * 12.0, and its description is the reference followed by " caméra".
     */
    private static Resolution camera(int id, String ref, int idProd, boolean indoor, boolean outdoor, boolean active) {
        return new Resolution(id, ref, idProd, 2.8, 12.0, indoor, outdoor, "", ref + " caméra", active, false, 5.6, 3.1, false, "2:25;4:20");
    }

    /**
     * Keeps list order, so an assertion on the result also checks the DAO's ordering.
     */
    private static List<String> names(List<Annotation> cameras) {
        List<String> names = new ArrayList<>();
        for (Annotation camera : cameras) {
            names.add(camera.getText());
        }
        return names;
    }

    /**
     * Collects each model's name in the order the DAO returned them.
     */
    private static List<String> refs(List<Resolution> models) {
        List<String> refs = new ArrayList<>();
        for (Resolution model : models) {
            refs.add(model.getName());
        }
        return refs;
    }
}
