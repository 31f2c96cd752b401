/*
 * Runs a JDK HttpServer upstream that records the Range header it receives and answers 206 with
 * four bytes. It starts the app service, waits for the proxy port, and requests the upstream
 * through the proxy's "/http/" path, with the upstream URL in the url query parameter. It checks
 * the mended range, the passed-back status and Content-Range, and finally a 500 when the upstream
 * port has nothing listening.
 */
package com.elrador.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.droid.AppHarness;
import com.elrador.droid.ZumoDroid;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaProxyRulesTest {

    @Test
    public void rangesAreMendedAndUpstreamFailuresAnswer500() throws Exception {
        String[] range = new String[1];
        // Port 0 lets the OS choose a free port, and backlog 0 means the default.
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/song", exchange -> {
            range[0] = exchange.getRequestHeaders().getFirst("Range");
            byte[] part = "tail".getBytes(StandardCharsets.UTF_8);
            // Four bytes, 6 through 9, of a 10-byte whole, matching the four-byte "tail" body.
            exchange.getResponseHeaders().set("Content-Range", "bytes 6-9/10");
            exchange.sendResponseHeaders(206, part.length);
            exchange.getResponseBody().write(part);
            exchange.close();
        });
        upstream.start();
        new AppHarness(AppHarness.sampleMedia(), AppHarness.users()).startService();
        int port = ZumoDroid.getInstance().getProxyPort();
        assertTrue("proxy listening", AppHarness.waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 10000));

        // some players ask for "bytes=6--1"; the desktop gets "bytes=6-"
        HttpURLConnection part = get(port, "http://127.0.0.1:" + upstream.getAddress().getPort() + "/song", "bytes=6--1");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes=6-", range[0]);
        assertEquals("bytes 6-9/10", part.getHeaderField("Content-Range"));
        upstream.stop(0);

        int closed;
        // Binding and then closing a ServerSocket on port 0 yields a port that is free, so the
        // proxy's upstream connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(500, get(port, "http://127.0.0.1:" + closed + "/song", null).getResponseCode());
    }

    /** A request as a player sends it to the proxy for that upstream URL, answered off the main thread. */
    private static HttpURLConnection get(int port, String url, String range) throws Exception {
        // The upstream URL is URL-encoded so its ':' and '/' survive as a single query value.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/http/?url="
                + URLEncoder.encode(url, "UTF-8")).openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        Thread player = new Thread(() -> {
            try {
                c.getResponseCode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        player.start();
        assertTrue(AppHarness.waitFor(() -> !player.isAlive(), 20000));
        // Callers read getResponseCode again on the returned connection, which gives back the
        // already received status without a new request.
        return c;
    }
}
