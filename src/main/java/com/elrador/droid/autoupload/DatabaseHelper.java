/*
 * Keeps one shared SQLite helper for the upload queue database, which holds an Uploads table
 * indexed by DATE_TAKEN, and offers thin insert, query, delete and update wrappers over it. A new
 * database gets the base schema from onCreate. A database older than version 4 is dropped and
 * rebuilt on upgrade, so its queued rows are discarded. getInstance builds the helper from
 * FSMContext's application context, so FSMContext must be ready before the first call.
 */
package com.elrador.droid.autoupload;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elrador.droid.autoupload.fsm.FSMContext;

import java.util.List;

/**
 * Helper class for managing Auto-Upload databases via the Database APIs.
 */
class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TAG = DatabaseHelper.class.getSimpleName();

    // User-facing name of the database.
    private static final String DATABASE_NAME = "uploadQueue.db";

    // Database version that is recognized currently.
    private static final int DATABASE_VERSION = 4;

    /**
     * Created lazily by getInstance, whose synchronized modifier keeps concurrent first callers
     * from building two helpers.
     */
    private static DatabaseHelper mInstance;

    // The base state of schema that is expected in initialization of a new
    // database and in upgrades to a newer schema.
    private static final String[] SCHEMA_BASE = {
            "CREATE TABLE IF NOT EXISTS Uploads (" +
            "_ID                INTEGER PRIMARY KEY AUTOINCREMENT," +
            " DATE_TAKEN         INTEGER," +
            "DISPLAY_NAME       TEXT," +
            "MIME_TYPE          TEXT," +
            "MS_ID              INTEGER," +
            "MS_URI             TEXT);",
            "CREATE INDEX IF NOT EXISTS date_taken_idx ON Uploads(DATE_TAKEN);",
    };

    // Statements applied after the base schema on upgrade; failures are only logged.
    private static final String[] SCHEMA_UPGRADE = {
    };

    /**
     * Run only on upgrade, before the base schema is recreated.
     */
    private static final String[] SCHEMA_DROP = {
        "DROP TABLE IF EXISTS Uploads",
    };

    private DatabaseHelper() {
        super(FSMContext.getInstance().getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance() {
        if (mInstance == null) mInstance = new DatabaseHelper();
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) throws SQLException {
        setBaseSchema(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version below 4 takes the drop, create, upgrade path in that order, so CREATE runs
        // against an empty schema; versions 4 and above change nothing.
        if (oldVersion < 4) {
            clearSchema(db);
            setBaseSchema(db);
            upgradeSchema(db);
        }
    }

    /**
     * Returns true whenever the list is non-empty and the table non-null, even if an exception
     * rolled the batch back. SQLiteDatabase.insert reports a failed row by returning -1 rather
     * than throwing, so such rows are skipped while the rest still commit.
     */
    public boolean bulkInsert(String table, List<ContentValues> bulkData) throws SQLException {

    	boolean ret = false;

    	if(bulkData != null && bulkData.size() > 0 && table != null) {
    		
	    	SQLiteDatabase db = getWritableDatabase();
	    	db.beginTransaction();
	    	
			Log.w(TAG, "Beginning bulk Transcation of " + bulkData.size() + " records");
			
			try{
				for (int i = 0; i < bulkData.size(); i++) {
					db.insert(table, null, bulkData.get(i));
				}
				// Reached only when no insert threw; without this call endTransaction rolls back
				// every row in the batch.
				db.setTransactionSuccessful();
			}
			catch(Exception e){
				e.printStackTrace();
				Log.e(TAG, "Inserting into DB has errors");
			}
			finally{
				db.endTransaction();
			}
			Log.w(TAG, "End bulk Transcation of " + bulkData.size() + " records");
			
    		ret = true;
    	}
    	
    	return ret;
    }
    
    /**
     * GROUP BY and HAVING are always null; the caller receives the open Cursor and is responsible
     * for closing it.
     */
    public Cursor query(String table, String[] projection, String selection, String[] selectionArgs, String sortOrder) throws SQLException {
		SQLiteDatabase db = getReadableDatabase();
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public int delete(String table, String selection, String[] selectionArgs) throws SQLException {
    	SQLiteDatabase db = getWritableDatabase();
    	return db.delete(table, selection, selectionArgs);
    }

    public int update(String table, ContentValues values, String selection, String[] selectionArgs) throws SQLException {
    	SQLiteDatabase db = getWritableDatabase();
    	return db.update(table, values, selection, selectionArgs);
    }

    private void clearSchema(SQLiteDatabase db) {
        for (String update : SCHEMA_DROP) {
            db.execSQL(update);
        }
    }

    private void setBaseSchema(SQLiteDatabase db) {
        for (String update : SCHEMA_BASE) {
            db.execSQL(update);
        }
    }

    private void upgradeSchema(SQLiteDatabase db) {
        for (String update : SCHEMA_UPGRADE) {
            // Each statement is tried on its own, so one failure is logged and the rest still run,
            // unlike clearSchema and setBaseSchema, which let exceptions propagate.
            try {
                db.execSQL(update);
            } catch (SQLException sqlex) {
                Log.e(TAG, "Failed to upgrade schema: " + update + " ->" + sqlex);
            }
        }
    }

}
