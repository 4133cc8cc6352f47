/*
 * Stores the zones of a project in the SQLite table zone and maps them to and from LevelItem.
 * Ordre places a zone within its project; getLastOrdre reads the highest one through
 * getLastByProjet. Each method opens the database, runs one statement and closes it before
 * returning.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ZoneDao extends DatabaseManager {

    public static String createTableSql =
            "CREATE TABLE IF NOT EXISTS zone (_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                    + "idProjet int(11) NOT NULL, "
                    + "Name text NOT NULL, "
                    + "Ordre tinyint(2) NOT NULL) ;";

    public ZoneDao(Context context) {
        super(context);
    }

    private ContentValues toContentValues(LevelItem zone) {
        ContentValues values = new ContentValues();
        // la cle de la zone (_id) sera gérée automatiquement et ne sera pas donnée
        values.put("idProjet", zone.getProjectId());
        values.put("Name", zone.getLabel());
        values.put("Ordre", zone.getLevel());
        return values;
    }

    /**
     * Deletes only the zone row; camera rows with that idZone stay and drop out of
     * CameraDao.getAllByProjet, whose join needs a matching zone.
     */
    public int deleteById(long id) {
        openDatabase();
        int count = database.delete("zone", "_id = ?", new String[]{String.valueOf(id)});
        closeDatabase();
        return count;
    }

    /**
     * Returns 0 for a project with no zones, otherwise the highest Ordre, e.g. 3 when the zones
     * hold 1, 2 and 3.
     */
    public int getLastOrdre(int idProjet) {
        LevelItem zone = getLastByProjet(idProjet);
        return (zone == null) ? 0 : zone.getLevel();
    }

    /**
     * Changes one zone's Ordre; other zones are not shifted, so equal values can arise and are
     * then told apart by _id in getLastByProjet.
     */
    public int updateOrdre(int id, int newOrdre) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("Ordre", newOrdre);

        int count = database.update("zone", values, "_id = ? ", new String[]{String.valueOf(id)});
        closeDatabase();
        return count;
    }

    /**
     * Matches the row by zone.getId(); the LevelItem passed in is not changed and keeps its old
     * label.
     */
    public int updateName(LevelItem zone, String newName) {
        openDatabase();

        ContentValues values = new ContentValues();
        values.put("Name", newName);

        int count = database.update("zone", values, "_id = ? ", new String[]{String.valueOf(zone.getId())});
        closeDatabase();
        return count;
    }

    /**
     * Removes every zone of the project and returns how many went.
     */
    public int deleteByProjet(Integer idProjet) {
        openDatabase();
        int count = database.delete("zone", "idProjet = ?", new String[]{String.valueOf(idProjet)});
        closeDatabase();
        return count;
    }

    /**
     * Returns the new _id, or -1 when the insert fails.
     */
    public long insert(LevelItem zone) {
        openDatabase();
        long id = database.insert("zone", "NULL", toContentValues(zone));
        closeDatabase();
        return id;
    }

    public List<LevelItem> getAllByProjet(long idProjet) {
        openDatabase();
        // Sorted by Ordre ascending, the same zone order CameraDao.getAllByProjet uses for
        // grouping cameras.
        Cursor cursor = database.rawQuery("SELECT * FROM zone WHERE idProjet = ? ORDER BY Ordre ASC", new String[]{"" + idProjet});
        List<LevelItem> values = new ArrayList<>();

        while (cursor.moveToNext()) {
            values.add(new LevelItem(cursor));
        }
        cursor.close();
        closeDatabase();
        return values;
    }

    /**
     * Counts by loading every matching row; 0 when the project has none.
     */
    public int countByProjet(long idProjet) {
        openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM zone WHERE idProjet = ?", new String[]{"" + idProjet});
        int count = cursor.getCount();
        cursor.close();
        closeDatabase();
        return count;
    }

    public LevelItem getLastByProjet(long idProjet) {
        openDatabase();
        // _id DESC breaks ties in Ordre in favour of the latest insert; null when the project has
        // no zone.
        Cursor cursor = database.rawQuery("SELECT * FROM zone WHERE idProjet = ?  ORDER BY Ordre DESC, _id DESC LIMIT 1", new String[]{"" + idProjet});
        if (cursor.moveToFirst()) {
            LevelItem zone = new LevelItem(cursor);
            cursor.close();
            closeDatabase();
            return zone;
        }
        cursor.close();
        closeDatabase();
        return null;
    }
}
