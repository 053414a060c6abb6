/*
 * Shares one writable SQLiteDatabase among callers through a process-wide singleton with a use
 * count. initializeInstance must run before getInstance, which otherwise throws, and each
 * openDatabase needs one matching closeDatabase.
 */
package app.callrecords;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {

    private static DatabaseManager instance;
    private static SQLiteOpenHelper helper;

    private SQLiteDatabase database;
    private AtomicInteger openCount = new AtomicInteger();

    public static synchronized DatabaseManager getInstance() {
        //throw exception
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Later calls are ignored, so the first helper passed stays in use.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            DatabaseManager.helper = helper;
        }
    }

    /**
     * Only the open that lifts the count from 0 to 1 fetches the database; with two nested opens,
     * it is the second close, taking the count back to 0, that closes it.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if(openCount.incrementAndGet() == 1) {
            // Opening new database
            database = helper.getWritableDatabase();
        }
        return database;
    }


    public synchronized void closeDatabase() {
        if(openCount.decrementAndGet() == 0) {
            // Closing database
            database.close();
        }
    }

}
