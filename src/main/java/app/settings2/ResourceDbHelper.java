/*
 * SQLite helper for a database with one resources table of name text and dpi integer. onCreate
 * creates the table and logs, rather than throws, on failure.
 */
package app.settings2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.FileLog;

public final class ResourceDbHelper extends SQLiteOpenHelper {
    public ResourceDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("create table resources (name text not null, dpi integer);");
        } catch (Exception e) {
            FileLog.warn("DBAdapter", e.getMessage());
        }

    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades below version 4 drop and recreate the table, losing its rows; below 5 only a
        // message is logged. Example: 3 to 5 does both, 4 to 5 only logs.
        if(oldVersion < 4) {
            FileLog.warn("DBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS resources");
            this.onCreate(db);
        }
        if (oldVersion < 5) {
            FileLog.warn("DBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ". Shortcut keys functionality is added for this version.");
        }

    }
}
