/*
 * The sign-in button must enable only while both the e-mail and password fields are non-empty, and
 * it must disable again when the e-mail is cleared. A wrong password must then show a dialog with
 * the sign-in-failed title and the service's own message. The user must stay unauthenticated and
 * the sign-in form must stay on screen.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.*;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInFailedTest {
    @Test
    public void buttonWaitsForBothFieldsAndWrongPasswordShowsTheServicesMessage() throws Exception {
        MainScreens s = new MainScreens(AppHarness.users()).launch();
        s.click(R.id.intro_next);
        s.click(R.id.signin);
        assertFalse(s.view(R.id.signin_next).isEnabled());
        s.type(R.id.sign_in_email, AppHarness.EMAIL);
        assertFalse(s.view(R.id.signin_next).isEnabled());
        // Any non-empty password enables the button; whether it is right matters only once the
        // service checks it.
        s.type(R.id.sign_in_password, "not-the-password");
        assertTrue(s.view(R.id.signin_next).isEnabled());
        s.type(R.id.sign_in_email, "");
        assertFalse(s.view(R.id.signin_next).isEnabled());
        s.type(R.id.sign_in_email, AppHarness.EMAIL);
        s.click(R.id.signin_next);

        String dialog = MainScreens.awaitDialogText();
        assertTrue(dialog, dialog.contains(s.main.getString(R.string.sign_in_failed_title)));
        // Literal text rather than a resource, because the message comes from the service.
        assertTrue(dialog, dialog.contains("Wrong password."));
        assertFalse(s.service.isAuthenticated());
        assertTrue(s.shown(R.id.sign_in_email));
        s.app.stop();
    }
}
