/*
 * Persists one camera's recording settings as a row of config_cam, keyed by idCam, converting
 * AnnotationStyle objects to rows and back. Each method wraps its work in openDatabase and
 * closeDatabase from DatabaseManager. That class keeps a per-instance counter and closes the
 * connection only once every open call has been matched. MpvDatabaseHelper runs the two SQL
 * strings: the create statement on a new database, and the ALTER when upgrading from version 2.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Data acces object for the Configuration class
 */
public class CamConfigDao extends DatabaseManager {

    /**
     * findById's SELECT * passes this column order to AnnotationStyle(Cursor). addEncodageSql
     * appends encodage last, so upgraded tables and fresh tables give the same layout.
     */
    public static String createTableSql = "CREATE TABLE  IF NOT EXISTS config_cam (" +
            "idCam INTEGER NOT NULL PRIMARY KEY, " +
            "ips int(11) NOT NULL, " +
            "qualite int(11) NULL, " +
            "resolution text NOT NULL, " +
            "debit int(11) NOT NULL, " +
            "heureEnregistrement int(11) NOT NULL, " +
            "encodage int(11) NOT NULL );";

    /**
     * SQLite needs a non-null default to add a NOT NULL column to rows that already exist, hence
     * DEFAULT(0).
     */
    public static String addEncodageSql = "ALTER TABLE config_cam ADD COLUMN encodage int(11) NOT NULL DEFAULT(0);";

    public CamConfigDao(Context context) {
        super(context);
    }

    /**
     * getId() fills idCam, the primary key that update and deleteById match on. A null quality is
     * written as -1 rather than SQL NULL.
     */
    private ContentValues toValues(AnnotationStyle config) {
        ContentValues val = new ContentValues();
        val.put("idCam", config.getId());
        val.put("ips", config.getIps());
        val.put("qualite", config.getQuality() == null ? -1 : config.getQuality());
        val.put("resolution", config.getResolution());
        val.put("debit", config.getDebit());
        val.put("heureEnregistrement", config.getRecordingTime());
        val.put("encodage", config.getEncoding());
        return val;
    }

    public int deleteById(long id) {
        openDatabase();
        int result = database.delete("config_cam", "idCam = ?", new String[]{String.valueOf(id)});
        closeDatabase();
        return result;
    }

    public long insert(AnnotationStyle config) {
        openDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, for example
        // when a row with this idCam already exists.
        long ret = database.insert("config_cam", "NULL", toValues(config));
        closeDatabase();
        return ret;
    }

    public boolean existsCam(int idCam) {
        boolean retour;
        openDatabase();
        Cursor c = database.rawQuery("SELECT * FROM config_cam WHERE idCam = ? ", new String[]{"" + idCam});
        // idCam is the primary key, so the count is either 0 or 1.
        retour = c.getCount() >= 1;
        c.close();
        closeDatabase();
        return retour;
    }

    public int update(AnnotationStyle config) {
        int ret;
        openDatabase();
        // Returns the number of rows changed. 0 means no row had this id, and nothing is inserted
        // in that case.
        ret = database.update("config_cam", toValues(config), "idCam = ? ", new String[]{String.valueOf(config.getId())});
        closeDatabase();
        return ret;
    }

    public AnnotationStyle findById(long id) {
        openDatabase();
        Cursor c = database.rawQuery("SELECT * FROM config_cam WHERE idCam = ? ", new String[]{"" + id});
        // moveToFirst is false when no row matches. Both paths close the cursor before calling
        // closeDatabase, and the no-match path returns null.
        if (c.moveToFirst()) {
            AnnotationStyle config = new AnnotationStyle(c);
            c.close();
            closeDatabase();
            return config;
        }
        c.close();
        closeDatabase();
        return null;
    }

    public Cursor queryById(long id) {
        openDatabase();
        // Unlike the other methods, this one returns the cursor open and does not call
        // closeDatabase, so the row can still be read from it.
        return database.rawQuery("SELECT * FROM config_cam WHERE idCam = ? ",new String[]{""+id});
    }

    public boolean existsByCamId(long idCam) {
        openDatabase();
        Cursor c = database.rawQuery("SELECT * FROM config_cam WHERE idCam = ? ", new String[]{"" + idCam});
        boolean retour = c.getCount() >= 1;
        c.close();
        closeDatabase();
        return retour;

    }
}
