/*
 * Holds the server's configuration defaults and the state its components share. Server fills in
 * the app context, preferences, asset manager, version string, time zone and thread pool during
 * its init sequence, so anything that reads those values depends on that sequence having run. Date
 * formatting and parsing go through one formatter shared by all threads, with access serialized on
 * this object. Server also submits each SocketServer to the pool through addJob.
 */
package com.motorola.httpserver.webserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * holds configuration and shared state for the server
 *
 */
public class ServerContext {
    /**
     * Default size, in bytes, for I/O buffers handed out through getDefaultBufferSize.
     */
    int         mDefaultBufferSize = 8192; //use 8k buffer
    String      mRootPath = null;
    int         mPort  = 8080;
    int         mSecurePort  = 8085;
    int         mBacklog = 5;
    int         mMaxConnections  = 20;
    int         mConnectionTimeout  = 10000;
    int         mSocketServerConnectionTimeout  = 3000; //3 seconds
    /**
     * Server's extractContent unpacks the archive into the app's files directory only when this
     * flag is true and mAssetZipArchive names an asset; with either unset, nothing is extracted.
     */
    boolean     mEnableAssetZipArchive = false;
    String      mAssetZipArchive = null;
    AssetManager mAmgr = null;                        //handle to app assets
    /**
     * One shared SimpleDateFormat, which is not thread-safe, so getTimeString and getDate
     * synchronize on this context. Day of month is not zero-padded.
     */
    SimpleDateFormat mFormatter = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss", Locale.ENGLISH);
    /**
     * Stays null until Server's initThreadPool creates a cached pool; Server's shutdownPriv calls
     * shutdownNow on it.
     */
    ExecutorService mExecutor = null;                 //handle to the thread pool
    SharedPreferences    mSettings = null;            //handle to server preferences
    Context     mAppContext = null;                   //the App Context
    /**
     * Set by Server's createServerString to os.name "/" os.version followed by a fixed product and
     * version suffix; null before init runs.
     */
    String      mServerVer = null;                    //A string describing Server and Host
    //Create central Timer
    final Timer mTimer = new Timer("SessionTimer");   //The single system Timer
    boolean mAllowLocalConnections = false;
    /*
     * Default security stuff
     */
    //TODO clear passwords
    String      mDefaultPage = "index.html";
    String      mLoginPage = "login.html";
    String      mLoginErrorPage  =  "loginError.html";
    String[]    mServerRealmToAuth = {"GET|POST|HEAD|OPTIONS|PROPFIND,^/$,0,0"};
    int         mSessionTimeout = 10;
    String[]    mServerUrlToHandler  = new String[0];
    boolean     mFlashPolicyEnabled  = false;
    String      mServerCacheControlDefaults  = ",-1,false,false,true,30";
    String[]    mServerCacheControlByType  =  new String[0];
    boolean     mDirectoryDefaultPage  = true;
    boolean     mDirectoryRead  = false;
    int         mContentExpiresDelta = 30; //days from now
    String  mSslKeystorePasswd = "<KEYSTORE_PASSWORD>";
    String  mCertificatePasswd = "<CERTIFICATE_PASSWORD>";
    int     mDefaultRootCAGoodForDaysPast = 18250;
    int     mDefaultRootCAGoodForDaysFuture = 18250;
    int     mDefaultServerCAGoodForDaysPast = 18250;
    int     mDefaultServerCAGoodForDaysFuture = 18250;

    public int getDefaultBufferSize() {
        return(mDefaultBufferSize);
    }

    /**
     * Server's initServerConfig throws IOException when this is null, which stops the init
     * sequence, so setRootPath must be called before Server's delayed init message runs.
     */
    public String getRootPath() {
        return(mRootPath);
    }

    public int getPort() {
        return(mPort);
    }

    public int getSecurePort() {
        return(mSecurePort);
    }

    public int getBacklog() {
        return(mBacklog);
    }

    public int getMaxConnections() {
        return(mMaxConnections);
    }

    public int getConnectionTimeout() {
        return(mConnectionTimeout);
    }

    public int getSocketServerConnectionTimeout(){
        return mSocketServerConnectionTimeout;
    }

    public String getServerVersionString() {
        return(mServerVer);
    }

    /**
     * Appends a literal " GMT" rather than formatting a zone, so the text is only correct once
     * Server's initDate has set the formatter to a zero-offset zone. Synchronized because the
     * shared SimpleDateFormat keeps internal state between calls.
     */
    public synchronized String getTimeString(Date d) {
        return(mFormatter.format(d) + " GMT");
    }

    /**
     * The single-argument parse reads from the start of the string and ignores trailing text, so
     * output of getTimeString, including its " GMT", parses back. The time is read in the
     * formatter's zone, and ParseException is thrown when the beginning does not match the
     * pattern.
     */
    public synchronized Date getDate(String d) throws ParseException {
        return(mFormatter.parse(d));
    }

    /**
     * Not synchronized; Server calls it first in its init sequence, before any socket server is
     * started.
     */
    public void setTimeZone(SimpleTimeZone tz) {
        mFormatter.setTimeZone(tz);
    }

    /**
     * Throws NullPointerException if the pool has not been created yet. Once shutdownNow has run,
     * the executor rejects new tasks with RejectedExecutionException.
     */
    public void addJob(Runnable command) throws NullPointerException, RejectedExecutionException {
        mExecutor.execute(command);
    }

    public Timer getSystemTimer() {
        return mTimer;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public boolean getAllowLocalConnections(){
        return mAllowLocalConnections;
    }

    public String getDefaultPage() {
        return(mDefaultPage);
    }

    public String getLoginPage() {
        return(mLoginPage);
    }

    public String getLoginErrorPage() {
        return(mLoginErrorPage);
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it are seen by every other
     * reader.
     */
    public String[] getServerRealmToAuth() {
        return(mServerRealmToAuth);
    }

    public int getSessionTimeout() {
        return(mSessionTimeout);
    }

    public String[] getServerUrlToHandler() {
        return(mServerUrlToHandler);
    }

    public boolean getFlashPolicyEnabled() {
        return(mFlashPolicyEnabled);
    }

    public String getServerCacheControlDefaults() {
        return(mServerCacheControlDefaults);
    }

    public String[] getServerCacheControlByType() {
        return(mServerCacheControlByType);
    }

    public boolean getDirectoryDefaultPage() {
        return(mDirectoryDefaultPage);
    }

    public boolean getDirectoryRead() {
        return(mDirectoryRead);
    }

    public int getContentExpiresDelta() {
        return(mContentExpiresDelta);
    }

    public String getSslKeystorePassword() {
        return(mSslKeystorePasswd);
    }

    public String getCertificatePassword() {
        return(mCertificatePasswd);
    }

    public int getDefaultServerCAGoodForDaysPast() {
        return(mDefaultServerCAGoodForDaysPast);
    }

    public int getDefaultServerCAGoodForDaysFuture() {
        return(mDefaultServerCAGoodForDaysFuture);
    }

    public void setRootPath(String path) {
        mRootPath = path;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public void setAllowLocalConnections(boolean allowed){
        mAllowLocalConnections = allowed;
    }

    /**
     * Set the URL to handler list
     *
     * @param serverUrlToHandler the list, or null for none
     */
    public void setServerUrlToHandler(String[] serverUrlToHandler) {
        // Replacing null with an empty array means callers can iterate the list without a null
        // check after using this setter.
        if (serverUrlToHandler != null) {
            mServerUrlToHandler = serverUrlToHandler;
        } else {
            // use an empty list when none is given
            mServerUrlToHandler = new String[0];
        }
    }
}
