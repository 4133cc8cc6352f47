/*
 * Checks the schema the app builds. A new database must be at version 4 and hold all eleven
 * tables. A version 1 database must be upgraded to exactly the same columns without losing its
 * rows. The version 1 file is made by creating today's schema, then removing every table and
 * column the upgrade adds, so the expected schema and the upgraded one both come from the same
 * creation code.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * The tables the schema comparison reads; a table left out of this array is never compared.
     */
    private static final String[] TABLES = {"camera", "zone", "projet", "camera_suggestion", "masques", "config_cam",
            "config_defaut", "mpv_enregistreur", "objectif_suggestion", "filtre", "produits_filtre"};

    /** Columns added by the upgrade steps, in the order MpvDatabaseHelper.onUpgrade runs them. */
    private static final String[] ADDED_COLUMNS = {RecorderDao.addDiversColumnSql, RecorderDao.addFabricantColumnSql,
            CameraDao.addObjectifChoisiSql, CameraDao.addVerrouillerSql, CamConfigDao.addEncodageSql,
            ProjectDefaultsDao.addEncodageSql, RecorderDao.addStockageExterneColumnSql,
            RecorderDao.addStockageReseauColumnSql, RecorderDao.addResolutionMaxColumnSql,
            RecorderDao.addCapaciteMaxDisqueColumnSql, RecorderDao.addH264ColumnSql, RecorderDao.addH265ColumnSql,
            ProjetDao.addNumAffSql, CameraSuggestionDao.addCapteurWColumnSql, CameraSuggestionDao.addCapteurHColumnSql,
            CameraSuggestionDao.addObjectifModulaireColumnSql, CameraSuggestionDao.addResolutionIpsColumnSql,
            CameraDao.addEmplacementSql};

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newDatabaseIsVersion4WithEveryTable() {
        // An empty anonymous subclass is enough to get a DatabaseManager and open the app's
        // database.
        SQLiteDatabase db = new DatabaseManager(context) { }.openDatabase();
        assertEquals(4, db.getVersion());
        for (String table : TABLES) {
            // The table name doubles as the failure message. sqlite_master must hold exactly one
            // table entry with that name.
            assertEquals(table, 1, count(db, "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?", table));
        }
    }

    @Test
    public void version1DatabaseIsUpgradedTo4KeepingItsRows() {
        // The expected schema comes from a freshly created database, so the comparison follows
        // schema changes without a hard-coded column list.
        Map<String, List<String>> expected = schema(new DatabaseManager(context) { }.openDatabase());

        File file = context.getDatabasePath("v1.db");
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // onCreate writes the full current schema into the raw file; the drops below strip it back
        // to the version 1 layout.
        new MpvDatabaseHelper(context, "v1.db", null, 1).onCreate(v1);
        // These three tables are the ones the upgrade has to create.
        v1.execSQL("DROP TABLE objectif_suggestion");
        v1.execSQL("DROP TABLE filtre");
        v1.execSQL("DROP TABLE produits_filtre");
        Pattern alter = Pattern.compile("ALTER TABLE (\\w+) ADD COLUMN (\\w+)");
        // Each ADDED_COLUMNS entry must be an ALTER TABLE ... ADD COLUMN statement. The pattern
        // takes the table and column out of it, to drop that column again.
        for (String sql : ADDED_COLUMNS) {
            Matcher m = alter.matcher(sql);
            // If an entry did not match, find() would return false and group() would then throw
            // IllegalStateException.
            m.find();
            v1.execSQL("ALTER TABLE " + m.group(1) + " DROP COLUMN " + m.group(2));
        }
        // A row written before the upgrade; the last assertion checks that it survived.
        v1.execSQL("INSERT INTO zone (idProjet, Name, Ordre) VALUES (?, ?, ?)", new Object[]{7, "Parking", 1});
        // Stamping version 1 is what makes the helper below run onUpgrade from 1 to 4.
        v1.setVersion(1);
        v1.close();

        // getWritableDatabase starts the upgrade, because the stored version 1 is lower than the 4
        // passed here.
        SQLiteDatabase upgraded = new MpvDatabaseHelper(context, "v1.db", null, 4).getWritableDatabase();
        assertEquals(4, upgraded.getVersion());
        assertEquals(expected, schema(upgraded));
        assertEquals(1, count(upgraded, "SELECT count(*) FROM zone WHERE Name=? AND idProjet=7", "Parking"));
    }

    /**
     * Maps each table to its sorted column names. Sorting matters: ALTER TABLE appends a column at
     * the end, while a fresh CREATE TABLE may list it elsewhere, so only the set of names is
     * compared. A table that does not exist yields an empty list. The TreeMap keeps the table
     * order fixed.
     */
    private static Map<String, List<String>> schema(SQLiteDatabase db) {
        Map<String, List<String>> columns = new TreeMap<>();
        for (String table : TABLES) {
            List<String> names = new ArrayList<>();
            try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (c.moveToNext()) {
                    names.add(c.getString(1));
                }
            }
            names.sort(null);
            columns.put(table, names);
        }
        return columns;
    }

    /**
     * Runs a query with one argument and returns the first column of the first row. It is meant
     * for count(*) queries, which always return exactly one row.
     */
    private static int count(SQLiteDatabase db, String sql, String arg) {
        try (Cursor c = db.rawQuery(sql, new String[]{arg})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
