/*
 * Keeps one SQLiteOpenHelper per process over the database file "dorlebex.db", version 1.
 * getInstance(Context) has to run first. It binds the helper to the application context, and the
 * no-argument getInstance then returns that same object. setProperties and getProperties keep a
 * JSONObject as text under a name in the properties table. OutgoTable.insert adds one outgo row
 * from an OutgoingItem's values.
 */
package com.dorlebex.sdk.api.general.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorlebex.sdk.api.structure.OutgoingItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's SQLite store: the configuration from the server (JSON properties by name) and the
 * outgo table of store links the user left for.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static DatabaseManager instance;
    private final OutgoTable outgoTable = new OutgoTable();

    private DatabaseManager(Context context) {
        // The helper opens the file lazily, and onCreate runs only when a database is opened and
        // the file does not exist yet.
        super(context, "dorlebex.db", null, 1);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to the activity
            // that first asked for it.
            instance = new DatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    /** The instance getInstance(Context) made; null before the SDK was initialized. */
    public static synchronized DatabaseManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE properties (name TEXT PRIMARY KEY, value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE outgo (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id TEXT, item_type TEXT,"
                + " label TEXT, retry_count INTEGER, advertiser_id TEXT, timestamp TEXT, widget_type TEXT,"
                + " style_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void setProperties(String name, JSONObject properties) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", properties.toString());
        // CONFLICT_REPLACE on the name primary key turns a second call with the same name into an
        // overwrite, not a failure.
        getWritableDatabase().insertWithOnConflict("properties", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The properties stored under the name, or null. */
    public JSONObject getProperties(String name) {
        try (Cursor cursor = getReadableDatabase().query("properties", new String[]{"value"}, "name = ?",
                new String[]{name}, null, null, null)) {
            // Only the first row is read, and since name is the primary key there is at most one.
            // Stored text that is not a valid JSON object gives null, the same as a missing row.
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public OutgoTable getOutgoTable() {
        return outgoTable;
    }

    /**
     * A non-static inner class, so insert writes through the enclosing helper's database.
     */
    public class OutgoTable {
        public void insert(OutgoingItem item) {
            getWritableDatabase().insert("outgo", null, item.toContentValues());
        }
    }
}
