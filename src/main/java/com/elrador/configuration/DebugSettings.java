/*
 * Debug switches: two are persisted through the shared Settings preference store and read back as
 * false whenever that store is not initialized; the rest return fixed values.
 */
package com.elrador.configuration;

/**
 * Static debug flags
 *
 */
public class DebugSettings extends Settings {
	public static void setShouldForceTranscode(boolean forceTranscode) {
		// If Settings.init has not run, the flag is silently not stored.
		if (prefs != null)
			prefs.putBoolean("debug.forceTranscode", forceTranscode);
	}
	
	public static boolean shouldForceTranscode() {
		// Defaults to false both when the key was never written and when prefs is null.
		return prefs != null ? prefs.getBoolean("debug.forceTranscode", false) : false;
	}
	
	public static void setShouldForceRelayProxy(boolean forceRelayProxy) {
		if (prefs != null)
			prefs.putBoolean("debug.forceRelayProxy", forceRelayProxy);
	}
	
	public static boolean shouldForceRelayProxy() {
		return prefs != null ? prefs.getBoolean("debug.forceRelayProxy", false) : false;
	}
	
	/**
	 * Enables exporting the database on launch
	 */
	public static boolean shouldExportDatabaseOnLaunch() {
		return false;
	}
	
	/**
	 * Enables upload functionality
	 */
	public static boolean enableUploads() {
		return false;
	}
	
	public static boolean forceDataSaverMode() {
		return false;
	}
	
	public static void potentiallyWaitForDebugger() {
	}
}
