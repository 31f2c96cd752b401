/*
 * Indexes MediaStore audio genres on external storage by running
 * BaseCollections.processCollection. It builds three maps: genre id to name, audio id to genre
 * name, and genre name to the set of its audio ids. getGenre, getGenres and getGenreMembers read
 * these maps afterwards.
 */
package com.elrador.sync.local;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GenreCollections extends BaseCollections<Long, String> {
    
	private Map<Long, String> mGenreMap = new HashMap<Long, String>();
	/**
	 * Holds one genre per track: a track listed under several genres keeps whichever genre was
	 * processed last.
	 */
	private Map<Long, String> mGenreMembersMap = new HashMap<Long, String>();
	/**
	 * Keyed by name, so two genre ids that share a name pool their tracks into one set.
	 */
	private Map<String, Set<Long>> mGenreMembersMapSet = new HashMap<String, Set<Long>>();
	
	/**
	 * Set for each genre in preProcessCollectionMembers before any of its rows are read.
	 */
	private int mAudioIdIdx = 0;
	
    public GenreCollections(Context context) {
        super(context);
    }
    
    public String getGenre(Long audioId) {
    	return mGenreMembersMap.get(audioId);
    }
    
    public Collection<String> getGenres() {
    	return mGenreMap.values();
    }
    
    public Set<Long> getGenreMembers(String genre) {
    	// Returns null for an unknown genre name or a genre with no members.
    	return mGenreMembersMapSet.get(genre);
    }

    //collection specific endpoints
    protected Uri getCollectionUri() {
		return MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
    }

    //collection members specific endpoints
    protected Uri getCollectionMembersUri(Long collectionId) {
    	return MediaStore.Audio.Genres.Members.getContentUri("external", collectionId);
    }

    //collection specific columns
    protected String getIdColumnName() {
		return BaseColumns._ID;
    }

    protected String getNameColumnName() {
    	return MediaStore.Audio.Genres.NAME;
    }
    
    //collection members specific columns
    protected String getMemberIdColumnName() {
    	return MediaStore.Audio.Genres.Members.AUDIO_ID;
    }
    
    protected String getMembersSortColumnName() {
    	return null;
    }
    
    public Map<Long, String> getCollectionMap() {
    	return mGenreMap;
    }
    
    public Map<Long, String> getCollectionMembersMap() {
    	return mGenreMembersMap;
    }

    protected void preProcessCollectionMembers(Cursor cursor, Long collectionId) {
    	mAudioIdIdx = cursor.getColumnIndex(getMemberIdColumnName());
    }
    
    protected void processCollectionMembers(Cursor cursor, Long collectionId) {
    	long audioId = cursor.getLong(mAudioIdIdx);
    	// The name comes from the map filled in the first pass, which is why members are read only
    	// after that pass.
    	String genre = mGenreMap.get(collectionId);
    	
    	//Populate audioId-to-genre
    	mGenreMembersMap.put(audioId, genre);

    	//Populate one genre-to-many audioIds
    	if (mGenreMembersMapSet.containsKey(genre)) {
			// Set semantics drop an audio id listed twice under the same genre.
			mGenreMembersMapSet.get(genre).add(audioId);
    	} else {
    		Set<Long> set = new HashSet<Long>();
    		set.add(audioId);
			mGenreMembersMapSet.put(genre, set);
    	}
    }
    
    protected void postProcessCollectionMembers(Long collectionId) {
    	//nothing to do
    }
}
