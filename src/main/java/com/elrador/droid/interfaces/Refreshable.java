/*
 * Implementers reload on refresh() and report a RefreshType, each type carrying a string resource
 * id.
 */
package com.elrador.droid.interfaces;

import com.elrador.droid.R;

public interface Refreshable{
	public static enum RefreshType{
		Files(R.string.FilesTab_Title),
		Music(R.string.MusicTab_Title),
		Photos(R.string.PhotosTab_Title),
		Videos(R.string.VideosTab_Title),
		MusicPlayer(R.string.MusicPlayer_Title);
		
		/**
		 * Read through getResourceId(); set once per constant.
		 */
		int resourceId;
		
		RefreshType(int resourceId){
			this.resourceId = resourceId;
		}
		
		public int getResourceId(){
			return resourceId;
		}
	}
	
	public void refresh();
	
	public RefreshType refreshType();
}
