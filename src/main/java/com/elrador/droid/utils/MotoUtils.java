/*
 * Reads vendor-specific storage and settings information at run time, so the same build runs on
 * devices with and without the vendor classes. Both storage methods look up a static environment
 * class by name through reflection and turn any failure into null, while isDataSaverOn queries a
 * vendor settings content provider and falls back to a debug setting.
 */
package com.elrador.droid.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.elrador.configuration.DebugSettings;

import java.io.File;
import java.lang.reflect.Method;

public class MotoUtils {
    protected static final String TAG = MotoUtils.class.getSimpleName();

    private static final Uri MOTOROLA_SETTINGS_CONTENT_URI = 
        Uri.parse("content://com.motorola.android.providers.settings/settings");

    /**
     * Returns the alternate storage state string, or null when the class or method is absent or
     * the call fails, because every exception is swallowed.
     */
    public static String getExternalAltStorageState() {
        String state = null;

        try {
            // Uses reflection so that single build can be used for Moto phones and other phones alike.
            Class<?> motoEnv = Class.forName("com.motorola.android.storage.MotoEnvironment");
            Method method = motoEnv.getMethod("getExternalAltStorageState");
            state = (method == null) ? null : (String) method.invoke(null);
        }
        catch (Exception e) {}

        return state;
    }

    public static File getExternalAltStorageDirectory() {
        File dir = null;
        
        try {
            // Uses reflection so that single build can be used for Moto phones and other phones alike.
            Class<?> motoEnv = Class.forName("com.motorola.android.storage.MotoEnvironment");
            Method method = motoEnv.getMethod("getExternalAltStorageState");
            if (method == null)
                return null;
            String state = (String) method.invoke(null);

            // The directory is only returned when the alternate storage reports mounted; any other
            // state, including null, yields null before the directory method is even looked up.
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                return null;
            }

            method = motoEnv.getMethod("getExternalAltStorageDirectory");
            if (method == null)
                return null;
            dir = (File) method.invoke(null);
            if (dir != null)
                return dir;
        } catch(Exception e) {
        }

        return null;
    }

    public static boolean isDataSaverOn(Context context) {
        // The debug override is only the default: a matching settings row replaces it, so a row
        // with value 0 turns data saver off even when it is forced.
        boolean isDSMEnabled = DebugSettings.forceDataSaverMode();

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(MOTOROLA_SETTINGS_CONTENT_URI, null, "name == \'" + "data_saver_mode" + "\'", null, "_id");


        if (c != null) {
            if (c.moveToFirst()) {
                int column = c.getColumnIndexOrThrow("value");
                // Only a value of exactly 1 counts as enabled; 0, 2 or any other number gives
                // false.
                isDSMEnabled = c.getInt(column) == 1 ? true : false;
            }
            c.close();
        }
        return isDSMEnabled;
    }

}
