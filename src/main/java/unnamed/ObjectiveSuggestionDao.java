/*
 * Reads and writes objective suggestions in the objectif_suggestion table, mapping rows to and
 * from Preset objects. Each method opens the inherited database, runs one statement and closes it,
 * except queryActive, whose cursor the caller keeps. Inserts and full updates share
 * toContentValues, so both always write the whole column set, including the caller-chosen _id.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ObjectiveSuggestionDao extends DatabaseManager {

    /**
     * _id is not autoincremented, so callers always supply it; fMax is the only nullable column.
     */
    public static String createTableSql = "CREATE TABLE IF NOT EXISTS objectif_suggestion (    _id int(11) NOT NULL ," +
            "  ref text  NOT NULL," +
            "  description text  NOT NULL," +
            "  url text  NOT NULL," +
            "  IdProd int(11) NOT NULL," +
            "  fMin decimal(10,1) NOT NULL," +
            "  fMax decimal(10,1) DEFAULT NULL," +
            "  actif tinyint(1) NOT NULL," +
            "  PRIMARY KEY (_id)) ; ";

    public ObjectiveSuggestionDao(Context context) {
        super(context);
    }

    /**
     * getEnabled decides the actif flag, which the active queries later compare with 1.
     */
    private ContentValues toContentValues(Preset objectif) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", objectif.getId());
        contentValues.put("ref", objectif.getRef());
        contentValues.put("description", objectif.getDescription());
        contentValues.put("url", objectif.getUrl());
        contentValues.put("IdProd", objectif.getIdProd());
        contentValues.put("fMin", objectif.getMinFocal());
        contentValues.put("fMax", objectif.getMaxFocal());
        contentValues.put("actif", AppUtils.booleanToInt(objectif.getEnabled()));

        return contentValues;
    }

    public int updateUrl(int idRow, String url) {
        this.openDatabase();
        ContentValues args = new ContentValues();
        args.put("url", url);
        int nombre = database.update("objectif_suggestion", args, "_id = ?", new String[]{idRow + ""});
        closeDatabase();
        return nombre;
    }

    public long insertObjective(Preset objectif) {
        this.openDatabase();
        // Returns the new row id, or -1 when Android rejects the insert, for example on a repeated
        // _id.
        long id = database.insert("objectif_suggestion", "NULL", toContentValues(objectif));
        closeDatabase();
        return id;
    }

    /**
     * Returns null when no row has this _id; otherwise the Preset is built before the cursor and
     * database are closed.
     */
    public Preset findById(long idSuggestion) {
        this.openDatabase();

        String query = "SELECT * FROM objectif_suggestion WHERE _id = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{idSuggestion + ""});
        if (cursor.moveToFirst()) {
            Preset objectif = new Preset(cursor);
            cursor.close();
            closeDatabase();
            return objectif;
        }else{
            cursor.close();
            closeDatabase();
            return null;
        }

    }



    public boolean exists(int idSuggestion) {
        this.openDatabase();
        String query = "SELECT * FROM objectif_suggestion WHERE _id = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{idSuggestion + ""});
        boolean exists = (cursor.getCount() >= 1);
        cursor.close();
        closeDatabase();
        return exists;
    }

    public int updateObjective(Preset objectif) {
        this.openDatabase();

        int nombre = database.update(
                "objectif_suggestion", toContentValues(objectif),
                "_id = ? ",
                new String[]{String.valueOf(objectif.getId())});

        closeDatabase();

        return nombre;
    }


    /**
     * Sorted by fMin and then by fMax, so two objectives with the same minimum focal appear in
     * order of their maximum focal.
     */
    public List<Preset> findAllActive() {
        this.openDatabase();
        List<Preset> objectifs = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT * FROM objectif_suggestion WHERE actif = ?  ORDER BY fMin ASC , fMax ASC", new String[]{"1"});
        while (cursor.moveToNext()) {
            objectifs.add(new Preset(cursor));
        }

        cursor.close();
        closeDatabase();
        return objectifs;
    }


    /**
     * Same ordering as findAllActive, but the cursor and database stay open, so the caller must
     * close the cursor.
     */
    public Cursor queryActive() {
        this.openDatabase();
        String query = "SELECT * FROM objectif_suggestion WHERE actif = ?  ORDER BY fMin ASC , fMax ASC";
        return database.rawQuery(query, new String[]{"1"});

    }



}
