// Stand-in (not the real thing): part of a small replacement for the central sign-in service and the user's desktop media server; see StandInServer and README.md.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Part of the stand-in server (see StandInServer): the push channel. TCP on 127.0.0.1; each
 * message is a UTF-8 JSON object followed by a 0 byte. A client that sends
 * {"command":"subscribe","client_id":<token>,"secret_key":<key>} with the right key and a
 * signed-in token receives every later push as {"body":{...}}.
 */
final class PushChannel {
    private final ServerSocket serverSocket;
    private final String secretKey;
    private final Predicate<String> knownToken;
    private final List<Socket> subscribers = new CopyOnWriteArrayList<Socket>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

    PushChannel(String secretKey, Predicate<String> knownToken) throws IOException {
        this.secretKey = secretKey;
        this.knownToken = knownToken;
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::acceptLoop, "push-accept");
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    int getSubscriberCount() {
        return subscribers.size();
    }

    /** Sends body to every subscribed client; returns how many it reached. */
    int push(Map<String, Object> body) {
        byte[] message = frame(Collections.singletonMap("body", body));
        int reached = 0;
        for (Socket socket : subscribers) {
            try {
                synchronized (socket) {
                    OutputStream out = socket.getOutputStream();
                    out.write(message);
                    out.flush();
                }
                reached++;
            } catch (IOException e) {
                drop(socket);
            }
        }
        return reached;
    }

    void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : sockets) {
            drop(socket);
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                daemon(() -> readLoop(socket), "push-client");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (b != 0) {
                    buf.write(b);
                    continue;
                }
                Object message = Json.read(buf.toString("UTF-8"));
                buf.reset();
                Map<?, ?> map = message instanceof Map ? (Map<?, ?>) message : Collections.emptyMap();
                if ("subscribe".equals(map.get("command")) && secretKey.equals(map.get("secret_key"))
                        && knownToken.test(String.valueOf(map.get("client_id")))) {
                    if (!subscribers.contains(socket)) {
                        subscribers.add(socket);
                    }
                } else if (!"heartbeat".equals(map.get("command"))) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // A broken or malformed stream ends this client.
        }
        drop(socket);
    }

    private void drop(Socket socket) {
        subscribers.remove(socket);
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static byte[] frame(Map<String, Object> message) {
        byte[] json = Json.write(message).getBytes(StandardCharsets.UTF_8);
        byte[] framed = new byte[json.length + 1];
        System.arraycopy(json, 0, framed, 0, json.length);
        return framed;
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, "standin-" + name);
        thread.setDaemon(true);
        thread.start();
    }
}
