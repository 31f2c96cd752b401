package com.motorola.httpserver.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.motorola.httpserver.handlermanager.HandlerManager;
import com.motorola.httpserver.net.NetworkInterface;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.assetziparchive.AssetZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.SimpleTimeZone;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Manage lifecycle of the web server and its components.
 *
 */
public class Server {

    private static final String TAG = "Server";

    /**
     * Only stores the parent. init must run before start, addressChange or shutdown, which all use
     * mHandler created there.
     */
    public Server(ServerIntfc parent) throws Exception {
        mParent = parent;
    }

    private void stopServers() {
        for (int i=0; i < mSocketServers.size(); i++) {
            mSocketServers.elementAt(i).terminate();
        }
        mSocketServers.clear();
    }

    private void startServers() throws IOException  {
        if (mSocketServers.size() > 0) {
            Log.w(TAG,"startServers: Servers all ready started!");
            return;
        }
        try {
            //create the main server - not secure
            mSocketServers.add(0, new SocketServer());
            // Index 0 is always the plain listener; handleMessage reads its interface to decide
            // whether the address changed.
            mSocketServers.elementAt(0).init(mNewAddress, mServerContext);
            // This throws NullPointerException before initThreadPool and
            // RejectedExecutionException after shutdownNow; both land in the catch below and
            // become an IOException.
            mServerContext.addJob(mSocketServers.elementAt(0));
            if (mNewAddress.getSecure()) {
                //we are secure - add a secure listener
                mSocketServers.add(1, new SocketServer());
                mSocketServers.elementAt(1).initSSL(mNewAddress, mServerContext);
                mServerContext.addJob(mSocketServers.elementAt(1));
            }
        } catch (Exception e) {
            Log.e(TAG,e.toString());
            throw new IOException("Socket Server init failed");
        }
    }

    /**
     * initializes internal data structures needed by the processing threads
     */
    public void init(Context appContext) throws Exception {
        //initialize in server context
        mServerContext.mAppContext = appContext;
        mServerContext.mSettings = PreferenceManager.getDefaultSharedPreferences(appContext);
        mServerContext.mAmgr = appContext.getAssets();

        //create a Looper
        HandlerThread thread = new HandlerThread("ServerEventHandler");
        thread.start();
        mLooper = thread.getLooper();
        if (mLooper == null) {
            throw(new Exception("No Looper!"));
        }
        mHandler = new ServiceHandler(mLooper);

        //Need to start init processing on same thread as handler!
        Message msg = mHandler.obtainMessage();
        msg.what = 2; //server init
        mHandler.sendMessageDelayed(msg,100L);
    }

    /**
     * initialization for generic server
     * Must be called on thread with Looper
     *
     */
    private void initPriv() throws IOException {
        /**
           the order of init is important.
        */
        try {
            initDate();
            // Fails init when setRootPath was not called before this message ran; initVirtualPaths
            // below uses the same path.
            initServerConfig();
            createServerString();
            initVirtualPaths();
            initContentTypes();
            initContent();
            initHandlers();
            initSecurityManager();
            initResponseHandlers();
            // Must run before any address change is handled, because startServers hands each
            // SocketServer to this executor through addJob.
            initThreadPool();
            initParser();
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /**
     * perform cleanup and reset
     */
    public void shutdown() {
        //Send message to shutdown on Server thread
        Message msg = mHandler.obtainMessage();
        msg.what = 3; //server shutdown
        // Posted with no delay, so it is handled ahead of any init or address change still waiting
        // out its 100 ms.
        mHandler.sendMessage(msg);
    }

    /**
     * perform cleanup and reset
     */
    private void shutdownPriv() {
        Log.w(TAG,"shutdown");
        // Cleared first, so the state 8 sent from handleMessage after this returns is discarded;
        // the parent only sees 7.
        mParent = null;
        if (mLock != null) {
            mLock.lock();
            try {
                mNewAddress = null;
            } finally {
                mLock.unlock();
            }
        }
        if (mServerContext.mExecutor != null) {
            // Interrupts the running listener jobs; the executor stays set, so a later start fails
            // in addJob.
            mServerContext.mExecutor.shutdownNow();
        }

        for (int i=0; i < mSocketServers.size(); i++) {
            mSocketServers.elementAt(i).terminate();
        }
        mSocketServers.clear();
        HandlerManager.getInstance().destroyHandlers();
        mLooper.quit();
    }

    public boolean isRunning() {
        return (mSocketServers.size() > 0);
    }

    /**
     *  Provide a new network address for running the server
     */
    public boolean addressChange(NetworkInterface address) {
        if (mLock != null) {
            mLock.lock();
            try {
                mNewAddress  = address;
            } finally {
                mLock.unlock();
            }
        }
        //send this to the work handler so it can async process the Address change
        Message msg = mHandler.obtainMessage();
        msg.what = 1; //address change
        msg.obj = address;
        //if state is not idle we are currently in middle of another change.  wait and try again
        if (mServerState != 0) {
            mHandler.sendMessageDelayed(msg,100L);
        } else {
            mHandler.sendMessage(msg);
        }
        return true;
    }

    /**
     * start the web server
     * @param address the interface to start on
     * @return always true
     */
    public boolean start(NetworkInterface address) {
        return addressChange(address);
    }

    public ServerContext getServerContext() {
        return mServerContext;
    }

    //initialize resources for server content
    private void initContent() throws IOException {
        extractContent();
    }

    //initialize date stuff for server
    private void initDate() {
        // GMT so formatted dates match the " GMT" suffix getTimeString appends.
        mServerContext.setTimeZone(new SimpleTimeZone(0, "GMT+00"));
    }

    //verify the server configuration
    private void initServerConfig() throws IOException {
        if (mServerContext.getRootPath() == null) {
            throw(new IOException("No root serving path found in server properties!"));
        }
    }

    //initialize the database of virtual paths
    private void initVirtualPaths() throws IOException {
        VirtualPaths.getInstance().init(mServerContext.mRootPath, mServerContext.mAppContext.getResources());
    }

    //initialize the list of allowable content types determined by file extensions
    private void initContentTypes() throws IOException {
        ContentTypes.getInstance().init();
    }

    //initialize the list of handlers
    private void initHandlers() throws IOException {
        try {
            HandlerManager.getInstance().setContext(mServerContext, mHandler);
            HandlerManager.getInstance().loadHandlers();
        } catch (IllegalStateException e) {
            Log.e(TAG,e.toString());
            throw(new IOException("failed to initialize handler manager"));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            throw(new IOException("failed to load web.xml"));
        }
    }

    //initialize the security records
    private void initSecurityManager() {
        com.motorola.httpserver.webserver.security.SecurityManager.getInstance()
                .setContext(mServerContext.mAppContext, mServerContext);
    }

    private void initResponseHandlers() {
        IResponseHandler.setContext(mServerContext.mAppContext);
    }

    //create the work threads
    private void initThreadPool() {
        mServerContext.mExecutor = Executors.newCachedThreadPool();
    }

    //initialize the Parser
    private void initParser() {
        Parser.init();
    }

    private void extractContent() throws IOException {
        if (mServerContext.mEnableAssetZipArchive) {
            if (mServerContext.mAssetZipArchive != null) {
                //first open the zip using an assets InputStream
                InputStream in = null;
                in = mServerContext.mAmgr.open(mServerContext.mAssetZipArchive);

                //check for a last modified date we can trust.
                //stored in preferences - re-extract if it differs
                File dest = null;
                dest = mServerContext.mAppContext.getFilesDir();
                ZipInputStream zin = new ZipInputStream(in);
                try {
                // The first entry's time stands for the whole archive. Against the stored default
                // of -1, a first run always extracts, as does a files dir that cannot be listed or
                // is empty.
                ZipEntry entry = zin.getNextEntry();
                if (entry == null) {
                    throw new IOException("Empty zip file!");
                }
                //check and see if we need to extract content
                if ((entry.getTime() != getWARTimeStamp()) ||  //time stamp is updated
                    (dest.list() == null) || (dest.list().length == 0)) //needed files have been removed
                {
                    //extract the archive
                    AssetZipFile.explode(zin, dest);
                    //update the last modified date
                    setWARTimeStamp(entry.getTime());
                }
                } finally {
                    zin.close();
                }
            }
        }
    }

    private void setWARTimeStamp(long timeStamp) {
        SharedPreferences.Editor editor = mServerContext.mSettings.edit();
        editor.putString("WAR_TIME_STAMP", String.valueOf(timeStamp));
        editor.apply();
    }

    private long getWARTimeStamp() {
        // Stored as a string; a non-numeric value throws NumberFormatException, which initPriv
        // does not turn into an IOException.
        return Long.parseLong(mServerContext.mSettings.
                              getString("WAR_TIME_STAMP",
                                        "-1"));
    }

    private void createServerString() {
        StringBuilder reply = new StringBuilder(128);
        // E.g. os.name Linux and os.version 4.14 give Linux/4.14 followed by the fixed product
        // token.
        reply.append(System.getProperty("os.name")).append("/").
            append(System.getProperty("os.version")).
            append(" Motorola/").append("0.99.1");
        mServerContext.mServerVer = reply.toString();
    }

    Handler mHandler;
    Looper mLooper;

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) { //address change
                // Held for the whole change, so addressChange blocks until the running change ends
                // before storing the next address.
                mLock.lock();
                if (msg.obj != mNewAddress) {
                    mLock.unlock();
                    return; //a newer address is pending or was already handled
                }
                try {
                    // States: 1 change started, 2 done, 3 start failed, then always 0 (idle) from
                    // finally.
                    notifyState(1);
                    if (mNewAddress == null) {
                        stopServers(); //no address - just stop. Nothing left to do
                    } else {
                        if (mSocketServers.size() > 0) {
                            InetAddress uns_iaddr = mSocketServers.elementAt(0).mNetworkInterface.getIpAddress(); //get old
                            InetAddress new_addr = mNewAddress.getIpAddress();
                            // A null on either side counts as a change and forces a restart. An
                            // unchanged address keeps the running servers and still reports 2.
                            if (uns_iaddr == null || new_addr == null || !uns_iaddr.equals(new_addr)) {
                                //if the address has changed then stop the servers
                                stopServers();
                                //start the new servers
                                startServers();
                            }
                        } else {
                            //servers not running - just start
                            startServers();
                        }
                    }
                    notifyState(2);
                } catch (IOException e) {
                    Log.e(TAG,"Failed to start socket server!");
                    notifyState(3);
                } finally {
                    // Cleared after every handled address-change message; a queued message whose
                    // address is no longer the stored one is skipped above.
                    mNewAddress = null;
                    mLock.unlock();
                    notifyState(0);
                }
            } else if (msg.what == 2) { //server init
                try {
                    // States: 5 init started, 6 done, -1 init failed, then always 0.
                    notifyState(5);
                    initPriv();
                    notifyState(6);
                } catch (IOException e) {
                    notifyState(-1);
                } finally {
                    notifyState(0);
                }
            } else if (msg.what == 3) { //server shutdown
                try {
                    notifyState(7);
                    shutdownPriv();
                } finally {
                    notifyState(8);
                }
            }
        }
    }

    void notifyState(int state) {
        mServerState = state;
        if (mParent != null) {
            mParent.notifyServerState(state);
        } //just discard state messages to a killed parent
    }

    private Vector<SocketServer> mSocketServers   = new Vector<SocketServer>();
    private ServerIntfc mParent = null;
    private ServerContext mServerContext = new ServerContext();
    private volatile int mServerState = 4;  //which condition we are in
    private final Lock mLock = new ReentrantLock(); //for protecting mNewAddress changes
    private NetworkInterface mNewAddress = null;

}
