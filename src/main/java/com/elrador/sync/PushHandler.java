package com.elrador.sync;

import android.content.Intent;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.configuration.ServerSettings;
import com.elrador.constants.FileCategory;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.sync.server.LocalServerInfoSyncTask;
import com.elrador.utils.APIHelper;
import com.elrador.utils.JSONWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

/**
 * @brief Central class that communicates with push server for pushed updates.
 */
public class PushHandler implements Runnable {
    /** Static log tag. */
    public static final String TAG = PushHandler.class.getSimpleName();

    private static PushHandler handler;

    private volatile boolean isRunning = false;
    private Thread pushThread;
    private Selector selector;
    private SocketChannel socketChannel = null;

    private String secretKey = "";
    private String host = "";
    private int port = 0;

    private long lastHeartBeat;

    private boolean connected = false;

    private final Queue<ByteBuffer> writeQueue = new LinkedList<ByteBuffer>();
    private ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();

    /**
     * Static enum which stores server commands.
     */
    private static enum ServerCommands {
        PULL,
        LOCAL_SERVER_REFRESH,
        METADATA_UPDATES,
        INVALIDATE_PATHS,
        SIGNIN_STATUS_CHANGED
    }

    /**
     * Static enum which stores client commands.
     */
    private static enum ClientCommands {
        SUBSCRIBE,
        HEARTBEAT;

        public String getName() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Static enum which stores server response keys.
     */
    private static enum Keys {
        COMMAND,
        CATEGORIES,
        REMOTE_PATHS,
        SERVER_ID,
        CLIENT_ID,
        BODY,
        SECRET_KEY;

        public String getName() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * @brief Private constructor
     */
    private PushHandler() {
    }

    /**
     * @return Push Handler object during runtime
     */
    public static PushHandler getHandler() {
        if (handler == null) {
            handler = new PushHandler();
        }

        return handler;
    }

    /**
     * @brief Shutsdown the push handler.
     */
    public synchronized void shutdown() {
        try {
            isRunning = false;

            if (pushThread != null) {
                // Interrupts a backoff sleep or select so the thread sees isRunning and ends, then
                // waits at most 500 ms, as this may run on the main thread.
                pushThread.interrupt();
                pushThread.join(500);
            }

            pushThread = null;
        }
        catch (Exception ex) {
            Log.e(TAG, "Cannot join push thread.", ex);
        }
    }

    /**
     * @brief Starts up the push handler
     */
    public synchronized void startup() {
        if (!isRunning) {
            isRunning = true;

            pushThread = new Thread(this, TAG);
            pushThread.setDaemon(true);
            pushThread.start();
        }
    }

    /**
     * @brief Start push handler asynchronously
     */
    public void startupAsync() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                startup();
            }

        }).start();
    }

    @Override
    public void run() {
        int numFailures = 0;

        while (isRunning) {
            try {
                connected = false;
                connectToPushSocket();
                performHandShake();
                // Reset only after connect and subscribe both succeed, so a clean disconnect waits
                // the 2 s minimum before reconnecting.
                numFailures = 0;

                while (isRunning) {
                    SelectionKey key = socketChannel.keyFor(selector);
                    // Interest is either write or read, never both, so incoming data is not
                    // selected while queued writes remain.
                    if (writeQueue.size() > 0) {
                        if (key.interestOps() != SelectionKey.OP_WRITE) {
                            key.interestOps(SelectionKey.OP_WRITE);
                        }
                    }
                    else {
                        if (key.interestOps() != SelectionKey.OP_READ) {
                            key.interestOps(SelectionKey.OP_READ);
                        }
                    }

                    // The 5 s timeout bounds each pass, so isRunning and the heartbeat are checked
                    // even when the socket is idle.
                    selector.select(5000);

                    // iterate through selection keys and check for events
                    Iterator iter = selector.selectedKeys().iterator();
                    while (iter.hasNext()) {
                        SelectionKey selected = (SelectionKey)iter.next();
                        if (selected.isValid()) {
                            if (selected.isReadable()) {
                                readFromSocketChannel();
                            }

                            if (selected.isWritable()) {
                                writeToSocketChannel();
                            }
                        }
                    }

                    connected = socketChannel.isConnected();

                    if (!connected) {
                        break;
                    }

                    sendHeartBeat();

                    Thread.sleep(200);
                }
            }
            catch (Throwable e) {
                // Nothing to be done.
                ++numFailures;
            }

            //Trick to log only the first time we get disconnected
            if (connected) {
                // connected is cleared at the top of each attempt, so this logs only after a
                // connection that had been up.
                Log.i(TAG, "Disconnected from push server.");
            }

            closeSocket();
            connected = false;

            if (!isRunning) {
                break;
            }

            // Backoff is numFailures squared times a random 2000–7000 ms, clamped to 2 s–5 min.
            // Examples: 0 failures gives 0, raised to 2000; 1 gives 2000–7000; 3 gives
            // 18000–63000; 8 or more gives at least 128000 and often hits the 300000 cap.
            long timeToSleep = ((long)(numFailures * numFailures))
                               * ((long)((Math.random() * 5000) + 2000));

            if (timeToSleep > 5 * 60 * 1000) {
                timeToSleep = 5 * 60 * 1000;
            }
            else if (timeToSleep < 2000) {
                timeToSleep = 2000;
            }

            try {
                Thread.sleep(timeToSleep);
            }
            catch (InterruptedException ex) {
                Log.e(TAG, "Sleeping thread was interrupted.", ex);
            }
        }
    }

    /**
     * @brief Helper method which connects to the push socket.
     *
     * @throws IOException if the connection cannot be established
     */
    private void connectToPushSocket() throws IOException {
        // Synchronize with server
        ServerSettings.syncFromServer();

        host = ServerSettings.getPushServerHost();
        port = ServerSettings.getPushServerPort();
        secretKey = ServerSettings.getPushServerSecretKey();

        // Validate host and port
        if ((host == null) || (host.length() == 0)) {
            throw new RemoteServerException("Improper host information");
        }

        // Only negative ports are rejected here; out-of-range values fail in InetSocketAddress and
        // count as a failure in run.
        if (port < 0) {
            throw new RemoteServerException("Improper port information");
        }

        // Initialize connection
        InetSocketAddress inetAdr = new InetSocketAddress(host, port);
        socketChannel = SocketChannel.open();
        // Connect blocks for up to 5 s, and only then does the channel switch to non-blocking for
        // selector use.
        socketChannel.socket().connect(inetAdr, 5000);
        socketChannel.configureBlocking(false);

        // Register selector
        selector = SelectorProvider.provider().openSelector();
        socketChannel.register(selector, SelectionKey.OP_READ);

        Log.i(TAG, "Connected to push server: " + host);

        // Drop any partial message and unsent data from the previous connection. This must run
        // before performHandShake so the subscribe message is the first queued write.
        readBuffer.reset();
        writeQueue.clear();

        lastHeartBeat = System.currentTimeMillis();
    }

    /**
     * @brief Performs a handshake with the push server.
     */
    private void performHandShake() {
        Map<String, Object> requestMap = new HashMap<String, Object>();
        requestMap.put(Keys.COMMAND.getName(), ClientCommands.SUBSCRIBE.getName());
        requestMap.put(Keys.CLIENT_ID.getName(), AuthenticationManager.getInstance().getCredentials().getToken());
        requestMap.put(Keys.SECRET_KEY.getName(), secretKey);

        // This only queues the message; it is sent once the loop selects the channel for writing.
        writeData(requestMap);
    }

    /**
     * @brief Helper method which sends heart beat to push server.
     */
    private void sendHeartBeat() {
        // lastHeartBeat is set at connect, so the first heartbeat goes about 60000 ms after
        // connecting.
        if ((System.currentTimeMillis() - lastHeartBeat) >= (1 * 60 * 1000)) { // Every 1 min
            Map<String, Object> req = new HashMap<String, Object>();
            req.put(Keys.COMMAND.getName(), ClientCommands.HEARTBEAT.getName());
            writeData(req);
            lastHeartBeat = System.currentTimeMillis();
        }
    }

    /**
     * @brief Queues the data in write queue to be written. Data is constructed
     * by serializing using JSON serializer. Data isn't serialized properly until
     * a 0 byte is appended according to the protocol.
     *
     * @param dataMap map to be serialized and sent
     */
    public void writeData(Map<String, Object> dataMap) {
        JSONWriter json = new JSONWriter();
        String data = json.write(dataMap);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(byteOut);
        try {
            writer.write(data);
            writer.write(0); // Protocol needs every JSON to be terminated by a 0 byte.
            writer.flush();
        }
        catch (IOException e1) {
            // Nothing do be done
        }

        // writeData is public and may run on other threads, so queue access is guarded by the
        // queue's own lock.
        synchronized (writeQueue) {
            writeQueue.add(ByteBuffer.wrap(byteOut.toByteArray()));
        }
    }

    /**
     * @brief This method is called when socket channel is selected for writing.
     * It transfers as much of data possible to the socket channel. If write
     * is incomplete, then it is preserved in write queue.
     *
     * @return Total number of bytes written.
     *
     * @throws IOException if writing to the socket fails
     */
    private long writeToSocketChannel() throws IOException {
        long bytesWritten = 0;

        synchronized (writeQueue) {
            // Write until there's more data to write
            while (!writeQueue.isEmpty()) {
                ByteBuffer buffer = (ByteBuffer) writeQueue.peek();

                bytesWritten += buffer.remaining();

                // This method attempts to write all of the data
                socketChannel.write(buffer);
                bytesWritten -= buffer.remaining();

                //If the entire buffer didn't go, break (can't write anymore, since write will block from now on)
                if (buffer.remaining() > 0) {
                    break;
                }

                writeQueue.poll();
            }
        }

        return bytesWritten;
    }

    /**
     * @brief This method is called when there is data to read from the socket
     * channel. It reads the data and assembles it into a buffer.
     *
     * @throws IOException if reading from the socket fails
     */
    private void readFromSocketChannel() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4 * 1024);

        while (true) {
            int bytesRead = socketChannel.read(buffer);

            if (bytesRead < 0) {
                throw new IOException("Push server closed the connection.");
            }

            //Stop when no more data is available
            if (bytesRead <= 0) {
                break;
            }

            // Rewind to position 0 so the loop reads exactly the bytesRead bytes just filled.
            buffer.rewind();

            // Process the bytes and look for 0-terminated JSON messages
            for (int i = 0; i < bytesRead; ++i) {
                byte b = buffer.get();
                if (b == 0) { // Termination
                    readBuffer.flush();
                    InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(readBuffer.toByteArray()));
                    StringBuilder stringBuf = new StringBuilder();
                    char[] cbuf = new char[1024];
                    int charsRead;
                    while ((charsRead = reader.read(cbuf)) > 0) {
                        stringBuf.append(cbuf, 0, charsRead);
                    }

                    processMessage(stringBuf.toString());
                    readBuffer.reset();
                }
                else {
                    // readBuffer persists across calls, so a message split over several reads is
                    // reassembled until its 0 byte arrives.
                    readBuffer.write(b);
                }
            }

            buffer.clear();
        }
    }

    /**
     * @brief Closes the socket.
     */
    private void closeSocket() {
        try {
            if (socketChannel != null) {
                try {
                    if (socketChannel.isConnectionPending()) {
                        socketChannel.finishConnect();
                    }
                } catch (IOException ex) {}

                Log.d(TAG, "Closing push server connection.");

                if (socketChannel.socket() != null) {
                    socketChannel.socket().close();
                }
            }
        }
        catch (IOException ioex) {
            Log.e(TAG, "Error closing socket.", ioex);
        }

        try {
            if (selector != null) {
                selector.close();
                selector = null;
            }
        }
        catch (IOException ioex) {
            Log.e(TAG, "Error closing selector.", ioex);
        }
    }

    /**
     * This is a helper method used to broadcast metadata updates
     *
     * @param serverId to broadcast
     * @param categories list to broadcast
     */
    private void broadcastMetadataUpdates(String serverId, List<String> categories) {
        Intent broadcastIntent = new Intent(ZumoDroid.getInstance().getMetadataChangedNotification());
        broadcastIntent.putExtra("com.elrador.local.server.serverId", serverId);
        ArrayList<String> categoryArrays = new ArrayList<String>();
        categoryArrays.addAll(categories);
        broadcastIntent.putStringArrayListExtra("com.elrador.local.server.serverMetadata", categoryArrays);
        ZumoDroid.getInstance().sendBroadcast(broadcastIntent);
    }

    /**
     * @param s raw JSON message received from the push server
     */
    private void processMessage(String s) {
        try {
            // Get the response body and process the push command
            Object body = APIHelper.getResponseMap(s).get(Keys.BODY.getName());
            // The body may arrive as a JSON string or as an already parsed map.
            Map responseMap = body instanceof String ? APIHelper.getResponseMap((String)body) : (Map)body;
            String pushCommand = APIHelper.getValue(responseMap, Keys.COMMAND.getName(), null);
            String serverId = APIHelper.getValue(responseMap, Keys.SERVER_ID.getName(), null);

            Log.d(TAG, "Processing Push Command: " + pushCommand + ", server_id=" + serverId);
            // An unknown or missing command makes valueOf throw, which is caught and logged below.
            switch (ServerCommands.valueOf(pushCommand.toUpperCase(Locale.ENGLISH))) {
                case PULL:
                    if(ServerSettings.includeZumoDrive()){
                        //Issue a refresh of ZumoDrive files following the standard Sync action
                        Intent syncFilesIntent = new Intent("com.elrador.droid.action.ACTION_SYNC_FILES");
                        syncFilesIntent.putExtra("com.elrador.droid.sync.PushHandler.serverPush", true);
                        ZumoDroid.getInstance().sendBroadcast(syncFilesIntent);
                        // Trigger - Pull - metadata refresh
                        SyncManager.getInstance().syncMetadata(ZumoManager.getInstance().getZumoDrive(), EnumSet.allOf(FileCategory.class));
                    }
                    break;
                case LOCAL_SERVER_REFRESH:
                    //Schedule a local server info sync
                    LocalServerInfoSyncTask task = new LocalServerInfoSyncTask();
                    task.enqueue();
                    break;
                case INVALIDATE_PATHS:
                    //Invalidate path contents
                    List<String> paths = (List<String>) responseMap.get(Keys.REMOTE_PATHS.getName());
                    for(String path : paths) {
                        RemoteFile file = RemoteFile.getByPath(serverId, path);

                        //If the path is a file, then just go up a level and do a sync
                        if(file != null && file.isFile()) {
                            // A changed file is refreshed by syncing its parent folder.
                            file = file.getParent();
                        }

                        //If the file or its parent is available, do an async sync
                        if(file != null) {
                            file.postSyncBroadcast(true);
                        }
                    }
                    break;
                case METADATA_UPDATES:
                    //Sync the specific metadata that has changed
                    List<String> categories = (List<String>) responseMap.get(Keys.CATEGORIES.getName());

                    ZumoServer server = ZumoManager.getInstance().getServerById(serverId);
                    SyncManager.getInstance().syncMetadata(server, categories);

                    broadcastMetadataUpdates(serverId, categories);
                    break;
                case SIGNIN_STATUS_CHANGED:
                    // Sync authentication
                    new AuthenticationSyncTask(new SyncTask.SyncTaskListener() {

                        @Override
                        public void onTaskWasCancelled(SyncTask task) {
                            // Do nothing for now...
                        }

                        @Override
                        public void onTaskDidFinish(SyncTask task, boolean success) {
                            if (!success) {
                                try {
                                    // Sign out if the credentials could not be verified
                                    ZumoManager.getInstance().signout();
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to signout nicely...");
                                    // Fallback when the full signout throws, so the session still
                                    // ends.
                                    AuthenticationManager.getInstance().signout();
                                }
                            }
                        }
                    }).enqueue();
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown Push Command: " + pushCommand);
            }

            Log.d(TAG, "Finished Processing Push Command: " + pushCommand + ", server_id=" + serverId);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception processing a PushHandler message: " + s, e);
        }
    }
}
