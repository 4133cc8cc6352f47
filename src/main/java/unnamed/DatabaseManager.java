package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * classe mère des DAO
 */
public abstract class DatabaseManager {

    protected SQLiteDatabase database = null;
    protected MpvDatabaseHelper helper = null;
    /**
     * Counts callers per DAO instance; each instance has its own helper and counter.
     */
    private AtomicInteger openCounter = new AtomicInteger();

    public DatabaseManager(Context context) {
        this.helper = new MpvDatabaseHelper(context, "mpv.db", null, 4);
    }

    // bloquer tous les threads tant que le BDD n'est pas ouvert
    public synchronized SQLiteDatabase openDatabase() {
        // Only the first caller opens the database; later callers reuse it.
        if (openCounter.incrementAndGet() == 1) {
            // Ouvrir la base de données
            database = helper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        // The database closes only when the last caller releases it.
        if (openCounter.decrementAndGet() == 0) {
            // Fermer la bdd une fois le dernier thread terminé
            database.close();
        }
    }

}
