/*
 * Wraps one SQLCipher-encrypted SQLite file holding a single StorageApi table of key, value and
 * storage-name rows, opened writable with the given password as soon as the object is built.
 * Methods without a storage name match keys in any storage, or, for putItem, write rows whose
 * storageName is null. The InStorage methods restrict to one named storage. onCreate builds schema
 * version 3 and onUpgrade brings version 1 and 2 files up to it. If opening fails outright, a
 * migration is tried.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.shopmetrics.mobiaudit.AppSession;

import migration.DatabaseMigration;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class StorageDatabase extends SQLiteOpenHelper{

	private final String tableName= "StorageApi";
	private final SQLiteDatabase database;


	public StorageDatabase(Context context, String profileId, String password) {
		// The file name is the profile id plus "StorageApi", so "global" opens "globalStorageApi".
		// The schema version is 3.
		super(context, databaseName(profileId), null,3);
		// Runs before getWritableDatabase so the libraries are in place before the encrypted file
		// is opened.
		AppSession.loadDatabaseLibraries(AppSession.getContext());
		database = getWritableDatabase(password);
	}

	private static String databaseName(String profile){
		return profile  + "StorageApi";
	}

	public void clearAll(){
		database.execSQL("DELETE FROM " + tableName);

	}
	public void clearStorage(String storageName){
		database.execSQL("DELETE FROM " + tableName + " WHERE storageName=?", new String[]{storageName});

	}

	/**
	 * Matches the key in every storage, so if several storages hold it, the first row returned is
	 * used. No row and a stored empty string both yield null.
	 */
	public String getItem(String key){
		Cursor cursor = database.rawQuery("SELECT itemValue FROM " + tableName + " WHERE itemKey=?", new String[]{key});

		cursor.moveToFirst();
		String result="";
		if(cursor.getCount() != 0)
			result = cursor.getString(cursor.getColumnIndex("itemValue"));
		cursor.close();
		if("".equals(result))
			return null;
		else
			return result;
	}
	public String getItemInStorage(String key, String storage){
		Cursor cursor = database.rawQuery("SELECT itemValue FROM " + tableName + " WHERE itemKey=? AND storageName=?", new String[]{key, storage});

		cursor.moveToFirst();
		String result="";
		if(cursor.getCount() != 0)
			result = cursor.getString(cursor.getColumnIndex("itemValue"));
		cursor.close();

		if("".equals(result))
			return null;
		else
			return result;
	}


	public void removeItem(String key){
		database.execSQL("DELETE FROM " + tableName + " WHERE itemKey=?", new String[]{key});

	}
	public void removeItemInStorage(String key, String storage){
		database.execSQL("DELETE FROM " + tableName + " WHERE itemKey=? AND storageName=?", new String[]{key, storage});

	}

	@Override
	public SQLiteDatabase getWritableDatabase(String password) {
		try {
			return super.getWritableDatabase(password);
		} catch (Exception ex){
			// When canMigrate accepts the file name, the database handed back by migrate is used
			// instead. Otherwise the original exception reaches the constructor.
			if (DatabaseMigration.canMigrate(getDatabaseName())){
				// Failed to open the database normally, attempt a migration.
				return DatabaseMigration.migrate(getDatabaseName(), password);
			} else {
				throw ex;
			}
		}
	}

	public void putItem(String key, String value){
		ContentValues values = new ContentValues();
		values.put("itemKey", key);
		values.put("itemValue", value);

		// The row gets a null storageName, so the UnnamedKey partial index makes a second put of
		// the same key replace the first.
		database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void putItemInStorage(String key, String value, String storage){
		ContentValues values = new ContentValues();
		values.put("itemKey", key);
		values.put("itemValue", value);
		values.put("storageName", storage);

		// Replaces only the same key in the same storage.
		database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + tableName  + "(" +
				"  itemKey, itemValue, storageName" +
				")");
		// A key is unique within its storage; the rows with no storageName form one storage.
		db.execSQL("CREATE UNIQUE INDEX " + tableName + "Key ON " + tableName + "(itemKey, storageName)");
		db.execSQL("CREATE UNIQUE INDEX " + tableName + "UnnamedKey ON " + tableName + "(itemKey) WHERE storageName IS NULL");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version 1 file passes through both steps: it first gains the storageName column, which
		// is then copied into the rebuilt table.
		if (oldVersion < 2){
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN storageName ");
		}
		// Version 2 tables have itemKey alone as primary key; their rows move to a table keyed
		// within each storage.
		if (oldVersion < 3){
			db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "2");
			onCreate(db);
			// The copy is positional, so the SELECT lists columns in the new table's order.
			db.execSQL("INSERT INTO " + tableName + " SELECT itemKey, itemValue, storageName FROM " + tableName + "2");
			db.execSQL("DROP TABLE " + tableName + "2");
		}
	}
}
