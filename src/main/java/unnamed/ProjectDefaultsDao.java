/*
 * Stores a project's default recording settings as one row of config_defaut, keyed by idProjet,
 * with the same columns as config_cam. It converts AnnotationStyle objects to rows and back, and
 * each method opens and closes the database through DatabaseManager's counter.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Data access object for the configuration of the project
 */
public class ProjectDefaultsDao extends DatabaseManager {

    public static String createTableSql = "CREATE TABLE  IF NOT EXISTS config_defaut (" +
            "idProjet INTEGER NOT NULL PRIMARY KEY, " +
            "ips int(11) NOT NULL, " +
            "qualite int(11) NULL, " +
            "resolution text NOT NULL, " +
            "debit int(11) NOT NULL, " +
            "heureEnregistrement int(11) NOT NULL, " +
            "encodage int(11) NOT NULL );";

    /**
     * A NOT NULL column needs a default for existing rows, so rows that predate the column read
     * encodage as 0.
     */
    public static String addEncodageSql = "ALTER TABLE config_defaut ADD COLUMN encodage int(11) NOT NULL DEFAULT(0);";

    public ProjectDefaultsDao(Context context) {
        super(context);
    }

    /**
     * getId() becomes idProjet, the key that update and findById match on. A null quality is
     * written as -1.
     */
    private ContentValues toValues(AnnotationStyle config) {
        ContentValues val = new ContentValues();
        val.put("idProjet", config.getId());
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
        int result = database.delete("config_defaut", "idProjet = ?", new String[]{String.valueOf(id)});
        closeDatabase();
        return result;
    }

    public long insert(AnnotationStyle config) {
        openDatabase();
        // Returns the new row id, or -1 if SQLite rejects the row, for example a second row for
        // the same idProjet.
        long ret = database.insert("config_defaut", "NULL", toValues(config));
        closeDatabase();
        return ret;
    }

    public int update(AnnotationStyle config) {
        int ret;
        openDatabase();
        // Returns how many rows matched idProjet. With a primary key that is 0 or 1, and a result
        // of 0 inserts nothing.
        ret = database.update("config_defaut", toValues(config), "idProjet = ? ", new String[]{String.valueOf(config.getId())});
        closeDatabase();
        return ret;
    }

    public AnnotationStyle findById(long id) {
        openDatabase();
        Cursor c =  database.rawQuery("SELECT * FROM config_defaut WHERE idProjet = ? ",new String[]{""+id});
        if (c.moveToFirst()){
            AnnotationStyle config = new AnnotationStyle(c);
            c.close();
            closeDatabase();
            return config;
        }
        c.close();
        closeDatabase();
        return null;
    }
}
