package com.elrador.droid.activities;

import android.os.Bundle;

import com.elrador.droid.R;

/**
 * The settings screen: general settings and the settings of each device. The fragments read the
 * service through this activity, so they are put in once the service is connected.
 */
public class ZumoSettingsActivity extends ZumoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zumo_settings);
    }

    @Override
    protected void onZumoCreate() {
        // replace also drops fragments restored before the service was connected
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_general, new ZumoGeneralSettingsFragment())
                .replace(R.id.settings_devices, new ZumoDeviceSettingsFragment())
                .commitAllowingStateLoss();
    }

    @Override
    protected void onZumoStart() {
    }
}
