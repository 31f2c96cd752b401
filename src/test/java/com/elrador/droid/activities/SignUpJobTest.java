/*
 * Walks the new-account path: intro, new entry, the agreement checkbox, then the sign-up form with
 * matching passwords. Once the username view appears, the Properties given to the harness must
 * hold the new user's password and name under e-mail-prefixed keys. The service must be
 * authenticated as that e-mail, and the shown name must contain the first name.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.*;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpJobTest {
    @Test
    public void createAccountMakesTheUserOnTheServiceAndSignsIn() throws Exception {
        // Kept in a variable so the test can read what sign-up wrote into the same Properties
        // object.
        Properties users = AppHarness.users();
        MainScreens s = new MainScreens(users).launch();
        s.click(R.id.intro_next);
        s.click(R.id.newentry);
        s.click(R.id.checkbox);
        s.click(R.id.next);
        s.type(R.id.sign_up_name, "Nora New");
        s.type(R.id.sign_up_email, "nora@example.com");
        s.type(R.id.sign_up_password, "pw-nora");
        s.type(R.id.sign_up_reenter_password, "pw-nora");
        s.click(R.id.signup_next);

        s.await(R.id.username);
        assertEquals("pw-nora", users.getProperty("nora@example.com.password"));
        assertEquals("Nora New", users.getProperty("nora@example.com.name"));
        assertTrue(s.service.isAuthenticated());
        assertEquals("nora@example.com", s.service.getUserEmail());
        // contains rather than equals, so the screen may show other text around the first name.
        assertTrue(((android.widget.TextView) s.view(R.id.username)).getText().toString().contains("Nora"));
        s.app.stop();
    }
}
