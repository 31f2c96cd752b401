package com.elrador.configuration;

import android.content.Context;

public abstract class Settings {
	protected static PrefBridge prefs;
	
	/**
	 * Sets up a new Settings backing store that saves to ZumoDroidSettings
	 */
	public static void init(Context c) {
		// All subclasses share this one static field. Calling init again replaces the bridge for
		// every one of them.
		prefs = new PrefBridge(c, "ZumoDroidSettings");
	}
	
	/**
	 * Saves current settings
	 */
	public static void savePrefs() {
		if (prefs != null)
			prefs.save();
	}
}
