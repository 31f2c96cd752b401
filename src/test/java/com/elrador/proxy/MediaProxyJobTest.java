/*
 * Writes a 1,572,864-byte song of random bytes into the sample media, then starts and binds the
 * app service, signs in, and waits until four songs are listed and the proxy port accepts
 * connections. For each song, check() asks the manager for a stream URI and fetches it on a
 * separate thread, as a player would. It then compares the status, the X-SocketTimeout header and
 * every body byte with the file on disk. The test ends once the stream buffer directory in
 * external cache is empty.
 */
package com.elrador.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.AppHarness;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.services.IZumoService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaProxyJobTest {

    @Test
    public void theEmbeddedServerStreamsDesktopSongsToThePlayer() throws Exception {
        File media = AppHarness.sampleMedia();
        File big = new File(media, "Music/Gamma Band/Big Album/01 Long Song.mp3");
        big.getParentFile().mkdirs();
        // 1536 * 1024 = 1,572,864 bytes, and seed 7 makes the content the same on every run.
        byte[] bytes = new byte[1536 * 1024];
        new Random(7).nextBytes(bytes);
        Files.write(big.toPath(), bytes);
        AppHarness app = new AppHarness(media, AppHarness.users());
        IZumoService service = IZumoService.Stub.asInterface(app.startService().onBind(null));
        assertTrue(AppHarness.waitFor(() -> {
            try {
                return service.isStarted();
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // Sign-in is expected to answer null; any non-null return fails the test here.
        assertNull(service.signin(null, AppHarness.EMAIL, AppHarness.PASSWORD, null, null, null, null));
        assertTrue(AppHarness.waitFor(() -> {
            List<ZumoSong> songs = songs(service);
            // Four is the listing once the song written above is indexed with the sample songs.
            return songs != null && songs.size() == 4;
        }, 20000));
        int port = ZumoDroid.getInstance().getProxyPort();
        assertTrue("proxy listening", AppHarness.waitFor(() -> {
            // A successful connect only proves the proxy is listening; the socket is closed at
            // once by try-with-resources.
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 10000));

        // the larger one goes through the fetch-ahead buffer, the smaller straight through
        check(service, "Long Song", big);
        check(service, "Closing", new File(media, "Music/Alpha Band/First Album/02 Closing.mp3"));

        // caching of streams is switched off (UserSettings), so nothing stays behind
        File buffers = new File(AppHarness.context().getExternalCacheDir(), "stream");
        // Polled for up to 5 s because buffer files may be removed after the stream has already
        // been read.
        assertTrue(AppHarness.waitFor(() -> buffers.list().length == 0, 5000));
        app.stop();
    }

    /** What a player gets from the stream URI the app gives it for the song. */
    private static void check(IZumoService service, String title, File file) throws Exception {
        URI uri = ZumoManager.getInstance().getSongStreamURI(song(service, title), true);
        // The URI must point at the local proxy port and its "/http/" path, not straight at the
        // desktop.
        assertEquals(ZumoDroid.getInstance().getProxyPort(), uri.getPort());
        assertEquals("/http/", uri.getPath());
        // One-element arrays let the lambda hand its results back, because captured locals must be
        // effectively final.
        HttpURLConnection[] connection = new HttpURLConnection[1];
        byte[][] body = new byte[1][];
        // The fetch runs on its own thread while this thread polls for it to end, for up to 20 s.
        // A failure is only printed, which leaves body[0] null so the byte comparison fails.
        Thread player = new Thread(() -> {
            try {
                connection[0] = (HttpURLConnection) uri.toURL().openConnection();
                body[0] = connection[0].getInputStream().readAllBytes();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        player.start();
        assertTrue(AppHarness.waitFor(() -> !player.isAlive(), 20000));
        assertEquals(200, connection[0].getResponseCode());
        assertEquals("10000", connection[0].getHeaderField("X-SocketTimeout"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), body[0]);
    }

    /**
     * Linear scan of the unfiltered song list; the first exact title match wins.
     */
    private static ZumoSong song(IZumoService service, String title) {
        for (ZumoSong s : songs(service)) {
            if (title.equals(s.getTitle())) {
                return s;
            }
        }
        throw new AssertionError("no song " + title);
    }

    private static List<ZumoSong> songs(IZumoService service) {
        try {
            // Checked exceptions become AssertionError so the lambdas that call this need no try
            // blocks.
            return service.getSongs(null, null, null, ViewFilter.getUnfilteredViewFilter(), -1, -1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
