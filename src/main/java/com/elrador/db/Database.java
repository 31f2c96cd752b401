/*
 * Owns the app's single SQLite database and the queries run on it. setupDatabase creates the
 * shared instance, which stays null until then. The connection itself opens lazily on the first
 * getSQLite call, where the inner helper creates or migrates the schema. query turns parameters
 * into strings and returns a raw cursor, while getRecord and getList read column zero into boxed
 * values or fill DBRow subclasses through initFromDB. Nested startTransaction and endTransaction
 * calls share one counter, so only the outermost pair begins and commits.
 */
package com.elrador.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elrador.configuration.DebugSettings;
import com.elrador.configuration.SyncSettings;
import com.elrador.droid.utils.Storage;
import com.elrador.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Database {
    private static final String TAG = Database.class.getSimpleName();

    /**
     * Shared instance; null before setupDatabase and after closedownDatabase, which DBRow checks
     * before each write.
     */
    private static Database mInstance = null;

    private Context context;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * A second call keeps the first instance and its context, logging a warning instead.
     */
    public static void setupDatabase(Context context) throws SQLException
    {
        if (mInstance != null)
        {
            Log.w(TAG, "The database has already been setup; ignoring repeat setup attempt...");
            return;
        }
        mInstance = new Database(context);
    }

    /**
     * Closes the helper and clears the instance, so a later setupDatabase builds a fresh one.
     */
    public static void closedownDatabase()
    {
        if (mInstance != null)
        {
            mInstance.close();
            mInstance = null;
        }
    }

    public static Database getInstance() throws SQLException
    {
        return mInstance;
    }

    /**
     * Only stores the context; nothing is opened until getSQLite.
     */
    private Database(Context context) {
        this.context = context;
    }

    public void executeQuery(SQL query, Object... params)
    {
        executeQuery(query.getQuery(), params);
    }

    public void executeQuery(String query, Object... params) {
        getSQLite().execSQL(query, params);
    }

    public Cursor query(String sql, Object... params)
    {
        String[] sparams = null;
        // Null parameters are dropped rather than bound, and the rest close up: (5, null, "a")
        // becomes ["5", "a"], so later placeholders shift left.
        if ((params != null) && (params.length > 0))
        {
            sparams = new String[params.length];
            int actual = 0;
            for (Object param : params)
            {
                if (param != null)
                {
                    sparams[actual++] = param.toString();
                }
            }
            // Trims the array when nulls were dropped, so its length matches the values actually
            // kept.
            if (actual != params.length)
            {
                String[] temp = new String[actual];
                System.arraycopy(sparams, 0, temp, 0, actual);
                sparams = temp;
            }
        }

        Cursor c = null;
        try
        {
            Log.d(TAG, "query: " + sql + " " + Arrays.toString(sparams));
            c = getSQLite().rawQuery(sql, sparams);
        }
        catch (IllegalStateException e)
        {
            // The query failed; a null cursor is returned
        }
        // Null when rawQuery threw IllegalStateException; the callers below treat that as no rows.
        return c;
    }

    /** Calls {@link #getRecord(Class, String, Object...)} with a {@link SQL} query */
    public <T> T getRecord(Class<T> clazz, SQL query, Object... params) {
        return getRecord(clazz, query.getQuery(), params);
    }

    /**
     * Reads only the first row. Boxed types come from column 0, Boolean is true only for the
     * integer 1, and any other class is built with its no-arg constructor and filled by initFromDB
     * when it is a DBRow. A non-DBRow instance is logged yet still returned, while reflection
     * failures and an empty result give null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getRecord(Class<T> clazz, String query, Object... params) {
        T result = null;
        Cursor c = query(query, params);

        if (c == null) {
            return null;
        }

        try {
            if (!c.moveToFirst()) {
                return null;
            }
            if (clazz == Short.class) {
                result = (T)Short.valueOf(c.getShort(0));
            }
            else if (clazz == Integer.class) {
                result = (T)Integer.valueOf(c.getInt(0));
            }
            else if (clazz == Long.class) {
                result = (T)Long.valueOf(c.getLong(0));
            }
            else if (clazz == String.class) {
                result = (T)c.getString(0);
            }
            else if (clazz == Boolean.class) {
                result = (T)Boolean.valueOf(c.getInt(0) == 1);
            }
            else if (clazz == Float.class) {
                result = (T)Float.valueOf(c.getFloat(0));
            }
            else if (clazz == Double.class) {
                result = (T)Double.valueOf(c.getDouble(0));
            }
            else {
                result = clazz.newInstance();
                if (result instanceof DBRow)
                {
                    ((DBRow)result).initFromDB(c);
                }
                else
                {
                    Log.e(TAG, "Not a supported type: " + clazz);
                }
            }
        }
        catch (IllegalAccessException e)
        {
            Log.e(TAG, "Illegal access exception!", e);
            result = null;
        }
        catch (InstantiationException e)
        {
            Log.e(TAG, "Instantiation exception!", e);
            result = null;
        }
        finally
        {
            // Runs on every path past the null check, including the early return for an empty
            // result.
            c.close();
        }

        return result;
    }

    /** Calls {@link #getList(Class, String, Object...)} with a {@link SQL} query */
    public <T> List<T> getList(Class<T> clazz, SQL query, Object... params) {
        return getList(clazz, query.getQuery(), params);
    }

    /**
     * Same conversions as getRecord, but for every row. Rows that fail to instantiate and objects
     * that are not DBRows are logged and left out, and a null cursor gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(Class<T> clazz, String query, Object... params)
    {
        Cursor c = query(query, params);

        List<T> result = new ArrayList<T>();

        try
        {
            // A fresh cursor sits before the first row, so moveToNext visits row one first.
            while (c != null && c.moveToNext() && ! c.isAfterLast())
            {
                T go = null;
                try
                {
                    if (clazz == Short.class)
                    {
                        result.add((T)Short.valueOf(c.getShort(0)));
                    }
                    else if (clazz == Integer.class)
                    {
                        result.add((T)Integer.valueOf(c.getInt(0)));
                    }
                    else if (clazz == Long.class)
                    {
                        result.add((T)Long.valueOf(c.getLong(0)));
                    }
                    else if (clazz == String.class)
                    {
                        result.add((T)c.getString(0));
                    }
                    else if (clazz == Boolean.class)
                    {
                        result.add((T)Boolean.valueOf(c.getInt(0) == 1));
                    }
                    else if (clazz == Float.class)
                    {
                        result.add((T)Float.valueOf(c.getFloat(0)));
                    }
                    else if (clazz == Double.class)
                    {
                        result.add((T)Double.valueOf(c.getDouble(0)));
                    }
                    else
                    {
                        go = clazz.newInstance();
                        if (go instanceof DBRow)
                        {
                            ((DBRow)go).initFromDB(c);
                            result.add(go);
                        }
                        else
                        {
                            Log.e(TAG, "Not a supported type: " + clazz);
                        }
                    }
                }
                catch (IllegalAccessException e)
                {
                    Log.e(TAG, "Illegal access exception!", e);
                }
                catch (InstantiationException e)
                {
                    Log.e(TAG, "Instantiation exception!", e);
                }
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        return result;
    }

    /**
     * Nesting depth of startTransaction calls; package-private and reset to 0 whenever getSQLite
     * opens the database.
     */
    int transactionCount = 0;

    /**
     * Only the outermost call begins a real transaction: two starts raise the count to 2 but call
     * beginTransaction once.
     */
    public synchronized void startTransaction(String operation)
    {
        transactionCount++;

        if (transactionCount <= 1)
        {
            getSQLite().beginTransaction();
        }

    }

    public synchronized void endTransaction(String operation)
    {
        transactionCount--;

        // Commits only when the count returns to 0: after two starts, the first end leaves 1 and
        // does nothing, and the second marks success and ends. Every start needs a matching end,
        // or the outer transaction never commits.
        if (transactionCount == 0)
        {
            getSQLite().setTransactionSuccessful();
            getSQLite().endTransaction();
        }

    }

    /**
     * Synchronized so concurrent first calls open the helper once; getWritableDatabase here may
     * run onCreate or onUpgrade.
     */
    public synchronized SQLiteDatabase getSQLite() throws SQLException
    {
        if (mDb == null)
        {
            mDbHelper = new DatabaseHelper();
            mDb = mDbHelper.getWritableDatabase();

            transactionCount = 0;

            // Skip syncing to disk after each write for speed
            mDb.execSQL("PRAGMA synchronous = 0;");
        }
        return mDb;
    }

    /**
     * Closes the helper, which closes the databases it opened.
     */
    public void close()
    {
        if (mDbHelper != null)
        {
            mDbHelper.close();
        }
    }

    /**
     * Opens the fixed database file at Migration.CURRENT_DATABASE_VERSION, creating or migrating
     * the schema through the SQLiteOpenHelper callbacks.
     */
    private class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper()
        {
            super(context, "ZumoDroidDB", null, Migration.CURRENT_DATABASE_VERSION);
            // When the debug setting asks for it, copies the existing database file into the
            // Downloads storage directory; a failed copy is only logged.
            if (DebugSettings.shouldExportDatabaseOnLaunch())
            {
                File dbFile = context.getDatabasePath("ZumoDroidDB");
                if (dbFile.exists())
                {

                    String name = "ZumoDroidDB.sdb";
                    File dir = Storage.getMediaStorageDirectory(false, Storage.StorageType.Downloads);

                    try
                    {
                        FileUtils.copyFile(dbFile, new File(dir, name));
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "Failed to copy database file: " + dbFile);
                    }
                }
            }
        }

        /**
         * Drops all tables listed in SCHEMA_DROP, clears the sync settings, then rebuilds the full
         * schema through onCreate.
         */
        private void reset(SQLiteDatabase db)
        {
            for (final String queryFormat : Migration.SCHEMA_DROP) {
                db.execSQL(queryFormat);
            }

            SyncSettings.clearSyncSettings();

            this.onCreate(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            Log.w(TAG, "Creating base schema");
            for (String queryFormat : Migration.BASE_SCHEMA) {
                db.execSQL(queryFormat);
            }

            // The base schema is version 21
            this.onUpgrade(db,
                    21,
                    Migration.CURRENT_DATABASE_VERSION);
        }

        /**
         * A version below 21 or above the current one is wiped and rebuilt; an equal version is
         * left alone.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            if (oldVersion < 21) {
                Log.w(TAG, "Resetting our database since it is too old (" + oldVersion + ")");
                this.reset(db);
            } else if (oldVersion > Migration.CURRENT_DATABASE_VERSION) {
                Log.w(TAG, "Resetting our database since it is too new (" + oldVersion + ")");
                this.reset(db);
            } else if (oldVersion < Migration.CURRENT_DATABASE_VERSION) {
                Log.w(TAG, "Upgrading our database from " + oldVersion + " to " + newVersion);
                int vnew;

                // SCHEMA_CHANGES[i] moves version 21+i to 22+i, so for old version 23 the loop
                // starts at index 2 and, after that step, writes version 24.
                int firstMigration = (oldVersion - 21);
                for (int col = firstMigration; col < Migration.SCHEMA_CHANGES.length; col++) {
                    // Go through from the current old version and apply each
                    // migration
                    Migration.SQLChanges change = Migration.SCHEMA_CHANGES[col];

                    for (final String queryFormat : change.getQueryArray()) {
                        // Empty query strings are skipped; a failing one is logged and rethrown,
                        // which stops the remaining migrations.
                        if (queryFormat.length() > 0) {
                            try {
                                db.execSQL(queryFormat);
                            } catch (SQLException e) {
                                Log.e(TAG, "Failed to perform migration: " + queryFormat, e);
                                throw e;
                            }
                        }
                    }
                    // Settings changes for a step run only after all of its SQL has succeeded.
                    change.applySettings();

                    vnew = col + 21 + 1;
                    db.execSQL("UPDATE version SET version=" + vnew); // update to next version
                }

                // Record the current version once all migrations are applied
                vnew = Migration.CURRENT_DATABASE_VERSION;
                db.execSQL("UPDATE version SET version=" + vnew);
            }
        }
    }

    /**
     * Closes the shared instance first so the file is not held open while it is deleted.
     */
    public static void delete(Context context)
    {
        closedownDatabase();

        if (context.deleteDatabase("ZumoDroidDB"))
        {
            Log.i(TAG, "ZumoDroidDB database successfully deleted.");
        }
        else
        {
            Log.i(TAG, "Could not delete ZumoDroidDB database.");
        }
    }

}
