/*
 * Static brand names and server domains; getCurrentDomain chooses between the debug host and the
 * regular domain.
 */
package com.elrador.configuration;

public class BrandSettings {
	private static String zumoCastBrandName = "MotoCast";
	private static String zumoDriveBrandName = "ZumoDrive";
	private static String domain = "www.service.example";
	private static String debugHost = null;
	
	public static String getZumoDriveBrandName() {
		return zumoDriveBrandName;
	}
	
	public static String getZumoCastBrandName() {
		return zumoCastBrandName;
	}
	
	public static String getDomain() {
		return domain;
	}
	
	public static String getCurrentDomain() {
		// With debugHost left null, isDebugMode is false and this returns the regular domain;
		// UserSettings builds its per-user keys from this value.
		return isDebugMode() ? getDebugHost(): getDomain();	
	}

	public static boolean isDebugMode() {
		return debugHost != null;
	}
	
	public static String getDebugHost() {
		return debugHost;
	}
}
