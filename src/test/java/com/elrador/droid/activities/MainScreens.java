package com.elrador.droid.activities;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elrador.droid.AppHarness;
import com.elrador.droid.R;
import com.elrador.droid.services.IZumoService;

import java.io.IOException;
import java.util.Properties;

import org.robolectric.shadows.ShadowDialog;

/** Drives ZumoMainActivity's screens as a user does, against the stand-in (test helper). */
class MainScreens {
    final AppHarness app;
    final IZumoService service;
    ZumoMainActivity main;

    MainScreens(Properties users) throws IOException {
        app = new AppHarness(AppHarness.sampleMedia(), users);
        service = IZumoService.Stub.asInterface(app.startService().onBind(null));
    }

    /** The precondition of jobs after sign-in: the user signed in through the service's binder. */
    void signInThroughService() throws Exception {
        assertTrue(AppHarness.waitFor(() -> {
            try {
                return service.isStarted();
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        assertNull(service.signin(null, AppHarness.EMAIL, AppHarness.PASSWORD, null, null, null, null));
    }

    /** Opens the app from its launcher. */
    MainScreens launch() {
        Intent launcher = AppHarness.context().getPackageManager()
                .getLaunchIntentForPackage(AppHarness.context().getPackageName());
        main = app.launch(ZumoMainActivity.class, launcher).get();
        return this;
    }

    View view(int id) {
        return main.findViewById(id);
    }

    void await(int id) {
        assertTrue("screen with view " + AppHarness.context().getResources().getResourceEntryName(id),
                AppHarness.waitFor(() -> shown(id), 20000));
    }

    boolean shown(int id) {
        View v = view(id);
        return v != null && v.isShown();
    }

    void click(int id) {
        await(id);
        view(id).performClick();
    }

    void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Get started, then sign in with the given e-mail and password. */
    void signIn(String email, String password) {
        click(R.id.intro_next);
        click(R.id.signin);
        type(R.id.sign_in_email, email);
        type(R.id.sign_in_password, password);
        click(R.id.signin_next);
    }

    /** The latest dialog once it shows a message, with the texts it shows. */
    static String awaitDialogText() {
        assertTrue("a dialog", AppHarness.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
        }, 20000));
        return String.join("\n", AppHarness.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    /** What the app keeps in its settings file (the stored credentials among them). */
    static java.util.Map<String, ?> storedSettings() {
        return AppHarness.context().getSharedPreferences("ZumoDroidSettings", 0).getAll();
    }

    static Intent peekStarted(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
