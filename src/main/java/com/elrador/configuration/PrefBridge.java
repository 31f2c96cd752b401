package com.elrador.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Manages saving and loading of settings from a specific file
 *
 */
public class PrefBridge {
	private SharedPreferences settings;
	/**
	 * One editor lives as long as the bridge and is shared by every put.
	 */
	private SharedPreferences.Editor editor;
	
	/**
	 * Creates a new Preferences editor and loads the settings from the given
	 * SharedPreferences file
	 */
	public PrefBridge(Context c, String settingsFileName) {
		// Restore preferences
		settings = c.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE);
		editor = settings.edit();

	}
	
	public Set<String> keys() {
		return settings.getAll().keySet();
	}
	/**
	 * Forces a save of settings to the shared preferences file
	 */
	public void save() {
		// apply updates memory at once and writes to disk in the background, so a get right after
		// a put sees the new value.
		editor.apply();
	}
	
	public void put(String key, String val) {
		editor.putString(key, val);
		save();
	}	
	public String get(String key, String defVal) {
		// Reading a key that was stored with another type throws ClassCastException from
		// SharedPreferences.
		return settings.getString(key, defVal);
	}
	
	public void putInt(String key, int val) {
		editor.putInt(key, val);
		save();
	}
	public int getInt(String key, int defVal) {
		return settings.getInt(key, defVal);
	}
	public void putBoolean(String key, boolean val) {
		editor.putBoolean(key, val);
		save();
	}
	public boolean getBoolean(String key, boolean defVal) {
		return settings.getBoolean(key, defVal);
	}
	public void putLong(String key, long val) {
		editor.putLong(key, val);
		save();
	}
	public long getLong(String key, long defVal) {
		return settings.getLong(key, defVal);
	}
	public void remove(String key) {
		editor.remove(key);
		save();
	}
}
