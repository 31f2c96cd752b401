/*
 * With the desktop server reported offline, the user signs in through the UI. The user ends up
 * authenticated but not set up. Pressing next on the welcome screen must then bring up a dialog
 * whose text holds the no-server title, formatted with the app name.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.*;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoServerJobTest {
    @Test
    public void withNoDesktopServerOnlineTheWelcomeScreenShowsNoServerFound() throws Exception {
        MainScreens s = new MainScreens(AppHarness.users());
        // Set before launching and signing in, so that the sign-in already runs with no desktop
        // server online.
        s.app.server.setDesktopOnline(false);
        s.launch().signIn(AppHarness.EMAIL, AppHarness.PASSWORD);

        s.await(R.id.welcome_text);
        assertTrue(s.service.isAuthenticated());
        assertFalse(s.service.isUserSetup());
        s.click(R.id.next);
        String dialog = MainScreens.awaitDialogText();
        assertTrue(dialog, dialog.contains(s.main.getString(R.string.sign_up_did_not_get_any_server_title,
                s.main.getString(R.string.app_name))));
        s.app.stop();
    }
}
