/*
 * Signs in through the UI with the harness credentials and waits for the auto-upload setup screen.
 * It turns the switch off and presses next, then expects ZumoDashboardActivity to be started with
 * SETUP_DONE set to true.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Switch;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {
    @Test
    public void signInFindsTheDesktopServerThenSetupThenDashboard() throws Exception {
        MainScreens s = new MainScreens(AppHarness.users()).launch();
        s.signIn(AppHarness.EMAIL, AppHarness.PASSWORD);

        // The setup screen appearing is the point after which isUserSetup is expected to be true.
        s.await(R.id.autouploadSwitch);
        assertTrue(s.service.isUserSetup());
        s.click(R.id.autouploadSwitch);
        assertFalse(((Switch) s.view(R.id.autouploadSwitch)).isChecked());
        s.click(R.id.next);

        // peekStarted polls without consuming the intent, so the following nextStarted takes the
        // same one.
        assertTrue(AppHarness.waitFor(() -> MainScreens.peekStarted(s.main) != null, 10000));
        Intent dashboard = MainScreens.nextStarted(s.main);
        assertEquals(ZumoDashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra("SETUP_DONE", false));
        s.app.stop();
    }
}
