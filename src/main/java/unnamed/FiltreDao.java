/*
 * Loads filter definitions from a JSON array into the SQLite table filtre, keyed by id, and can
 * empty that table. importFromJson writes each element separately, opening and closing the
 * database around each one.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiltreDao extends DatabaseManager {

    public static String createTableSql =
            "CREATE TABLE IF NOT EXISTS filtre ( "
                    + "id int(11) NOT NULL , "
                    + "nom text NOT NULL, "
                    + "type int(11) NOT NULL,"
                    + "unite text NOT NULL, "
                    + "commentaire text NOT NULL, "
                    + "ordre int(11) NULL,"
                    + "visible tinyint(2) NOT NULL,"
                    + "site tinyint(2) NOT NULL,"
                    + "important tinyint(2) NOT NULL,"
                    + " PRIMARY KEY (id)) ;";

    public FiltreDao(Context context) {
        super(context);
    }

    /**
     * Insert ou met à jour les items issus du json dans la base
     *
     * @throws JSONException
     */
    public long importFromJson(JSONArray jsonArray) throws JSONException {
        // One ContentValues serves every element; each pass puts the same nine keys, so no value
        // from the previous element survives.
        ContentValues valeurs = new ContentValues();

        for (int i = 0; i < jsonArray.length(); i++) {
            // A missing key or a wrong type throws JSONException, and elements written before it
            // stay in the table.
            JSONObject json = jsonArray.getJSONObject(i);
            valeurs.put("id", json.getInt("id"));
            valeurs.put("nom", json.getString("nom"));
            valeurs.put("type", json.getInt("type"));
            valeurs.put("unite", json.getString("unite"));
            valeurs.put("commentaire", json.getString("commentaire"));
            // A JSON null ordre is stored as SQL NULL, the only nullable column here.
            valeurs.put("ordre", json.isNull("ordre") ? null : json.getInt("ordre"));
            valeurs.put("visible", json.getInt("visible"));
            valeurs.put("site", json.getInt("site"));
            valeurs.put("important", json.getInt("important"));

            openDatabase();
            // CONFLICT_IGNORE makes insert return -1 when the id already exists; the update below
            // then rewrites that row, so importing the same array twice leaves one row per id
            // holding the latest values.
            long rowId = database.insertWithOnConflict("filtre", "NULL", valeurs, SQLiteDatabase.CONFLICT_IGNORE);
            // Si la ligne existe on la met à jour.
            if (rowId == -1) {
                database.update("filtre", valeurs, "id=?", new String[]{"" + json.getInt("id")});
            }
            closeDatabase();

        }
        return android.R.attr.id;
    }

    /**
     * Efface tous les filtres
     */
    public void deleteAll() {
        openDatabase();
        database.execSQL("DELETE FROM filtre;");
        closeDatabase();
    }
}
