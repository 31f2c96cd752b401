package com.elrador.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for all entities that are stored in the database: the DBRow. It
 * stores the id (PK) and knows which table it belongs to.
 * <p/>
 */
public abstract class DBRow {
    /**
     * An id of -1 means no database id has been assigned yet.
     */
    private static final String TAG = DBRow.class.getSimpleName();

    /**
     * The database ID of this entity
     */
    private long id = -1;
    private boolean existingRecord = false;

    /**
     * Set the DB id of this entity.
     */
    protected final void setId(long id)
    {
        this.id = id;
    }

    /**
     * Stores the id assigned by an insert and marks this row as an existing
     * record; negative ids are ignored.
     * 
     * @param id
     *            The id of the new record
     */
    protected final void setIdDuringInsert(long id)
    {
        if (id >= 0L)
        {
            existingRecord = true;
            setId(id);
        }
    }

    public final long getId()
    {
        return id;
    }

    /**
     * Common constructor for all derived classes to be called with super().
     */
    protected DBRow()
    {
    }

    protected abstract int initFromCursor(final Cursor cursor);

    /**
     * Each class that derives from DBRow must somehow get all of their field
     * values and store them in this ContentValue wrapper. Subsequently that
     * wrapper will be used to store them in the database.
     * 
     * @return ContentValue containing all field values for the database
     */
    public abstract ContentValues getValues();

    /**
     * The corresponding DB table which stores this entity.
     */
    public abstract String getTableName();

    /**
     * Nulling "id" lets SQLite assign a fresh key. The id is only taken when none was set before.
     */
    protected void insert() {
        final Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot insert table into non-existent database.");
            return;
        }
        ContentValues values = getValues();
        values.putNull("id");
        long newId = db.getSQLite().insert(getTableName(), null, values);
        if (getId() == -1 && newId >= 0) {
            setIdDuringInsert(newId);
        }
    }

    /**
     * Matches by id, so a row still at -1 updates nothing and only logs an error.
     */
    protected void update() {
        final Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot update table in non-existent database.");
            return;
        }
        final String[] whereArgs = {
                Long.valueOf(getId()).toString()
        };
        int numUpdated = db.getSQLite().update(getTableName(), getValues(), "id=?", whereArgs);
        if (numUpdated == 0) {
            Log.e(TAG, "Error updating row: " + this + " for table: " + getTableName());
        }
    }

    public void delete()
    {
        final Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot delete table from non-existent database.");
            return;
        }
        final String[] whereArgs = {
                Long.valueOf(getId()).toString()
        };
        int numDeleted = db.getSQLite().delete(getTableName(), "id=?", whereArgs);
        if (numDeleted == 0) {
            Log.e(TAG, "Error deleting row: " + this + " for table: " + getTableName());
        }
    }

    /**
     * A convenience method that indicates whether this DBRow object has
     * been stored into the DB yet. DBRows not in the DB have no valid
     * DBRow id that matches anything in the DB.
     * 
     * @return true if this DBRow not stored in the DB yet otherwise false
     */
    public final boolean isNewRecord()
    {
        return !existingRecord;
    }

    /**
     * Convenience method that inserts this row into the database if it is a
     * new record or updates it in the db if it exists
     */
    public final void save()
    {
        if (!existingRecord)
        {
            insert();
        }
        else
        {
            update();
        }
    }

    /**
     * The row is marked existing before fields are read, so a later save() updates it.
     */
    public final void initFromDB(final Cursor c)
    {
        existingRecord = true;

        initFromCursor(c);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " id=" + getId();
    }

    /**
     * Null and "" are treated alike: both become "" or both become null, per the flag.
     */
    public static String valueForString(String val, boolean emptyInsteadNull) {
        if (StringUtils.isEmpty(val) && emptyInsteadNull) {
            val = "";
        }
        else if (StringUtils.isEmpty(val)) {
            val = null;
        }
        return val;
    }

    /**
     * Hash and equality use only the class and id. The hash changes when an insert assigns the id,
     * and unsaved rows of one class compare equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int)(id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DBRow other = (DBRow)obj;
        if (id != other.id) {
            return false;
        }
        return true;
    }
}
