/*
 * Stores and queries camera suggestion rows in the camera_suggestion table, converting between
 * Resolution objects and table rows. Every public method opens the shared database inherited from
 * DatabaseManager, does one statement, and closes it again, except queryActive, which leaves it
 * open for the returned cursor. Reads build Resolution objects from cursor rows, and writes go
 * through toContentValues so inserts and full updates always set the same column set.
 * findSuggestionsExcluding is the one query built dynamically, stacking a product-filter subquery
 * from buildFilteredIdsQuery for each requested filter id.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CameraSuggestionDao extends DatabaseManager {

    /**
     * Schema for a fresh install; _id has no autoincrement, so its value always comes from the
     * caller via toContentValues, and fMax is the only column allowed to be NULL.
     */
    public static String createTableSql = "CREATE TABLE IF NOT EXISTS camera_suggestion (    _id int(11) NOT NULL ," +
            "  ref text  NOT NULL," +
            "  description text  NOT NULL," +
            "  url text  NOT NULL," +
            "  IdProd int(11) NOT NULL," +
            "  fMin decimal(10,1) NOT NULL," +
            "  fMax decimal(10,1) DEFAULT NULL," +
            "  interieur tinyint(1) NOT NULL," +
            "  exterieur tinyint(1) NOT NULL," +
            "  actif tinyint(1) NOT NULL," +
            "  maj tinyint(1) NOT NULL," +
            "  capteur_w decimal(10,1) NOT NULL," +
            "  capteur_h decimal(10,1) NOT NULL," +
            "  objectif_modulaire tinyint(1) NOT NULL," +
            "  resolution_ips text NOT NULL," +
            "  PRIMARY KEY (_id)) ; ";

    /**
     * Upgrade statements for tables created before these columns existed; SQLite only accepts ADD
     * COLUMN with NOT NULL when a non-null default is given, which also fills the existing rows
     * with 0 or an empty string.
     */
    public static String addCapteurWColumnSql ="ALTER TABLE camera_suggestion ADD COLUMN capteur_w decimal(10,1) NOT NULL DEFAULT(0);";
    public static String addCapteurHColumnSql ="ALTER TABLE camera_suggestion ADD COLUMN capteur_h decimal(10,1) NOT NULL DEFAULT(0);";
    public static String addObjectifModulaireColumnSql ="ALTER TABLE camera_suggestion ADD COLUMN objectif_modulaire tinyint(1)  NOT NULL DEFAULT(0);";
    public static String addResolutionIpsColumnSql ="ALTER TABLE camera_suggestion ADD COLUMN resolution_ips text NOT NULL DEFAULT('');";

    public CameraSuggestionDao(Context context) {
        super(context);
    }

    /**
     * Returns a SELECT of active suggestions whose IdProd has at least one produits_filtre row
     * with the given filter id and value; with selectAllFields false it yields a single IdProd
     * column so it can sit inside an IN (...) clause.
     */
    private String buildFilteredIdsQuery(int idFiltre, String valeur, boolean selectAllFields) {
        String query = "";
        query += "SELECT s.";
        query += selectAllFields ? "*" : "IdProd";
        query += " FROM camera_suggestion s ";
        // The LEFT JOIN followed by p.IdProd IS NOT NULL keeps only suggestions that found a
        // match, and GROUP BY IdProd collapses several matching rows for one product into one.
        query += "LEFT JOIN (SELECT * FROM produits_filtre WHERE id_filtre = " + idFiltre + " AND valeur = '" + valeur + "' GROUP BY IdProd) AS p ON s.IdProd = p.IdProd ";
        query += "WHERE s.actif = 1 ";
        query += " AND p.IdProd IS NOT NULL ";
        return query;
    }

    /**
     * Maps every column, _id included, so the same values serve both insertSuggestion and
     * updateSuggestion; boolean flags are stored through AppUtils.booleanToInt.
     */
    private ContentValues toContentValues(Resolution cameraModel) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", cameraModel.getId());
        contentValues.put("ref", cameraModel.getName());
        contentValues.put("description", cameraModel.getDescription());
        contentValues.put("url", cameraModel.getUrl());
        contentValues.put("IdProd", cameraModel.getIdProd());
        contentValues.put("fMin", cameraModel.getMinFocal());
        contentValues.put("fMax", cameraModel.getMaxFocal());

        contentValues.put("interieur", AppUtils.booleanToInt(cameraModel.isIndoor()));
        contentValues.put("exterieur", AppUtils.booleanToInt(cameraModel.isOutdoor()));
        contentValues.put("actif", AppUtils.booleanToInt(cameraModel.isActive()));
        contentValues.put("maj", AppUtils.booleanToInt(cameraModel.isLocked()));
        contentValues.put("capteur_w", cameraModel.getWidth());
        contentValues.put("capteur_h", cameraModel.getHeight());
        contentValues.put("objectif_modulaire", AppUtils.booleanToInt(cameraModel.isModularLens()));
        contentValues.put("resolution_ips", cameraModel.getMappingSpec());

        return contentValues;
    }

    /**
     * Changes only the url column of the row with this _id and returns the number of rows changed,
     * 0 when the id is absent.
     */
    public int updateUrl(int idRow, String url) {
        this.openDatabase();
        ContentValues args = new ContentValues();
        args.put("url", url);
        int nombre = database.update("camera_suggestion", args, "_id = ?", new String[]{idRow + ""});
        closeDatabase();
        return nombre;
    }

    public long insertSuggestion(Resolution cameraModel) {
        this.openDatabase();
        // toContentValues always fills every column, so the null-column argument never comes into
        // play; Android returns -1 when the insert fails, for example on a duplicate _id.
        long id = database.insert("camera_suggestion", "NULL", toContentValues(cameraModel));
        closeDatabase();
        return id;
    }

    /**
     * IdProd is not unique in the schema, so when several rows share it only the first row the
     * query returns is mapped; null when none match.
     */
    public Resolution findByIdProd(int idProd) {
        this.openDatabase();

        String query = "SELECT * FROM camera_suggestion WHERE IdProd = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{idProd + ""});
        // The cursor and database are closed on both branches before returning, so the Resolution
        // must be fully built from the cursor here.
        if (cursor.moveToFirst()) {
            Resolution cameraModel = new Resolution(cursor);
            cursor.close();
            closeDatabase();
            return cameraModel;
        }else{
            cursor.close();
            closeDatabase();
            return null;
        }

    }

    public Resolution findById(long idSuggestion) {
        this.openDatabase();

        String query = "SELECT * FROM camera_suggestion WHERE _id = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{idSuggestion + ""});
        if (cursor.moveToFirst()) {
            Resolution cameraModel = new Resolution(cursor);
            cursor.close();
            closeDatabase();
            return cameraModel;
        }else{
            cursor.close();
            closeDatabase();
            return null;
        }

    }


    /**
     * Worked example: filterIds [214, 5] with exclusion 7 gives active outdoor cameras, AND
     * s.IdProd IN (subquery for filter 5, value '1'), AND s._id != 7, ordered by ref. All filters
     * combine with AND, so a camera must match every one.
     */
    public List<Resolution> findSuggestionsExcluding(int idSuggestionToExclude, List<Integer> filterIds) {
        this.openDatabase();

        List<Resolution> cameraModels = new ArrayList<>();

        // Works on a copy so removing 214 and 213 below leaves the caller's list unchanged.
        List<Integer> filtres = new ArrayList<>();
        filtres.addAll(filterIds);

        String query = "";

        // filter 214 switches the base query from indoor to outdoor cameras
        if (filtres.contains(214)) {
            query += "SELECT s.* FROM camera_suggestion s ";
            query += " WHERE s.actif = 1 ";
            query += " AND s.IdProd IS NOT NULL ";
            query += "AND s.exterieur = 1 ";
        } else {
            query += "SELECT s.* FROM camera_suggestion s ";
            query += " WHERE s.actif = 1 ";
            query += " AND s.IdProd IS NOT NULL ";
            query += "AND s.interieur = 1 ";
        }

        // filters 214 and 213 are not applied as product filters
        try {
            filtres.remove(new Integer(214));
        } catch (Exception e) {
            AppUtils.logError("bug",e);
        }
        try {
            filtres.remove(new Integer(213));
        } catch (Exception e) {
            AppUtils.logError("bug",e);
        }




        // Every remaining filter id adds its own IN clause matching the value "1"; an empty list
        // leaves only the indoor/outdoor and active conditions.
        for (int idFiltre : filtres) {
            query += " AND s.IdProd IN (";
            query += buildFilteredIdsQuery(idFiltre, "1", false);
            query += ") ";
        }

        query += " AND s._id != " + idSuggestionToExclude;
        query += " ORDER BY ref ASC";

        // All values are already written into the SQL text, so no bind arguments are passed.
        Cursor cursor = database.rawQuery(query, new String[]{});
        AppUtils.logMessage("requete", query);
        AppUtils.logMessage("requete", "resultat = " + cursor.getCount());

        while (cursor.moveToNext()) {
            cameraModels.add(new Resolution(cursor));
        }
        cursor.close();
        closeDatabase();

        return cameraModels;

    }

    /**
     * Rewrites every column of the row whose _id equals the model's id and returns the count of
     * rows changed; a model whose id has no row changes nothing.
     */
    public int updateSuggestion(Resolution cameraModel) {
        this.openDatabase();

        int nombre = database.update(
                "camera_suggestion", toContentValues(cameraModel),
                "_id = ? ",
                new String[]{String.valueOf(cameraModel.getId())});

        closeDatabase();

        return nombre;
    }

    /**
     * Same as the active listing but without filters, skipping one suggestion id, sorted by ref.
     */
    public List<Resolution> findActiveExcept(int idSuggestionToExclude) {
        this.openDatabase();
        List<Resolution> cameraModels = new ArrayList<>();
        Cursor cursor = database.rawQuery("SELECT * FROM camera_suggestion WHERE actif = ? AND _id != ? ORDER BY ref ASC", new String[]{"1", idSuggestionToExclude + ""});
        while (cursor.moveToNext()) {
            cameraModels.add(new Resolution(cursor));
        }

        cursor.close();
        closeDatabase();
        return cameraModels;
    }

    /**
     * The database is left open and the cursor is returned unclosed, so the caller owns the cursor
     * and must close it.
     */
    public Cursor queryActive() {
        this.openDatabase();
        String query = "SELECT * FROM camera_suggestion WHERE actif = ? ORDER BY ref ASC";
        return database.rawQuery(query, new String[]{"1"});

    }

    /**
     * Any row with this _id counts, active or not; existsActive below also requires actif = 1.
     */
    public boolean exists(int idSuggestion) {
        this.openDatabase();
        String query = "SELECT * FROM camera_suggestion WHERE _id = ? ";
        Cursor cursor = database.rawQuery(query, new String[]{idSuggestion + ""});
        boolean exists = (cursor.getCount() >= 1);
        cursor.close();
        closeDatabase();
        return exists;
    }

    public boolean existsActive(int idSuggestion) {
        this.openDatabase();
        String query = "SELECT * FROM camera_suggestion WHERE _id = ? AND actif = 1";
        Cursor cursor = database.rawQuery(query, new String[]{idSuggestion + ""});
        boolean exists = (cursor.getCount() >= 1);
        cursor.close();
        closeDatabase();
        return exists;
    }


}
