/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper. A new database runs
 * onCreate, which builds the full schema from the DAO classes' create statements plus the masques
 * table defined here. An existing database goes through onUpgrade, which moves it forward one
 * version step at a time using the ALTER and create statements those DAOs expose. DatabaseManager
 * builds this helper with the name mpv.db and version 4, which sets the target version for
 * onUpgrade.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

/**
 * Classe de gestion de la base de donnée SQLITE
 */
public class MpvDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept so the step from version 1 to 2 can reach SharedPreferences.
     */
    private final Context context;

    public static String createMasquesSql = "CREATE TABLE IF NOT EXISTS masques (" +
            "idCam int(11) NOT NULL," +
            "x int(11) NOT NULL, " +
            "y int(11) NOT NULL, " +
            "w int(11) NOT NULL, " +
            "h int(11) NOT NULL); ";

    public MpvDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Runs only when mpv.db does not exist yet, so it must create the latest schema directly. The
     * tables that onUpgrade creates for version 3 are also created here.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        AppUtils.logMessage("BDD", "onCreate database");
        database.execSQL(CameraDao.createTableSql);
        database.execSQL(ZoneDao.createTableSql);
        database.execSQL(ProjetDao.createTableSql);
        database.execSQL(CameraSuggestionDao.createTableSql);
        database.execSQL(createMasquesSql);
        database.execSQL(CamConfigDao.createTableSql);
        database.execSQL(ProjectDefaultsDao.createTableSql);
        database.execSQL(RecorderDao.createTableSql);
        database.execSQL(ObjectiveSuggestionDao.createTableSql);
        database.execSQL(FiltreDao.createTableSql);
        database.execSQL(ProduitFiltreDao.createTableSql);
        AppUtils.logMessage("BDD", "onCreate database complete");
    }

    /**
     * Only logs, so the schema is left as it is. Overriding this stops SQLiteOpenHelper's default
     * behaviour, which throws on a downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppUtils.logMessage("BDD", "on Downgrade  BDD " + oldVersion + " => " + newVersion);
    }

    /**
     * Each pass applies the step from oldVersion to oldVersion + 1, then increments, until
     * newVersion is reached. Going from 2 to 4, it runs the version 2 block and then the version 3
     * block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppUtils.logMessage("BDD", "on Upgrade  BDD " + oldVersion + " => " + newVersion);

        // Gerer les mises a jour difference
        do {
            if (oldVersion == 1) {
                AppUtils.logMessage("BDD", "MAJ DATABASE version => 2");
                db.execSQL(RecorderDao.addDiversColumnSql);
                db.execSQL(RecorderDao.addFabricantColumnSql);
                // Also resets the date_maj preference to 0; commit writes it synchronously before
                // the next step runs.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("date_maj", 0);
                edit.commit();
            } else if (oldVersion == 2) {
                AppUtils.logMessage("BDD", "MAJ DATABASE version => 3");
                db.execSQL(CameraDao.addObjectifChoisiSql);
                db.execSQL(CameraDao.addVerrouillerSql);
                db.execSQL(CamConfigDao.addEncodageSql);
                db.execSQL(ProjectDefaultsDao.addEncodageSql);
                db.execSQL(RecorderDao.addStockageExterneColumnSql);
                db.execSQL(RecorderDao.addStockageReseauColumnSql);
                db.execSQL(RecorderDao.addResolutionMaxColumnSql);
                db.execSQL(RecorderDao.addCapaciteMaxDisqueColumnSql);
                db.execSQL(RecorderDao.addH264ColumnSql);
                db.execSQL(RecorderDao.addH265ColumnSql);
                db.execSQL(ProjetDao.addNumAffSql);
                db.execSQL(CameraSuggestionDao.addCapteurWColumnSql);
                db.execSQL(CameraSuggestionDao.addCapteurHColumnSql);
                db.execSQL(CameraSuggestionDao.addObjectifModulaireColumnSql);
                db.execSQL(CameraSuggestionDao.addResolutionIpsColumnSql);
                // Tables that are new in version 3 are created with their IF NOT EXISTS statements
                // rather than altered.
                db.execSQL(ObjectiveSuggestionDao.createTableSql);
                db.execSQL(FiltreDao.createTableSql);
                db.execSQL(ProduitFiltreDao.createTableSql);
            } else if (oldVersion == 3) {
                AppUtils.logMessage("BDD", "MAJ DATABASE version => 3");
                db.execSQL(CameraDao.addEmplacementSql);
            }

            // A garder tout en bas, pour que à la dernière iteration nous sortions de la boucle
            oldVersion += 1;
        } while (oldVersion != newVersion);
        AppUtils.logMessage("BDD", "onUpgrade database complete");
    }


}
