/*
 * Stores projects in the SQLite table projet and maps them to and from Recording objects. Dates
 * are kept as epoch milliseconds in DateCreation and DateMAJ, and DateMAJ drives the split between
 * getRecent, the three most recently updated projects, and getAllExceptRecent, all the others.
 * Each method opens the database, runs one statement and closes it, except getCursor, which
 * returns with its cursor open.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProjetDao extends DatabaseManager {

    /**
     * Every column except stockeur and num_aff is NOT NULL; addNumAffSql adds num_aff to a table
     * created without it.
     */
    public static String createTableSql =
            "CREATE TABLE IF NOT EXISTS projet ("
                    + " _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + "Name text NOT NULL, "
                    + "SoftName text NOT NULL,"
                    + "Version text NOT NULL, "
                    + " SoftVersion text NOT NULL, "
                    + " DateCreation datetime NOT NULL, "
                    + " DateMAJ datetime NOT NULL, "
                    + " isHD int(11) NOT NULL,"
                    + "stockeur int(11) NULL,"
                    + "nbrJours int(11) NOT NULL,"
                    + "capacite int(11) NOT NULL,"
                    + "resultat decimal(10,2) NOT NULL,"
                    + "typeCalcul text NOT NULL,"
                    + "num_aff text NULL) ;";

    public static String addNumAffSql = "ALTER TABLE projet ADD COLUMN num_aff text NULL ;";

    public ProjetDao(Context context) {
        super(context);
    }

    /**
     * _id is never put, so insert assigns a key and update keeps it. Dates go in as getTime()
     * milliseconds, the same unit touchDateMaj writes with System.currentTimeMillis. The fallback
     * for isHD keeps its NOT NULL constraint satisfied even when isHd() returns null.
     */
    private ContentValues toContentValues(Recording project) {
        ContentValues values = new ContentValues();
        // la cle du projet (_id) sera gérée automatiquement et ne sera pas donnée
        values.put("Name", project.getName());
        values.put("SoftName", project.getCode());
        values.put("Version", project.getRatio());
        values.put("SoftVersion", project.getValue());
        values.put("DateCreation", project.getStartDate().getTime());
        values.put("DateMAJ", project.getEndDate().getTime());
        // isHD vaut 2 si non renseigné
        values.put("isHD", (project.isHd() != null) ? AppUtils.booleanToInt(project.isHd()) : 2);
        // stockeur vaut -1 si non renseigné
        values.put("stockeur", (project.getRecorderId() != null) ? project.getRecorderId() : -1);
        values.put("nbrJours", project.getDays());
        values.put("capacite", project.getHeight());
        values.put("resultat", project.getStorage());
        values.put("typeCalcul", project.getUnit());
        values.put("num_aff", project.getSuffix());
        return values;
    }

    /**
     * Sets DateMAJ to now without touching other columns, which can move the project into
     * getRecent's three rows.
     */
    public int touchDateMaj(int id) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("DateMAJ", System.currentTimeMillis());

        int count = database.update("projet", values, "_id = ?", new String[]{id + ""});
        closeDatabase();
        return count;
    }

    public int updateResultat(int id, double resultat) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("resultat", resultat);

        int count = database.update("projet", values, "_id = ?", new String[]{id + ""});
        closeDatabase();
        return count;
    }

    public int updateName(int id, String name) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("Name", name);

        int count = database.update("projet", values, "_id = ?", new String[]{id + ""});
        closeDatabase();
        return count;
    }

    /**
     * Deletes only the projet row; zones and cameras are not removed here, ZoneDao and CameraDao
     * each have a deleteByProjet for that.
     */
    public int deleteById(long id) {
        openDatabase();
        int count = database.delete("projet", "_id = ?", new String[]{String.valueOf(id)});
        closeDatabase();
        return count;
    }

    public int updateIsHd(Integer id, boolean isHd) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("isHD", AppUtils.booleanToInt(isHd));

        int count = database.update("projet", values, "_id = ?", new String[]{id + ""});
        closeDatabase();
        return count;
    }

    /**
     * Returns the new _id, or -1 when the insert fails.
     */
    public long insert(Recording project) {
        openDatabase();
        long id = database.insert("projet", "NULL", toContentValues(project));
        closeDatabase();
        return id;
    }

    /**
     * The text is wrapped in % on both sides, so any Name containing it matches, without regard to
     * ASCII case under SQLite LIKE; an empty string returns every project, and % or _ inside the
     * text act as wildcards. Results come latest DateMAJ first.
     */
    public List<Recording> searchByName(String projectNameSearch) {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM projet WHERE Name LIKE ? ORDER BY DateMAJ DESC",
                new String[]{"%" + projectNameSearch + "%"});

        List<Recording> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(new Recording(cursor));
        }
        cursor.close();
        closeDatabase();
        return values;
    }

    public int updateNumAff(int id, String newNumAff) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("num_aff", newNumAff);

        int count = database.update("projet", values, "_id = ?", new String[]{id + ""});
        closeDatabase();
        return count;
    }

    /**
     * Stamps the caller's Recording with the current date before mapping it, so DateMAJ is
     * refreshed on every full update and the object passed in is changed as well.
     */
    public int update(Recording project) {
        openDatabase();
        project.setEndDate(new Date());
        int count = database.update("projet", toContentValues(project), "_id = ?", new String[]{String.valueOf(project.getId())});
        closeDatabase();
        return count;
    }

    /**
     * True when at least one row has that _id.
     */
    public boolean existsById(int id) {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM projet WHERE _id = ?", new String[]{"" + id});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        closeDatabase();
        return exists;
    }

    /**
     * Counts by loading every row; 0 on an empty table.
     */
    public int count() {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM projet", new String[0]);
        int projectCount = cursor.getCount();
        cursor.close();
        closeDatabase();
        return projectCount;
    }

    public Recording getById(int id) {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM projet WHERE _id = ?", new String[]{"" + id});
        if (cursor.moveToFirst()) {
            Recording project = new Recording(cursor);
            cursor.close();
            closeDatabase();
            return project;
        }
        cursor.close();
        closeDatabase();
        return null;
    }

    public List<Recording> getAll() {
        openDatabase();

        // Newest creation first; _id DESC orders projects created in the same millisecond by
        // insertion.
        Cursor cursor = database.rawQuery("SELECT * FROM projet ORDER BY DateCreation DESC , _id DESC ", new String[0]);

        List<Recording> values = new ArrayList<>();

        while (cursor.moveToNext()) {
            values.add(new Recording(cursor));
        }
        cursor.close();
        closeDatabase();
        return values;
    }

    public List<Recording> getAllExceptRecent() {
        openDatabase();

        // The subquery drops the three rows with the latest DateMAJ, the set getRecent returns, so
        // with three or fewer projects this list is empty; the rest come newest creation first.
        Cursor cursor = database.rawQuery("SELECT * FROM projet WHERE _id NOT IN (SELECT _id FROM projet ORDER BY DateMAJ DESC LIMIT 3) ORDER BY DateCreation DESC", new String[0]);

        List<Recording> values = new ArrayList<>();

        while (cursor.moveToNext()) {
            values.add(new Recording(cursor));
        }
        cursor.close();
        closeDatabase();
        return values;
    }

    // la base reste ouverte : le curseur est rendu à l'appelant
    public Cursor getCursor() {
        openDatabase();
        return database.rawQuery("SELECT * FROM projet", new String[0]);
    }

    public List<Recording> getRecent() {
        openDatabase();

        // At most three rows, latest DateMAJ first; fewer when the table holds fewer.
        Cursor cursor = database.rawQuery("SELECT * FROM projet ORDER BY DateMAJ DESC LIMIT 3", new String[0]);

        List<Recording> values = new ArrayList<>();

        while (cursor.moveToNext()) {
            values.add(new Recording(cursor));
        }
        cursor.close();
        closeDatabase();
        return values;
    }
}
