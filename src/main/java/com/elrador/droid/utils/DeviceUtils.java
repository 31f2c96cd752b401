/*
 * Static capability checks built on DeviceType.getCurrent(), the platform API level and the
 * package manager.
 */
package com.elrador.droid.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elrador.droid.ZumoDroid;

public class DeviceUtils {
    public static boolean isSupportedZumoCastDevice() {
        return isSupportedZumoCastDevice(DeviceType.getCurrent());
    }

    /**
     * Null and OTHER both count as unsupported, and every other constant counts as supported.
     */
    public static boolean isSupportedZumoCastDevice(DeviceType deviceType) {
        return (deviceType != null) && (deviceType != DeviceType.OTHER);
    }

    /**
     * True only while connecting over mobile and either the device type disallows mobile video or
     * data saver is on.
     */
    public static boolean shouldDisallowVideoOverMobileNetwork(Context context) {
        return ((!DeviceType.getCurrent().supportsVideoOverMobile() || MotoUtils.isDataSaverOn(context))
                    && ZumoDroid.isConnectingOverMobile());
    }

    public static boolean canSupportsHLS() {
        return isHoneycombOrAbove();
    }

    /**
     * API level 11 or higher. HLS support and tablet detection both reuse this single check.
     */
    public static boolean isHoneycombOrAbove() {
        return (Build.VERSION.SDK_INT >= 11);
    }

    public static boolean isTablet() {
        return isHoneycombOrAbove();
    }

    /**
     * Returns the installed package's versionCode, or 0 when the package is not installed.
     */
    public static int getFlashVersionCode() {
        PackageManager packageManager = ZumoDroid.getInstance().getPackageManager();
        PackageInfo flashInfo = null;
        try {
            flashInfo = packageManager.getPackageInfo("com.adobe.flashplayer", 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            //flash is not installed
            flashInfo = null;
        }
        return flashInfo != null ? flashInfo.versionCode : 0;
    }
}
