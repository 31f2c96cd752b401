package com.elrador.droid;

import android.content.Intent;

import com.elrador.droid.activities.ZumoMainActivity;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, under Robolectric as its host (README "Start"): the stand-in server on a media
 * folder (-Dmedia=DIR, else a small sample folder) with one user (-Demail, -Dpassword), the
 * manifest's Application, ZumoService and the launcher activity; prints what the first screen
 * shows. Not a test: surefire runs it only when asked with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws IOException {
        String media = System.getProperty("media");
        Properties users = new Properties();
        users.setProperty(System.getProperty("email", AppHarness.EMAIL) + ".password",
                System.getProperty("password", AppHarness.PASSWORD));
        users.setProperty(System.getProperty("email", AppHarness.EMAIL) + ".name", AppHarness.NAME);
        AppHarness app = new AppHarness(media != null ? new File(media) : AppHarness.sampleMedia(), users);
        System.out.println("Stand-in server: http://" + app.server.getHost() + "/ serving " + app.media);
        app.startService();
        Intent launcher = AppHarness.context().getPackageManager()
                .getLaunchIntentForPackage(AppHarness.context().getPackageName());
        ActivityController<ZumoMainActivity> main = app.launch(ZumoMainActivity.class, launcher);
        AppHarness.waitFor(() -> !AppHarness.shownTexts(main.get().getWindow().getDecorView()).isEmpty(), 20000);
        System.out.println("First screen (" + main.get().getClass().getSimpleName() + "):");
        for (String text : AppHarness.shownTexts(main.get().getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        app.stop();
    }
}
