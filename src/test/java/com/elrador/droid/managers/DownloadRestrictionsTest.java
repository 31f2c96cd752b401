/*
 * Checks DownloadStateManager's defaults on a fresh app: the Wi-Fi restriction holds while no
 * Wi-Fi network is connected and lifts once one is. The charging restriction stays off.
 */
package com.elrador.droid.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Until the user changes the download settings, downloads wait for Wi-Fi but not for a charger. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRestrictionsTest {

    @Test
    public void byDefaultDownloadsWaitForWifiOnly() {
        Context app = RuntimeEnvironment.getApplication();
        DownloadStateManager state = new DownloadStateManager(app);
        assertTrue(state.isWifiRestrictionActive()); // on mobile data
        assertFalse(state.isChargingRestrictionActive());

        // The shadowed ConnectivityManager gets a connected Wi-Fi network, with subtype 0 and
        // isAvailable true.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The same manager is asked again, so it must read connectivity at call time, not at
        // construction.
        assertFalse(state.isWifiRestrictionActive());
    }
}
