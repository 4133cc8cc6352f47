/*
 * Stores and reads rows of the SQLite table camera, converting them to and from Annotation
 * objects. Each public method calls openDatabase, works on the inherited database field, then
 * calls closeDatabase before returning, so no cursor or open state is kept between calls;
 * getCursorByProjet alone returns with its cursor still open. A row belongs to a zone through
 * idZone and to a project through idProjet, and ordre sets its place within its zone.
 * createTableSql holds the full schema, while the three ALTER statements add objectif_choisi,
 * verrouiller and emplacement to a table created without them.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CameraDao extends DatabaseManager {

    /**
     * Only qualite, objectif_choisi and emplacement accept NULL; a null from any other getter used
     * in toContentValues makes insert return -1.
     */
    public static String createTableSql =
            "CREATE TABLE  IF NOT EXISTS camera ("
                    + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "idZone int(11) NOT NULL, "
                    + "idProjet int(11) NOT NULL, "
                    + "ordre tinyint(2) NOT NULL, "
                    + "nom text NOT NULL, "
                    + "focal decimal(10,2)  NOT NULL, "
                    + "distance decimal(10,2)  NOT NULL, "
                    + "jpgFileName text  NOT NULL, "
                    + "angle decimal(10,2)  NOT NULL, "
                    + "xSilhouette decimal(10,2) NOT NULL, "
                    + "ySilhouette decimal(10,2) NOT NULL, "
                    + "hSilhouette decimal(10,2) NOT NULL, "
                    + "xImage int(11) NOT NULL, "
                    + "yImage int(11) NOT NULL, "
                    + "commentaire text NOT NULL, "
                    + "typeSilhouette int(11) NOT NULL, "
                    + "isSilhouetteVisible int(11) NOT NULL, "
                    + "masques int(11) NOT NULL, "
                    + "imgB64 text NOT NULL, "
                    + "camera int(11) NOT NULL, "
                    + "isHD int(11) NOT NULL, "
                    + "ips int(11) NOT NULL, "
                    + "qualite int(11) NULL, "
                    + "resolution text NOT NULL, "
                    + "debit int(11) NOT NULL, "
                    + "heureEnregistrement int(11) NOT NULL, "
                    + "objectif_choisi int(11) NULL, "
                    + "verrouiller tinyint(2) NOT NULL, "
                    + "emplacement tinyint(2) NULL "
                    + ");";

    public static String addObjectifChoisiSql = "ALTER TABLE camera ADD COLUMN objectif_choisi int(11) NULL;";
    /**
     * verrouiller is NOT NULL, so adding it needs DEFAULT(0) to fill rows already in the table;
     * the other two added columns are nullable and need no default.
     */
    public static String addVerrouillerSql = "ALTER TABLE camera ADD COLUMN verrouiller tinyint(2) NOT NULL DEFAULT(0);";
    public static String addEmplacementSql = "ALTER TABLE camera ADD COLUMN emplacement tinyint(2) NULL ;";

    public CameraDao(Context context) {
        super(context);
    }

    /**
     * Fills every column except _id, so insert gets a new key and update keeps the old one;
     * boolean getters are stored as integers through AppUtils.booleanToInt.
     */
    private ContentValues toContentValues(Annotation annotation) {
        ContentValues values = new ContentValues();
        values.put("idZone", annotation.getPage());
        values.put("idProjet", annotation.getChapter());
        values.put("ordre", annotation.getPosition());
        values.put("nom", annotation.getText());
        values.put("focal", annotation.getStartValue());
        values.put("distance", annotation.getScale());
        values.put("jpgFileName", annotation.getTitle());
        values.put("angle", annotation.getThreshold());
        values.put("xSilhouette", annotation.getMinValue());
        values.put("ySilhouette", annotation.getMaxValue());
        values.put("hSilhouette", annotation.getScaleFactor());
        values.put("xImage", annotation.getStartX());
        values.put("yImage", annotation.getStartY());
        values.put("commentaire", annotation.getComment());
        values.put("typeSilhouette", annotation.getKind());
        values.put("isSilhouetteVisible", AppUtils.booleanToInt(annotation.isEnabled()));
        values.put("masques", annotation.getSortKey());
        values.put("imgB64", annotation.getAnchor());
        values.put("camera", annotation.getDocumentIndex());
        values.put("isHD", AppUtils.booleanToInt(annotation.getLocked()));
        values.put("ips", annotation.getLegacyFlag());
        values.put("qualite", annotation.getLegacyColumn());
        values.put("resolution", annotation.getLegacyText());
        values.put("debit", annotation.getLegacyDepth());
        values.put("heureEnregistrement", annotation.getLegacyRows());
        // l'objectif choisi peut être null
        if (annotation.getColorIndex() != null) {
            values.put("objectif_choisi", annotation.getColorIndex());
        } else {
            // putNull, rather than leaving the key out, makes update clear a stored value instead
            // of keeping it.
            values.putNull("objectif_choisi");
        }
        values.put("verrouiller", AppUtils.booleanToInt(annotation.isVisible()));
        // emplacement peut être null
        if (annotation.getGroupId() != null) {
            values.put("emplacement", annotation.getGroupId());
        } else {
            values.putNull("emplacement");
        }
        return values;
    }

    /**
     * Returns 0 when the zone has no camera, otherwise the ordre of the row getLastByZone picks,
     * e.g. 4 when the zone holds ordre 1 to 4.
     */
    public int getLastOrdre(int idZone) {
        Annotation annotation = getLastByZone(idZone);
        return (annotation == null) ? 0 : annotation.getPosition();
    }

    /**
     * Changing camera also resets objectif_choisi to NULL, so a value stored before the change
     * does not remain. Returns the rows changed: 1 for an existing id, 0 otherwise.
     */
    public int updateCamera(int id, int newType) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("camera", newType);
        values.putNull("objectif_choisi");

        int count = database.update("camera", values, "_id = ? ", new String[]{String.valueOf(id)});
        closeDatabase();
        return count;
    }

    /**
     * Writes idZone and ordre in one update; no other row's ordre is shifted.
     */
    public int updateZoneAndOrdre(int id, int newIdZone, int newOrdre) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("idZone", newIdZone);
        values.put("ordre", newOrdre);

        int count = database.update("camera", values, "_id = ? ", new String[]{String.valueOf(id)});
        closeDatabase();
        return count;
    }

    /**
     * null clears the column, any integer replaces it.
     */
    public int updateEmplacement(int id, Integer newEmplacement) {
        openDatabase();

        ContentValues values = new ContentValues();
        // emplacement peut être null
        if (newEmplacement == null) {
            values.putNull("emplacement");
        } else {
            values.put("emplacement", newEmplacement);
        }
        int count = database.update("camera", values, "_id = ? ", new String[]{String.valueOf(id)});
        closeDatabase();
        return count;
    }

    public int updateNom(int id, String newDesignation) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("nom", newDesignation);

        int count = database.update("camera", values, "_id = ? ", new String[]{String.valueOf(id)});
        closeDatabase();
        return count;
    }

    /**
     * Uses the same AppUtils.booleanToInt conversion as toContentValues, so both paths store
     * verrouiller alike.
     */
    public int updateVerrouiller(int id, boolean newVerrouiller) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("verrouiller", AppUtils.booleanToInt(newVerrouiller));

        int count = database.update("camera", values, "_id = ? ", new String[]{String.valueOf(id)});
        closeDatabase();
        return count;
    }

    public int deleteById(long id) {
        openDatabase();
        int count = database.delete("camera", "_id = ? ", new String[]{String.valueOf(id)});
        closeDatabase();
        return count;
    }

    /**
     * Returns the new _id, or -1 when SQLiteDatabase.insert fails.
     */
    public long insert(Annotation annotation) {
        openDatabase();
        long id = database.insert("camera", "NULL", toContentValues(annotation));
        closeDatabase();
        return id;
    }

    /**
     * A later updateCamera on the same id resets this value back to NULL.
     */
    public int updateObjectifChoisi(int id, int objectifChoisi) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("objectif_choisi", objectifChoisi);

        int count = database.update("camera", values, "_id = ? ", new String[]{String.valueOf(id)});
        closeDatabase();
        return count;
    }

    public int updateImgB64(int id, String imgB64) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("imgB64", imgB64);

        int count = database.update("camera", values, "_id = ? ", new String[]{String.valueOf(id)});
        closeDatabase();
        return count;
    }

    /**
     * Removes all camera rows of the project and returns how many went; zone rows are left to
     * ZoneDao.deleteByProjet.
     */
    public int deleteByProjet(long idProjet) {
        openDatabase();
        int count = database.delete("camera", "idProjet = ?", new String[]{String.valueOf(idProjet)});
        closeDatabase();
        return count;
    }

    /**
     * Rewrites every column from the object, matching on annotation.getId(); returns 0 when no row
     * has that id.
     */
    public int update(Annotation annotation) {
        openDatabase();
        int count = database.update("camera", toContentValues(annotation), "_id = ? ", new String[]{String.valueOf(annotation.getId())});
        closeDatabase();
        return count;
    }

    /**
     * Both paths close the cursor and the database; null when no row has that id.
     */
    public Annotation getById(long id) {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM camera WHERE _id = ? ", new String[]{"" + id});
        if (cursor.moveToFirst()) {
            Annotation annotation = new Annotation(cursor);
            cursor.close();
            closeDatabase();
            return annotation;
        }
        cursor.close();
        closeDatabase();
        return null;
    }

    /**
     * The join keeps only cameras whose idZone names a zone of the same project, so a camera left
     * without its zone is not returned. Rows come by zone Ordre, then camera ordre: zones A (Ordre
     * 1) and B (Ordre 2) with two cameras each give A1, A2, B1, B2.
     */
    public List<Annotation> getAllByProjet(long idProjet) {

        openDatabase();
        ArrayList<Annotation> values = new ArrayList<>();

        Cursor cursor = database.rawQuery("SELECT c.* FROM camera c, zone z WHERE c.idProjet = ? AND c.idProjet = z.idProjet " +
                "AND c.idZone=z._id ORDER BY z.Ordre ASC , c.Ordre ASC ", new String[]{"" + idProjet});

        while (cursor.moveToNext()) {
            values.add(new Annotation(cursor));
        }
        cursor.close();
        closeDatabase();
        return values;
    }

    /**
     * Same join and order as getAllByProjet with LIMIT 1, giving the first camera of the
     * lowest-ordered zone, or null when there is none.
     */
    public Annotation getFirstByProjet(long idProjet) {

        openDatabase();
        Cursor cursor = database.rawQuery("SELECT c.* FROM camera c, zone z WHERE c.idProjet = ? AND c.idProjet = z.idProjet " +
                "AND c.idZone=z._id ORDER BY z.Ordre ASC , c.Ordre ASC LIMIT 1", new String[]{"" + idProjet});

        Annotation result = null;
        if (cursor.moveToNext()) {
            result = new Annotation(cursor);
        }
        cursor.close();
        closeDatabase();
        return result;
    }

    /**
     * Queries camera alone, without the zone join, so rows are returned even when no zone row
     * matches idZone.
     */
    public List<Annotation> getAllByZone(long idZone) {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM camera WHERE idZone = ? ORDER BY ordre ASC", new String[]{"" + idZone});

        List<Annotation> values = new ArrayList<>();

        while (cursor.moveToNext()) {
            values.add(new Annotation(cursor));
        }
        closeDatabase();
        cursor.close();
        return values;
    }

    /**
     * The database stays open and the caller owns the returned cursor and must close it; getCount
     * here runs the query once to log the total.
     */
    public Cursor getCursorByProjet(long idProjet) {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM camera WHERE idProjet = ?", new String[]{"" + idProjet});
        AppUtils.logDebug("Table_zone.selectionnerToutCursor total lignes :" + cursor.getCount());
        return cursor;
    }

    /**
     * Counts by loading every matching row; 0 when the project has no cameras.
     */
    public int countByProjet(long idProjet) {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM camera WHERE idProjet = ?", new String[]{"" + idProjet});
        int count = cursor.getCount();
        cursor.close();
        closeDatabase();
        return count;
    }

    /**
     * _id DESC breaks ties in ordre, so among rows sharing the highest ordre the latest insert is
     * returned; null for an empty zone, which getLastOrdre turns into 0.
     */
    public Annotation getLastByZone(long idZone) {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM camera WHERE idZone = ?  ORDER BY ordre DESC, _id DESC LIMIT 1", new String[]{"" + idZone});
        if (cursor.moveToFirst()) {
            Annotation annotation = new Annotation(cursor);
            cursor.close();
            closeDatabase();
            return annotation;
        }
        cursor.close();
        closeDatabase();
        return null;
    }
}
