/*
 * A wrong password must throw ServerValidationException with "Wrong password." and leave the user
 * signed out. The right password must then succeed and store AppHarness.NAME as the user name.
 */
package com.elrador.droid.managers;

import static org.junit.Assert.*;

import com.elrador.configuration.UserSettings;
import com.elrador.droid.AppHarness;
import com.elrador.exceptions.ServerValidationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void signsInWithTheRightPasswordOnly() throws Exception {
        AppHarness app = RemoteSetup.start();
        AuthenticationManager auth = AuthenticationManager.getInstance();
        try {
            auth.signin(RemoteSetup.credentials("wrong"));
            fail("signed in with a wrong password");
        } catch (ServerValidationException e) {
            assertEquals("Wrong password.", e.getMessage());
        }
        assertFalse(auth.isAuthenticated());
        assertTrue(auth.signin(RemoteSetup.credentials(AppHarness.PASSWORD)));
        assertEquals(AppHarness.NAME, UserSettings.getCredentials().getUsername());
        app.stop();
    }
}
