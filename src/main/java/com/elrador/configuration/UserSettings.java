/*
 * Stores the signed-in user's credentials and per-user media preferences in the shared preference
 * store. Most keys are scoped as user.<current domain>.<name>, so the debug host and the regular
 * domain each read a separate set of values; a few keys are global. Credentials are returned only
 * when both token and secret are non-empty; otherwise every credential key is cleared.
 */
package com.elrador.configuration;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.droid.utils.DeviceUtils;

import org.apache.commons.lang.StringUtils;

public class UserSettings extends Settings {	
	public static UserCredentials getCredentials() {
		UserCredentials results = null;
		
		if (prefs != null) {
			String token = getUserSetting("token");
			String secret = getUserSetting("secret");
			String email = getUserSetting("email");
			String name = getUserSetting("name");
			// getUserSetting defaults to an empty string, so a missing token or secret lands here
			// and also wipes any leftover email and name.
			if (StringUtils.isEmpty(token) || StringUtils.isEmpty(secret)) {
				clearCredentials();
			} else {
				results = new UserCredentials(token, secret, email, name);				
			}
		}
		
		return results;
	}
	
	/**
	 * A null email or name removes that key instead of storing it, because setUserSetting treats
	 * null as removal.
	 */
	public static void setCredentials(UserCredentials credentials) {		
		setUserSetting("token", credentials.getToken());
		setUserSetting("secret", credentials.getUserAuthSecret());
		setUserSetting("email", credentials.getEmail());			
		setUserSetting("name", credentials.getUsername());
		
		savePrefs();
	}
	
	public static void clearCredentials() {
		setUserSetting("token", null);
		setUserSetting("secret", null);
		setUserSetting("email", null);			
		setUserSetting("name", null);		
		
		savePrefs();
	}
	
	private static String getUserKey(String key) {
		// With current domain d, key "token" becomes user.d.token.
		return "user." + BrandSettings.getCurrentDomain() + "." + key;
	}
	
	private static void setUserSetting(String key, String value) {
		if (prefs != null) {
			if (value == null) {
				prefs.remove(getUserKey(key));
			} else { 
				prefs.put(getUserKey(key), value);
			}
		}
	}
	
	private static String getUserSetting(String key) {
		// Returns null only when prefs is uninitialized; otherwise it returns the stored value or
		// an empty string.
		return prefs == null ? null : prefs.get(getUserKey(key), "");
	}

	public static void setFileCacheLimit(long limit) {
		// This setter and the cache, audio and notification accessors below use prefs without a
		// null check, so Settings.init must run first.
		prefs.putLong(getUserKey("file_cache_limit"),limit);
	}
	
	public static long getFileCacheLimit() {
		return prefs.getLong(getUserKey("file_cache_limit"), 104857600L);
	}
	
	public static void setUseSmartCaching(boolean cachePlaylistSongs) {
		prefs.putBoolean("use_smart_caching",false);
	}
	
	public static boolean getUseSmartCaching() {
		return false;
	}

	public static void setShouldUseAltStorageForDownload(boolean shouldUseAlt) {		
		// Stored as 1 or 0 rather than as a boolean; the getter treats only 1 as true, and a
		// missing key reads as 0.
		int altStorageInt = shouldUseAlt ? 1 : 0;
		prefs.putInt("should_use_alt_storage", altStorageInt);
	}
	
	public static boolean getShouldUseAltStorageForDownload() {
		int altStorageVal = prefs.getInt("should_use_alt_storage", 0);
		return altStorageVal == 1;
	}

	public static void setThumbnailCacheLimit(long limit) {
		prefs.putLong(getUserKey("thumbnail_cache_limit"),limit);
	}
	
	public static long getThumbnailCacheLimit() {
		return prefs.getLong(getUserKey("thumbnail_cache_limit"), 104857600L);
	}

	public static void setAlbumArtCacheLimit(long limit) {
		prefs.putLong(getUserKey("album_art_cache_limit"),limit);
	}
	
	public static long getAlbumArtCacheLimit() {
		return prefs.getLong(getUserKey("album_art_cache_limit"), 104857600L);
	}

	public static void setHighQualityAudio(boolean highQuality) {
		prefs.putBoolean(getUserKey("highQualityAudio"), highQuality);
	}
	
	public static boolean highQualityAudio() {
		return prefs.getBoolean(getUserKey("highQualityAudio"), false);
	}

	public static void setMusicShouldClearNotificationOnPause(boolean val) {
		prefs.putBoolean(getUserKey("pause_clears_notifications"), val);
	}

	public static boolean musicShouldClearNotificationOnPause() {
		// When nothing is stored, the default is true exactly when DeviceUtils.isTablet() is
		// false.
		boolean defaultValue = !DeviceUtils.isTablet();

		return prefs.getBoolean(getUserKey("pause_clears_notifications"), defaultValue);
	}

	public static void setLastUpdateDialogPopUp(long timeInMilliSeconds) {
		// This key is global rather than domain-scoped, and the write is skipped when prefs is
		// null.
		if(prefs != null) {	
			prefs.putLong("last_update_dialog_popup", timeInMilliSeconds);
		}
	}
	
	public static long getLastUpdateDialogPopUp() {
		// Returns 0 both when prefs is null and when no time was stored.
		return prefs != null ? prefs.getLong("last_update_dialog_popup", 0) : 0;
	}
}
