/*
 * Reads MediaStore playlists on external storage through BaseCollections.processCollection,
 * building two maps: playlist id to name, and playlist id to an ordered list of audio ids. Each
 * playlist's list is created in preProcessCollectionMembers, filled row by row, and stored under
 * the playlist id in postProcessCollectionMembers.
 */
package com.elrador.sync.local;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistCollections extends BaseCollections<Long, List<Long>> {

	private Map<Long, String> mPlaylistMap = new HashMap<Long, String>();
	private Map<Long, List<Long>> mPlaylistMembersMap = new HashMap<Long, List<Long>>();

	private int mAudioIdIdx = 0;
	/**
	 * Holds the playlist currently being read; it is replaced for each playlist, so each map entry
	 * owns its own list.
	 */
	private List<Long> mMembersList;

    public PlaylistCollections(Context context) {
        super(context);
    }

    //collection specific endpoints
    protected Uri getCollectionUri() {
		return MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    }

    //collection members specific endpoints
    protected Uri getCollectionMembersUri(Long collectionId) {
    	return MediaStore.Audio.Playlists.Members.getContentUri("external", collectionId);
    }

    //collection specific columns
    protected String getIdColumnName() {
		return BaseColumns._ID;
    }

    protected String getNameColumnName() {
    	return MediaStore.Audio.Playlists.NAME;
    }
    
    //collection members specific columns
    protected String getMemberIdColumnName() {
    	return MediaStore.Audio.Playlists.Members.AUDIO_ID;
    }

    //optional
    protected String getMembersSortColumnName() {
    	// Sorting by play order makes each stored list follow the playlist's track order.
    	return MediaStore.Audio.Playlists.Members.PLAY_ORDER;
    }
    
    public Map<Long, String> getCollectionMap() {
    	return mPlaylistMap;
    }
    
    public Map<Long, List<Long>> getCollectionMembersMap() {
    	return mPlaylistMembersMap;
    }
    
    //Derived classes should handle collection members in this
    //method. Generally the cursor should return each member
    //of collection along with some info about the collection:
    //  id
    //  name
    protected void preProcessCollectionMembers(Cursor cursor, Long collectionId) {
    	mAudioIdIdx = cursor.getColumnIndex(getMemberIdColumnName());
    	mMembersList = new ArrayList<Long>();
    }
    
    protected void processCollectionMembers(Cursor cursor, Long collectionId) {
    	// The list keeps repeated audio ids at their own positions.
    	mMembersList.add(cursor.getLong(mAudioIdIdx));
    }
    
    protected void postProcessCollectionMembers(Long collectionId) {
    	// A playlist with no member rows never reaches this hook, so it has no entry in the
    	// members map.
    	mPlaylistMembersMap.put(collectionId, mMembersList);
    }
}
