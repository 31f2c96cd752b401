package com.elrador.configuration;

/**
 * Static configurations that are set at static build time
 *
 */
public class BuildSettings extends Settings {
	/**
	 * Disabled
	 */
	public static boolean shouldBlockUnsupportedDevices() {
		return false; 
	}

	/** Should the user have an option to disable the blurred credentials */
	public static boolean disableBlurCredentials() {
		return false; 
	}

	/**
	 * Each flag returns a constant, so the behaviour is chosen at build time, not read from prefs.
	 */
	public static boolean shouldEnableUpdateNotification() {
		return true;
	}
}
