/*
 * With the desktop server offline, signs in through the service's binder and confirms that a
 * ".token=" entry is stored, then opens the app on the welcome screen. Menu.FIRST brings up the
 * sign-out dialog. Confirming must start ZumoMainActivity anew, leave the service unauthenticated
 * and remove the token entry. The relaunch intent is built into a fresh activity to confirm it
 * shows the intro.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignOutJobTest {
    @Test
    public void signOutFromTheMenuReturnsToTheIntroWithoutCredentials() throws Exception {
        MainScreens s = new MainScreens(AppHarness.users());
        s.app.server.setDesktopOnline(false);
        s.signInThroughService();
        // Checks a substring of the map's key=value text, so any key ending in ".token" matches;
        // the whole map is the failure message.
        assertTrue(MainScreens.storedSettings().toString(), MainScreens.storedSettings().toString().contains(".token="));
        s.launch();
        s.await(R.id.welcome_text);

        assertTrue(shadowOf(s.main).clickMenuItem(Menu.FIRST));
        assertTrue(MainScreens.awaitDialogText().contains(s.main.getString(R.string.elrador_sign_out_message)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The relaunch is recorded on the application, not on the main activity.
        assertTrue(AppHarness.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000));
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ZumoMainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertFalse(s.service.isAuthenticated());
        assertFalse(MainScreens.storedSettings().toString(), MainScreens.storedSettings().toString().contains(".token="));
        // Replacing s.main makes await and view look up views in the relaunched activity.
        s.main = Robolectric.buildActivity(ZumoMainActivity.class, relaunch).setup().get();
        s.await(R.id.intro_next);
        s.app.stop();
    }
}
