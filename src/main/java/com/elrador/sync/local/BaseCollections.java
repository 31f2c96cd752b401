/*
 * Loads collections and their members from a content provider in two passes. processCollection
 * first fills getCollectionMap with id-to-name pairs from getCollectionUri. It then queries
 * getCollectionMembersUri for each id and calls the member hooks in order:
 * preProcessCollectionMembers once with the cursor on its first row, processCollectionMembers for
 * every row, then postProcessCollectionMembers. Subclasses supply the URIs, column names and maps,
 * since every default here returns null.
 */
package com.elrador.sync.local;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Map;

public abstract class BaseCollections<T, V> {

	private static final String TAG = BaseCollections.class.getSimpleName();

	private Context mContext;

    public BaseCollections(Context context) {
    	mContext = context;
    }
    
    public void processCollection() {
    	
    	//First get the collection's ids and names
    	getCollectionMap().clear();
    	ContentResolver cr = mContext.getContentResolver();
        Cursor c = null;
    	try {
            Log.v(TAG, "BEGIN: processCollection() ->" + getCollectionUri());
	        //These can't be placed in constructor because derived classes
	        //may not have been initialized.
	        c = cr.query(getCollectionUri(), 
	            null,
	            null,
	            null,
	            getIdColumnName());
	        // Cursor.getColumnIndex returns -1 for a column that the query result lacks.
	        int idIdx = 0, nameIdx = 0;
	        if (null != c && c.moveToFirst()) {
	            idIdx = c.getColumnIndex(getIdColumnName());
	            nameIdx = c.getColumnIndex(getNameColumnName());
	            do {
	                Log.v(TAG, "Adding collection to map: " + c.getString(nameIdx));
	        		// A repeated id overwrites its earlier name.
	        		getCollectionMap().put(c.getLong(idIdx), c.getString(nameIdx));
	            } while (c.moveToNext());
	        }
    	} finally {
    		if (null != c) {
    			c.close();
    		}
    	}

        Log.v(TAG, "END: processCollection() ->" + getCollectionUri());

        Log.v(TAG, "BEGIN: processCollectionMembers() ->" + getCollectionUri());
    	//Now get the collection members
    	for (Long collectionId : getCollectionMap().keySet()) {
    		Uri uri = getCollectionMembersUri(collectionId);
            try {
	    		c = cr.query(uri, 
    	            null,
        	        null,
            	    null,
                	getMembersSortColumnName());
	    		// A collection with no members gets none of the three hooks, not even the post
	    		// hook.
	    		if (null != c && c.moveToFirst()) {
	    			String collectionName = getCollectionMap().get(collectionId);
	                Log.v(TAG, "Adding collection members to map for: " + collectionName);
                    preProcessCollectionMembers(c, collectionId);
	    			do {
	    				processCollectionMembers(c, collectionId);
	    			} while (c.moveToNext());
	    			postProcessCollectionMembers(collectionId);
	    		}
            } finally {
            	if (null != c) {
            		c.close();
            	}
            }
    	}

        Log.v(TAG, "END: processCollectionMembers() ->" + getCollectionUri());
    }

    //collection specific endpoints
    protected Uri getCollectionUri() {
		return null;
    }

    //collection members specific endpoints
    protected Uri getCollectionMembersUri(Long collectionId) {
    	return null;
    }

    //collection specific columns
    protected String getIdColumnName() {
		return null;
    }

    protected String getNameColumnName() {
    	return null;
    }

    //collection members specific columns
    protected String getMemberIdColumnName() {
    	return null;
    }

    //optional
    protected String getMembersSortColumnName() {
    	// A null sort order leaves the row order to the provider.
    	return null;
    }

    public Map<Long, String> getCollectionMap() {
    	// Returning null here makes processCollection fail on its first step.
    	return null;
    }

    public Map<T, V> getCollectionMembersMap() {
    	return null;
    }

    //Derived classes should handle collection members in this
    //method. Generally the cursor should return each member
    //of collection along with some info about the collection:
    //  id
    //  name
    protected void preProcessCollectionMembers(Cursor cursor, Long collectionId) {
    }

    protected void processCollectionMembers(Cursor cursor, Long collectionId) {
    }

    protected void postProcessCollectionMembers(Long collectionId) {
    }
}
