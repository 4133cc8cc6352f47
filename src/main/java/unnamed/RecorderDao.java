/*
 * Manages recorder rows in the mpv_enregistreur table, mapping them to and from ObjectifBase
 * objects, whose fromCursor builds each object from the current cursor row. Each method opens the
 * inherited database, runs one statement and closes it again, except queryActive, which hands an
 * open cursor to the caller. Inserts and full updates share toContentValues, so both always write
 * the complete column set. The static SQL strings give the create, drop and column-adding
 * statements that the database setup code runs.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class RecorderDao extends DatabaseManager {

    /**
     * _id is supplied by the caller, not generated; every column is NOT NULL here, while the
     * upgrade path adds divers as nullable.
     */
    public static String createTableSql = "CREATE TABLE IF NOT EXISTS mpv_enregistreur (_id int(11) NOT NULL," +
        "idProd int(11) NOT NULL," +
        "ref text  NOT NULL," +
        "description text  NOT NULL," +
        "nbr_HDD int(11) NOT NULL," +
        "nbr_entree int(11) NOT NULL," +
        "url text  NOT NULL," +
        "compatible_WD1 tinyint(1) NOT NULL," +
        "debit_max int(11) NOT NULL," +
        "isHD tinyint(1) NOT NULL," +
        "isActif tinyint(1) NOT NULL," +
        "divers text NOT NULL, fabricant int(11) NOT NULL,stockage_externe tinyint(1) NOT NULL,stockage_reseau tinyint(1) NOT NULL,resolution_max decimal(10,2) NOT NULL,capacite_max_disque int(11) NOT NULL,h264 tinyint(1) NOT NULL,h265 tinyint(1) NOT NULL," +

       "PRIMARY KEY (_id) );";

    /**
     * Removes the whole table and its rows; createTableSql must run afterwards before any method
     * here is used.
     */
    public static String dropTableSql = "DROP TABLE mpv_enregistreur";
    /**
     * Column additions for older tables; existing rows take the given defaults, so fabricant and
     * h264 start at 1 while the other added flags and sizes start at 0.
     */
    public static String addDiversColumnSql ="ALTER TABLE mpv_enregistreur ADD COLUMN divers text NULL;";
    public static String addFabricantColumnSql ="ALTER TABLE mpv_enregistreur ADD COLUMN fabricant int(11) NOT NULL DEFAULT(1);";
    public static String addStockageExterneColumnSql ="ALTER TABLE mpv_enregistreur ADD COLUMN stockage_externe tinyint(1) NOT NULL DEFAULT(0);";
    public static String addStockageReseauColumnSql ="ALTER TABLE mpv_enregistreur ADD COLUMN stockage_reseau tinyint(1) NOT NULL DEFAULT(0);";
    public static String addResolutionMaxColumnSql ="ALTER TABLE mpv_enregistreur ADD COLUMN resolution_max decimal(10,2) NOT NULL DEFAULT(0);";
    public static String addCapaciteMaxDisqueColumnSql ="ALTER TABLE mpv_enregistreur ADD COLUMN capacite_max_disque int(11) NOT NULL DEFAULT(0);";
    public static String addH264ColumnSql ="ALTER TABLE mpv_enregistreur ADD COLUMN h264 tinyint(1) NOT NULL DEFAULT(1);";
    public static String addH265ColumnSql ="ALTER TABLE mpv_enregistreur ADD COLUMN h265 tinyint(1) NOT NULL DEFAULT(0);";



    public RecorderDao(Context context) {
        super(context);
    }

    /**
     * Writes every column, _id included; getKind fills the fabricant column, and flags go through
     * AppUtils.booleanToInt.
     */
    private ContentValues toContentValues(ObjectifBase recorder) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", recorder.getId());
        contentValues.put("idProd", recorder.getIdProd());
        contentValues.put("ref", recorder.getRef());
        contentValues.put("description", recorder.getDescription());
        contentValues.put("nbr_HDD", recorder.getDiskCount());
        contentValues.put("nbr_entree", recorder.getInputCount());
        contentValues.put("url", recorder.getUrl());
        contentValues.put("compatible_WD1", AppUtils.booleanToInt(recorder.isWd1Compatible()));
        contentValues.put("debit_max", recorder.getMaxBitrate());
        contentValues.put("isHD", AppUtils.booleanToInt(recorder.isHd()));
        contentValues.put("isActif", AppUtils.booleanToInt(recorder.isActive()));
        contentValues.put("divers", recorder.getDivers());
        contentValues.put("fabricant", recorder.getKind());
        contentValues.put("stockage_externe", AppUtils.booleanToInt(recorder.isExternalStorage()));
        contentValues.put("stockage_reseau", AppUtils.booleanToInt(recorder.isNetworkStorage()));
        contentValues.put("resolution_max", recorder.getMaxResolution());
        contentValues.put("capacite_max_disque", recorder.getMaxDiskCapacity());
        contentValues.put("h264", AppUtils.booleanToInt(recorder.isH264()));
        contentValues.put("h265", AppUtils.booleanToInt(recorder.isH265()));

        return contentValues;
    }

    public int updateUrl(int idRow, String url) {
        this.openDatabase();
        ContentValues args = new ContentValues();
        args.put("url", url);
        int nombre = database.update("mpv_enregistreur", args, "_id = ?", new String[]{idRow + ""});
        closeDatabase();
        return nombre;
    }

    /**
     * Android returns -1 instead of a row id when the insert fails, such as on a duplicate _id.
     */
    public long insertRecorder(ObjectifBase recorder) {
        this.openDatabase();
        long id = database.insert("mpv_enregistreur", "NULL", toContentValues(recorder));
        closeDatabase();
        return id;
    }

    /**
     * Returns null when no row has this _id; the object is built before the cursor is closed.
     */
    public ObjectifBase findById(int idRecorder) {
        this.openDatabase();

        String query = "SELECT * FROM mpv_enregistreur WHERE _id = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{idRecorder + ""});
        if (cursor.moveToFirst()) {
            ObjectifBase recorder = ObjectifBase.fromCursor(cursor);
            cursor.close();
            closeDatabase();
            return recorder;
        } else {
            cursor.close();
            closeDatabase();
            return null;
        }

    }

    /**
     * ORDER BY _id DESC makes the returned recorder the active one with the highest _id for the
     * requested HD flag, or null when none matches.
     */
    public ObjectifBase findFirstActiveHd(Boolean isHD) {
        this.openDatabase();

        // The ORDER BY is kept inside the where text because it is appended straight after WHERE
        // in the raw query.
        String where = "isActif = ? AND isHD = ? ORDER BY _id DESC";
        String where_args[] = new String[]{"1", "" + AppUtils.booleanToInt(isHD)};
        Cursor cursor = database.rawQuery("SELECT * FROM mpv_enregistreur WHERE " + where, where_args);
        if (cursor.moveToFirst()) {
            ObjectifBase recorder = ObjectifBase.fromCursor(cursor);
            cursor.close();
            closeDatabase();
            return recorder;
        } else {
            cursor.close();
            closeDatabase();
            return null;
        }

    }

    /**
     * Overwrites all columns of the row with the recorder's _id; returns 0 when that id has no
     * row.
     */
    public int updateRecorder(ObjectifBase recorder) {
        this.openDatabase();

        int nombre = database.update(
            "mpv_enregistreur",
            toContentValues(recorder),
            "_id = ? ",
            new String[]{String.valueOf(recorder.getId())});
        closeDatabase();

        return nombre;
    }

    /**
     * Counts any row with this _id, active or not.
     */
    public boolean exists(int idRecorder) {
        this.openDatabase();
        String query = "SELECT * FROM mpv_enregistreur WHERE _id = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{idRecorder + ""});
        boolean exists = (cursor.getCount() >= 1);
        cursor.close();
        closeDatabase();
        return exists;
    }

    /**
     * Active recorders only, sorted by ref; an empty list, never null, when none are active.
     */
    public ArrayList<ObjectifBase> findAllActive() {
        this.openDatabase();
        ArrayList<ObjectifBase> recorderArrayList = new ArrayList<>();
        String where = "isActif = ? ORDER BY ref ASC";
        String where_args[] = new String[]{"1"};
        Cursor cursor = database.rawQuery("SELECT * FROM mpv_enregistreur WHERE " + where, where_args);
        while (cursor.moveToNext()) {
            recorderArrayList.add(ObjectifBase.fromCursor(cursor));
        }
        cursor.close();
        closeDatabase();
        return recorderArrayList;

    }

    /**
     * Unlike the list methods this has no ORDER BY, so row order is up to SQLite; the database
     * stays open and the caller must close the cursor.
     */
    public Cursor queryActive() {
        this.openDatabase();
        String query = "SELECT * FROM mpv_enregistreur WHERE isActif =1";
        return database.rawQuery(query, new String[]{});
    }

    /**
     * Equivalent to findFirstActiveHd with true but returns every match, sorted by ref instead of
     * by _id.
     */
    public List<ObjectifBase> findAllActiveHd() {
        this.openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM mpv_enregistreur WHERE isActif = ? AND isHD = ? ORDER BY ref ASC", new String[]{"1", "1"});
        List<ObjectifBase> recorders = new ArrayList<>();
        while (cursor.moveToNext()) {
            recorders.add(ObjectifBase.fromCursor(cursor));
        }
        cursor.close();
        closeDatabase();
        return recorders;
    }

}
