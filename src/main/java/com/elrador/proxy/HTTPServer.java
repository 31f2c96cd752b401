package com.elrador.proxy;

import android.content.Context;
import android.util.Log;

import com.elrador.droid.ZumoDroid;
import com.motorola.httpserver.net.LOInterface;
import com.motorola.httpserver.webserver.Server;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.ServerIntfc;

import java.io.File;
import java.net.URI;

/**
 * Runs the embedded web server on the loopback interface, at the proxy port, with the media proxy,
 * the file proxy and the video player page as its handlers.
 */
public class HTTPServer implements ServerIntfc {
    private static final String TAG = HTTPServer.class.getSimpleName();

    private static final String[] HANDLERS = {
        "proxy," + HTTPProxy.class.getName() + ",/http/",
        "file," + FileProxy.class.getName() + ",/file/",
        "player," + VideoPlayer.class.getName() + ",/player/",
    };

    private static HTTPServer instance;

    private Server server;
    private Context context;

    public static synchronized HTTPServer getInstance() {
        if (instance == null) {
            instance = new HTTPServer();
        }
        return instance;
    }

    private HTTPServer() {
    }

    /**
     * Sets up a new server and starts it. A server cannot be reused after a shutdown, so every call
     * builds a fresh one and shuts down the one before.
     */
    public synchronized void init(Context context) {
        shutdown();
        this.context = context;
        try {
            Server newServer = new Server(this);
            ServerContext serverContext = newServer.getServerContext();
            File root = new File(context.getFilesDir(), "www");
            root.mkdirs();
            serverContext.setRootPath(root.getAbsolutePath());
            serverContext.setPort(getPort());
            serverContext.setAllowLocalConnections(true);
            serverContext.setServerUrlToHandler(HANDLERS);
            newServer.init(context);
            server = newServer;
            startIfNotRunning();
        } catch (Exception e) {
            Log.e(TAG, "Could not set up the web server", e);
        }
    }

    public synchronized void startIfNotRunning() {
        if (server != null && !server.isRunning()) {
            server.start(new LOInterface(context, null, TAG));
        }
    }

    public synchronized void shutdown() {
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }

    public URI getRootURI() {
        return URI.create("http://127.0.0.1:" + getPort() + "/");
    }

    private int getPort() {
        return ZumoDroid.getInstance().getProxyPort();
    }

    @Override
    public void notifyServerState(int state) {
        Log.d(TAG, "Server state: " + state);
    }
}
