/*
 * Persists the latest update notice as four preference keys and rebuilds it on demand. The stored
 * type value also serves as the marker that update info exists.
 */
package com.elrador.configuration;

import com.elrador.api.parcelable.UpdateInfo;

public class UpdateSettings extends Settings {

	/**
	 * Clears all the update checking preferences.
	 */
	public static void clearUpdateSettings() {		
		if (prefs != null) {
			prefs.remove("update.client.url");
			prefs.remove("update.client.type");
			prefs.remove("update.client.version");
			prefs.remove("update.client.versionCode");
		}
	}
	
	/**
	 * Sets a new update information. Clears the preferences if updateInfo is null
	 */
	public static void setUpdateInfo(UpdateInfo updateInfo){
		if (updateInfo == null) {
			// A null argument clears all four keys, so getUpdateInfo then returns null.
			clearUpdateSettings();
			return;
		}
		if (prefs != null) {
			prefs.put("update.client.url", updateInfo.getUpdateUrl());
			prefs.put("update.client.version", updateInfo.getUpdateVersion());
			prefs.putInt("update.client.versionCode", updateInfo.getVersionCode());
			// The type is saved as its enum ordinal and turned back into a type by
			// UpdateType.getUpdateType when read.
			prefs.putInt("update.client.type", updateInfo.getUpdateType().ordinal());
			
			savePrefs();
		}
	}

	/**
	 * Returns the update information if it is saved, null otherwise.
	 */
	public static UpdateInfo getUpdateInfo() {
		UpdateInfo results = null;
		if(prefs != null) {			
			int typeInt = prefs.getInt("update.client.type", -1);			
			// A missing type key reads as -1, meaning no update info is saved. Past this check,
			// url and version can still be null if their keys are absent.
			if(typeInt >= 0) {
				UpdateInfo.UpdateType type = UpdateInfo.UpdateType.getUpdateType(typeInt);
				String url = prefs.get("update.client.url", null);
				String version = prefs.get("update.client.version", null);
				int versionCode = prefs.getInt("update.client.versionCode", 0);
				results = new UpdateInfo(type, url, version,versionCode);
			}
		}
		
		return results;
	}
}
