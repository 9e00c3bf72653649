package garteto.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a database kept in a file, or in memory when storage is short; subclasses make and upgrade
 * its tables.
 */
public abstract class BaseSqliteHelper {
    private final Context context;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int version;

    public BaseSqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.version = version;
    }

    public abstract void createTables(SQLiteDatabase database);

    public abstract void upgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion);

    /** The database, opened writable; a null name makes SQLiteOpenHelper keep it in memory. */
    public SQLiteDatabase openDatabase(boolean inMemory) {
        return new SQLiteOpenHelper(context, inMemory ? null : name, factory, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                upgradeDatabase(db, oldVersion, newVersion);
            }
        }.getWritableDatabase();
    }
}
