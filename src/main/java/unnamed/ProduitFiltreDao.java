/*
 * Keeps per-product filter values in produits_filtre, one row per pair of IdProd and id_filtre,
 * filled from a JSON array and read back joined with filtre. Imports insert each element and fall
 * back to an update when the pair already exists. selectByProduit returns the values of one
 * product keyed by filter id, and getByFiltreAndProduit fetches a single pair.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProduitFiltreDao extends DatabaseManager {

    /**
     * The composite primary key allows one valeur per product and filter, so a repeated pair is
     * updated rather than added.
     */
    public static String createTableSql =
            "CREATE TABLE IF NOT EXISTS produits_filtre ( " +
                    "IdProd int(11) NOT NULL , " +
                    "id_filtre int(11) NOT NULL , " +
                    "valeur text NOT NULL, " +
                    " PRIMARY KEY (IdProd,id_filtre)) ;";

    public ProduitFiltreDao(Context context) {
        super(context);
    }

    /**
     * Insert ou update des filtres issus du JSON dans la base.
     *
     * @throws JSONException
     */
    public long importFromJson(JSONArray jsonArray) throws JSONException {
        // The same ContentValues is reused, but every pass overwrites all three keys.
        ContentValues valeurs = new ContentValues();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            valeurs.put("IdProd", json.getInt("IdProd"));
            valeurs.put("id_filtre", json.getInt("id_filtre"));
            valeurs.put("valeur", json.getString("valeur"));
            openDatabase();
            // -1 means the (IdProd, id_filtre) pair is already present; the update below matches
            // on both columns, so in effect only valeur changes.
            long rowId = database.insertWithOnConflict("produits_filtre", "NULL", valeurs, SQLiteDatabase.CONFLICT_IGNORE);
            // Si la ligne existe on la met à jour.
            if (rowId == -1) {
                database.update("produits_filtre", valeurs, "id_filtre=? AND IdProd=?",
                        new String[]{json.getInt("id_filtre") + "", json.getInt("IdProd") + ""});
            }
            closeDatabase();

        }
        return android.R.attr.id;
    }

    /**
     * Retourne les filtres de la base pour le produit envoyé en param
     */
    public SparseArray<CameraConfig> selectByProduit(int idProd) {
        openDatabase();
        // idProd is an int joined into the query text; only rows whose id_filtre matches a
        // filtre.id are returned, so values for filters absent from filtre are dropped.
        String selectQuery = "SELECT  f.*, p.IdProd, p.valeur FROM produits_filtre p, filtre f  WHERE  f.id=p.id_filtre AND IdProd = " + idProd;
        Cursor cursor = database.rawQuery(selectQuery, new String[0]);
        AppUtils.logDebug("selectionnerProduitsFiltreAPlat req = " + selectQuery);
        AppUtils.logDebug("selectionnerProduitsFiltreAPlat size = " + cursor.getCount());
        SparseArray<CameraConfig> array = new SparseArray<>();
        /* on parcours les filtres renvoyés par la requête */
        while (cursor.moveToNext()) {
            CameraConfig cameraConfig = new CameraConfig(cursor);
            // Column 0 is filtre.id, the first column of f.*, so the array is keyed by filter id;
            // a product with no values gives an empty array.
            array.put(cursor.getInt(0), cameraConfig);
        }
        cursor.close();
        closeDatabase();
        return array;
    }

    /**
     * Get un filtre pour un produit.
     */
    public MenuItem2 getByFiltreAndProduit(int idFiltre, int idProd){
        openDatabase();
        // Returns null when the pair has no row; both paths close the cursor and the database.
        Cursor cursor = database.rawQuery("SELECT * FROM produits_filtre WHERE id_filtre = ? AND IdProd = ?",
                new String[]{String.valueOf(idFiltre), String.valueOf(idProd)});
        if (cursor.moveToFirst()) {
            MenuItem2 filtre = new MenuItem2(cursor);
            cursor.close();
            closeDatabase();
            return filtre;
        }
        cursor.close();
        closeDatabase();
        return null;
    }

    /**
     * Efface tous les produits filtres
     */
    public void deleteAll(){
        openDatabase();
        database.execSQL("DELETE FROM produits_filtre;");
        closeDatabase();
    }
}
