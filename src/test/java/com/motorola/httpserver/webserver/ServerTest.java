/*
 * Starts the real Server on a free loopback port, with the app's files folder as its root and
 * HelloHandler mapped under /hello/, then talks raw HTTP to it over sockets. Each state value the
 * server gives its listener is queued in mStates. awaitState drains that queue until a given value
 * arrives, which keeps the steps in order: init, start, the requests, then shutdown. The requests
 * check a handler reply, a static file, a method the handler does not serve and a request without
 * Host.
 */
package com.motorola.httpserver.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.handlers.HttpHandler;
import com.motorola.httpserver.net.LOInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerTest {

    public static class HelloHandler extends HttpHandler {
        @Override
        protected void handleGet(HandlerRequest req, HandlerResponse resp) throws IOException {
            // name=x%20y is expected to reach the handler decoded, giving the body "hello x y".
            byte[] body = ("hello " + req.getParameter("name")).getBytes("UTF-8");
            resp.setStatus(HttpURLConnection.HTTP_ACCEPTED);
            resp.setContentType("text/plain");
            resp.setContentLength(body.length);
            resp.setHeader("Connection", "close");
            OutputStream os = resp.getOutputStream();
            os.write(body);
            os.close();
        }
    }

    /**
     * Filled by the listener the server is built with and drained by awaitState; the blocking
     * queue lets the test wait with a timeout.
     */
    private final BlockingQueue<Integer> mStates = new LinkedBlockingQueue<Integer>();

    @Test
    public void answersOnLoopback() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File root = ctx.getFilesDir();
        FileOutputStream fos = new FileOutputStream(new File(root, "page.txt"));
        fos.write("file body".getBytes("UTF-8"));
        fos.close();
        // Binding port 0 makes the OS choose a free port; the probe is closed so that the server
        // can bind that number.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();

        Server server = new Server(mStates::add);
        ServerContext sc = server.getServerContext();
        sc.setRootPath(root.getPath());
        sc.setPort(port);
        sc.setAllowLocalConnections(true);
        sc.setServerUrlToHandler(new String[]{"hello," + HelloHandler.class.getName() + ",/hello/"});
        server.init(ctx);
        // Start is only called once the value 6, reported after init, has arrived.
        awaitState(6);
        server.start(new LOInterface(ctx, null, "test"));
        awaitState(2);
        try {
            // the handler's own Connection: close ends the connection right after its body
            String hello = send(port, "GET /hello/?name=x%20y HTTP/1.1\r\nHost: h\r\n\r\n");
            assertTrue(hello, hello.startsWith("HTTP/1.1 202 Accepted\r\n") && hello.endsWith("\r\n\r\nhello x y"));
            String file = send(port, "GET /page.txt HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n");
            assertTrue(file, file.startsWith("HTTP/1.1 200 OK\r\n") && file.contains("\r\nCONTENT-TYPE: text/plain\r\n")
                    && file.endsWith("\r\n\r\nfile body"));
            // HelloHandler overrides only handleGet, so a POST to /hello/ is expected to get 405.
            String post = send(port, "POST /hello/ HTTP/1.1\r\nHost: h\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
            assertTrue(post, post.startsWith("HTTP/1.1 405 Method Not Allowed\r\n"));
            String noHost = send(port, "GET /page.txt HTTP/1.1\r\nConnection: close\r\n\r\n");
            assertTrue(noHost, noHost.startsWith("HTTP/1.1 400 Bad Request\r\n"));
        } finally {
            server.shutdown();
            // Waits for state 7 after shutdown, so the test ends only once the listener has
            // reported it.
            awaitState(7);
        }
    }

    // Server posts init and start 100 ms ahead on its looper, which follows Robolectric's clock
    private void awaitState(int state) throws InterruptedException {
        // Advancing the fake clock lets the posted step run; without it the looper would hold the
        // message and no state would arrive.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        Integer s;
        do {
            s = mStates.poll(5, TimeUnit.SECONDS);
            assertNotNull("no state " + state, s);
        } while (s != state);
    }

    // the whole reply, read until the server closes the connection
    private static String send(int port, String request) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        try {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads byte by byte until -1, so the call returns only when the server closes the
            // connection or the 5-second read timeout throws.
            for (int b; (b = in.read()) != -1; ) {
                out.write(b);
            }
            return out.toString("ISO-8859-1");
        } finally {
            socket.close();
        }
    }
}
