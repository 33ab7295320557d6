package migration;

import com.shopmetrics.mobiaudit.AppSession;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Reopens a database file written by an older version of the database library, which a normal
 * open refuses.
 */
public class DatabaseMigration {

    private static File databaseFile(String dbName) {
        return AppSession.getContext().getDatabasePath(dbName);
    }

    /** Only a file that already exists can hold older data to migrate. */
    public static boolean canMigrate(String dbName) {
        return databaseFile(dbName).exists();
    }

    public static SQLiteDatabase migrate(String dbName, String password) {
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(databaseFile(dbName), password, null);
        database.execSQL("PRAGMA cipher_migrate");
        return database;
    }
}
