/*
 * Replaces two local tables, filters and product-filter links, with the content of one JSON object
 * fetched over HTTP. syncFilters downloads the text, then replaces table_filtre from its "filtre"
 * array and table_produits_filtre from its "produits_filtre" array, each in its own transaction.
 * Because the two updates commit separately, a failure on the second array leaves the first table
 * already replaced. Results are 0 on success, 100 for I/O, 101 for JSON and 102 for other errors.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.widget.ProgressBar;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterDataDownloader extends ProgressDownloadTask {

    private FiltreDao filterDb;
    private ProduitFiltreDao filterProductDb;

    public FilterDataDownloader(Context context, ProgressBar pb, Callback<Void> callback) {
        super(context, pb, callback);
        progressWeight = 33f;
        if (pb != null) {
            pb.setMax(100);
        }
        filterDb = new FiltreDao(context.getApplicationContext());
        filterProductDb = new ProduitFiltreDao(context.getApplicationContext());

    }

    private void updateFilterTable(JSONArray array) throws JSONException {
        // Mise à jour de la bdd
        AppUtils.logDebug("updateTable table_filtre ");

        // Old rows are removed first, so the table holds only what this array imports. Both run in
        // one transaction: a row that fails to import keeps the old rows.
        SQLiteDatabase db = filterDb.openDatabase();
        db.beginTransaction();
        try {
            filterDb.deleteAll();
            filterDb.importFromJson(array);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            filterDb.closeDatabase();
        }
    }

    /**
     * Follows the same delete-then-import pattern as updateFilterTable, on its own connection and
     * transaction, so a failure here does not undo the filter table.
     */
    private void updateFilterProductTable(JSONArray array) throws JSONException {
        // Mise à jour de la bdd
        AppUtils.logDebug("updateTable table_produits_filtre ");
        SQLiteDatabase db = filterProductDb.openDatabase();
        db.beginTransaction();
        try {
            filterProductDb.deleteAll();
            filterProductDb.importFromJson(array);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            filterProductDb.closeDatabase();
        }
    }


    protected Integer syncFilters(String... urls) {
        // Runs the download at the lowest thread priority; the log line below shows the value in
        // effect.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        AppUtils.logDebug("FiltreDataDownloader doInBackground     Priority=" + Process.getThreadPriority(Process.myTid()));
        try {
            publishProgress(0);
            String str = downloadString(urls[0]);
            publishProgress(33);
            JSONObject obj = new JSONObject(str);
            // The bar is set at fixed points between steps: 33 after the download, 66 after the
            // filters and 100 after the links.
            updateFilterTable(obj.getJSONArray("filtre"));
            publishProgress(66);
            updateFilterProductTable(obj.getJSONArray("produits_filtre"));
            publishProgress(100);
            return 0;

        } catch (IOException c) {
            return 100;
        } catch (JSONException e) {

        } catch (Exception e) {
            AppUtils.logError("bug",e);
            return 102;

        }
        // Reached only by a JSONException, whose empty catch falls through to here.
        return 101;
    }

    @Override
    protected Integer doInBackground(String... urls) {
        return syncFilters(urls);
    }
}
