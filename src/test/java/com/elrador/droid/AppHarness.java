/*
 * Starts a StandInServer (port argument 0) over a media folder and a users table, then writes its
 * host into the app's settings so that the app running under Robolectric talks to it. Tests then
 * call startService, so that binding ZumoService by its class returns the in-process binder, and
 * launch activities. They poll with waitFor, which advances the main looper so that posted and
 * delayed work runs. shownTexts reads what a user sees in a view tree. stop destroys the service
 * if one was started and then stops the server.
 */
package com.elrador.droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrador.droid.services.ZumoService;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.StandInServer;

/**
 * Runs the app as Android would under Robolectric: the manifest's Application, ZumoService (bound
 * by its class, in process) and activities, against the stand-in server on 127.0.0.1, reached
 * through the server.host setting.
 */
public class AppHarness {
    public static final String EMAIL = "user@example.com";
    public static final String PASSWORD = "secret";
    public static final String NAME = "Test User";

    /**
     * The folder the server serves; the tests expect its name as the computer's name that the app
     * shows.
     */
    public final File media;
    public final StandInServer server;
    /**
     * Set by startService and null until then, which is why stop checks it before destroying.
     */
    public ServiceController<ZumoService> service;

    /**
     * Both steps run at construction, so the settings already name this server before any service
     * or activity is created.
     */
    public AppHarness(File media, Properties users) throws IOException {
        this.media = media;
        server = new StandInServer(0, media, users);
        server.start();
        pointAppAtServer();
    }

    /**
     * Keys are the email plus a .password or .name suffix; AppStart builds the same shape from
     * system properties.
     */
    public static Properties users() {
        Properties users = new Properties();
        users.setProperty(EMAIL + ".password", PASSWORD);
        users.setProperty(EMAIL + ".name", NAME);
        return users;
    }

    /** A folder with songs in two albums, photos in two folders, two videos, a playlist and a document. */
    public static File sampleMedia() throws IOException {
        File dir = Files.createTempDirectory("media").toFile();
        write(dir, "Music/Alpha Band/First Album/01 Opening.mp3", 2000);
        write(dir, "Music/Alpha Band/First Album/02 Closing.mp3", 3000);
        write(dir, "Music/Beta Band/Second Album/01 Only Song.mp3", 4000);
        image(dir, "Photos/Beach/sea.jpg", Color.BLUE);
        image(dir, "Photos/Beach/sand.jpg", Color.YELLOW);
        image(dir, "Photos/Garden/tree.jpg", Color.GREEN);
        write(dir, "Videos/trip.mp4", 5000);
        write(dir, "Videos/Holiday/party.mp4", 6000);
        // The playlist's paths are relative to the Music folder it sits in, and it names two of
        // the three songs.
        Files.write(new File(dir, "Music/mix.m3u").toPath(),
                "Alpha Band/First Album/02 Closing.mp3\nBeta Band/Second Album/01 Only Song.mp3\n"
                        .getBytes(StandardCharsets.UTF_8));
        // Files.write does not create parent folders, so Documents is made first; write and image
        // create their own parents.
        new File(dir, "Documents").mkdirs();
        Files.write(new File(dir, "Documents/notes.txt").toPath(),
                "Shopping list\n".getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /**
     * Fills the file with a byte pattern fixed by index and path length, so a path always yields
     * the same contents; for a path of length 40, byte 0 is 40 and byte 1 is 71, with the cast
     * wrapping larger values.
     */
    private static void write(File dir, String path, int size) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + path.length());
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }

    /**
     * Writes a solid 320 by 240 JPEG through ImageIO, so the photos are images that can really be
     * decoded.
     */
    private static void image(File dir, String path, Color color) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ImageIO.write(image, "jpg", f);
    }

    /** The setting the app reads the central service's host from. */
    public void pointAppAtServer() {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the host is stored before the
        // caller goes on.
        context().getSharedPreferences("ZumoDroidSettings", 0).edit()
                .putString("server.host", server.getHost()).commit();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates ZumoService and lets bindService by its class reach its binder, as Android does. */
    public ZumoService startService() {
        Intent intent = new Intent(context(), ZumoService.class);
        // create runs only onCreate; onStartCommand is never called here.
        service = Robolectric.buildService(ZumoService.class, intent).create();
        IBinder binder = service.get().onBind(intent);
        // Registering the binder under this component name makes a later bindService for
        // ZumoService hand this binder to the caller's connection.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), ZumoService.class), binder);
        return service.get();
    }

    /**
     * setup drives the activity through create, start, postCreate, resume and visible, so the
     * controller holds an activity that is already shown.
     */
    public <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the main looper (and its clock) until the condition holds; false on timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Each round runs the main-looper messages due within 50 ms of simulated time and then
            // checks; the 20 ms real sleep lets background threads progress. The timeout is
            // wall-clock, so a 10000 ms wait makes at most about 500 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if it had timed out.
                return false;
            }
        }
        return false;
    }

    /** The texts a user sees in a view tree. */
    public static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    /**
     * Depth-first in child-index order. A view that is not VISIBLE is skipped with its whole
     * subtree, and empty TextViews add nothing; buttons count because they extend TextView.
     */
    private static void collect(View v, List<String> texts) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }

    /**
     * Works whether or not startService ran; the service is destroyed before the server goes away.
     */
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }
}
