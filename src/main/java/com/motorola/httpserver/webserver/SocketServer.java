/*
 * Accepts plain TCP or TLS connections on one address and port, screens each client and hands
 * accepted sockets to pooled Connection objects that are queued as jobs on the ServerContext.
 * Either init or initSSL must run before run: both read settings from the context, fill the
 * Connection pool once and bind a server socket whose accept gives up after a timeout. The run
 * loop, terminate and removeConnection share the list of live connections under one lock. For TLS,
 * a root certificate from the app assets and a per-address server keystore in the app files
 * directory feed the key manager factory.
 */
package com.motorola.httpserver.webserver;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.motorola.httpserver.net.NetworkInterface;
import com.motorola.httpserver.utility.Cache;
import com.motorola.httpserver.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class SocketServer implements Runnable
{
	private ServerSocket mServerSocket = null;
	private SSLServerSocket mSSLServerSocket = null;
	
	/**
	 * Volatile so that terminate, running on another thread, is seen by the run loop's next check.
	 */
	private volatile boolean mExit = false;

	/**
	 * These defaults stay in force whenever the matching ServerContext getter returns 0, as
	 * initSettings shows.
	 */
	int mPort = 8080;
	int mBacklog = 5;
	int mConnectionInactiveTimeout = 10000;
	int mServerSocketInactiveTimeout = 3000;
	int mMaxConnections = 20;
	boolean mSSL = false;

	NetworkInterface mNetworkInterface = null;
	
	private ServerContext mContext;
	private Cache<Connection> mConnectionCache = null;
	
	private SSLServerSocketFactory mSSLServerSocketFactory;
	private SSLContext mSSLContext;
	private KeyManagerFactory mKeyManagerFactory;

	private final ReentrantLock mLock = new ReentrantLock();
	/**
	 * Holds connections handed to the context and not yet removed; guarded by mLock in run,
	 * terminate and removeConnection.
	 */
	private Vector<Connection> mCurrentConnections = new Vector<Connection>();


	/**
	 * Initialize this socket server based on the given server context and network interface....
	 */
	public void init(NetworkInterface ni, ServerContext context) throws IOException
	{
		mContext = context;
		mNetworkInterface = ni;
		
		InetAddress addr = ni.getIpAddress();
		// Fails before any setting is read or socket created, so the server stays unbound.
		if(addr == null) throw new IOException("Network Interface Address is null!");
		
		initSettings();

		mSSL = false;

		// The pool is built only once per instance; a later init or initSSL keeps the existing
		// Connections and count, e.g. 20 built from the first context.
		if( mConnectionCache == null )
		{
			mConnectionCache = new Cache<Connection>();
			
			for( int j = 0; j < mMaxConnections; j++)
			{
				mConnectionCache.addCacheEntry( new Connection(mContext) );
			}
		}

		mServerSocket = new ServerSocket();
		// Set before bind so the port can be bound again while earlier connections on it are still
		// closing.
		mServerSocket.setReuseAddress(true);
		// Makes accept throw after this many milliseconds (3000 by default), letting the run loop
		// recheck mExit.
		mServerSocket.setSoTimeout(mServerSocketInactiveTimeout);
		mServerSocket.bind(new InetSocketAddress(addr, mPort), mBacklog);
	}

	/**
	 * Initialize this SSL socket server based on the given server context and network interface....
	 */
	public void initSSL(NetworkInterface ni, ServerContext context) throws Exception
	{
		mContext = context;
		mNetworkInterface = ni;
		
		InetAddress addr = ni.getIpAddress();
		if(addr == null) throw new IOException("Network Interface Address is null!");
		
		initSettings();

		mSSL = true;
		
		if( mConnectionCache == null )
		{
			mConnectionCache = new Cache<Connection>();
			
			for( int j = 0; j < mMaxConnections; j++)
			{
				mConnectionCache.addCacheEntry( new Connection(mContext) );
			}
		}

		// Must come before the socket is created because it fills mSSLServerSocketFactory.
		setupSSL(addr);
		
		mSSLServerSocket = (SSLServerSocket)mSSLServerSocketFactory.createServerSocket();
		mSSLServerSocket.setReuseAddress(true);
		mSSLServerSocket.setSoTimeout(mServerSocketInactiveTimeout);
		mSSLServerSocket.bind(new InetSocketAddress(addr, mPort), mBacklog);
	}


	private void initSettings()
	{
		// Zero means unset: a port of 0 keeps 8080, while 8443 replaces it.
		if( mContext.getPort() != 0 ) mPort = mContext.getPort();
		if( mContext.getBacklog() != 0 )mBacklog = mContext.getBacklog();
		if( mContext.getConnectionTimeout() != 0 ) mConnectionInactiveTimeout = mContext.getConnectionTimeout();
		if( mContext.getMaxConnections() != 0) mMaxConnections = mContext.getMaxConnections();
		if( mContext.getSocketServerConnectionTimeout() != 0 )mServerSocketInactiveTimeout = mContext.getSocketServerConnectionTimeout();

	}


	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if( mSSLServerSocket != null ) mSSLServerSocket.close();
			if( mServerSocket != null ) mServerSocket.close();
		}
		finally
		{
			super.finalize();
		}
	}




	/**
	 * Main thread loop...
	 * Listens for connections and adds them for execution....
	 */
	public void run()
	{
		Connection connection = null;

		while( !mExit )
		{
			try
			{
				// A pooled Connection is taken before accept blocks; every path that doesn't queue
				// it returns it to the pool.
				connection = mConnectionCache.getEntry();

				Socket client;
				if( mSSL == true ) client = mSSLServerSocket.accept();
				else client = mServerSocket.accept();
				
				// A rejected client gives its Connection back to the pool and its socket is closed
				// at once.
				if( true == checkClient(client) )
				{
					connection.init(client, this, mSSL, mConnectionInactiveTimeout);

					mContext.addJob(connection);
					
					// Tracked after queuing so that terminate can close this client's socket.
					mLock.lock();
					try { mCurrentConnections.add(connection); }
					finally { mLock.unlock(); }
				}
				else
				{
					mConnectionCache.releaseEntry(connection);
					client.close();
				}
			}
			catch(Exception e)
			{
				// Also reached on each accept timeout, so the unused entry goes back every
				// iteration; errors are logged only once mExit is set.
				mConnectionCache.releaseEntry(connection);
				if(mExit) Log.e("SocketServer", e.toString());
			}
		}
	}
	
	
	/**
	 * Closes all current connections and the server sockets, and stops the main loop...
	 */
	public void terminate()
	{
		mLock.lock();
		try
		{
			Enumeration<Connection> e = mCurrentConnections.elements();
			while (e.hasMoreElements())
			{
				Connection con = e.nextElement();
				if( con.client != null)
				{
					if(mServerSocket != null) con.client.shutdownInput();

					con.client.close();
				}
			}

			// Set before the server sockets close, so the accept that fails from that close ends
			// in the catch and the loop then stops.
			mExit = true;
			
			if( mSSLServerSocket != null ) mSSLServerSocket.close();
			if( mServerSocket != null ) mServerSocket.close();

		}
		catch(IOException e)
		{
			Log.e("SocketServer", e.toString());
			Log.w("SocketServer", "Failed to close all connections!");
		}
		finally
		{
			mLock.unlock();
		}
	}


	/**
	 * Removes a finished connection and returns it to the connection cache...
	 */
	public void removeConnection(Connection con)
	{
		mLock.lock();
    	// Logs when the connection is not in the list, but the entry is still released to the pool
    	// afterwards, outside the lock.
    	try { if( mCurrentConnections.remove(con) != true) Log.e("SocketServer","Failed to locate connection for removal!"); }
		finally { mLock.unlock(); }
		
		mConnectionCache.releaseEntry(con);
	}
	
	
	//===========================================================
	// Create SSL context, key manager and server socket factory...
	//===========================================================
	private void setupSSL(final InetAddress addr) throws Exception
	{
		// The keystore password opens both the CA and server keystores; the certificate password
		// unlocks the key entry for the key manager.
		final char[] ksPass = mContext.getSslKeystorePassword().toCharArray();
		final char[] ctPass = mContext.getCertificatePassword().toCharArray();

		// Create the SSL Context...
		mSSLContext = SSLContext.getInstance("TLS");
		
		// Create the Key Manager.
		mKeyManagerFactory = KeyManagerFactory.getInstance("X509");
			
		// The root CA is read first because generating a new server keystore needs it.
		Certificate rootcrt = this.readRootCA(ksPass);
		initServerCert(addr, ksPass, ctPass, rootcrt);

		// createkeymanager...
		mSSLContext.init(mKeyManagerFactory.getKeyManagers(), null, null);

		// Create server factory
		mSSLServerSocketFactory = mSSLContext.getServerSocketFactory();

	}

	/**
	 * Loads the PKCS12 asset through the Bouncy Castle "BC" provider and returns the certificate
	 * under the fixed alias, or null if that alias is absent.
	 */
	Certificate readRootCA(char[] kestorePasswd) throws Exception
	{
		KeyStore keystore = null;
		keystore = KeyStore.getInstance("PKCS12", "BC");
		InputStream is = mContext.getAppContext().getAssets().open("ca_cert.p12");
		try{ keystore.load(is, kestorePasswd); }
		finally { if(is != null) is.close(); }

		return keystore.getCertificate("Motorola SSL CA");
	}


	void initServerCert(final InetAddress addr, char[] kestorePasswd, char[] certPasswd, Certificate rootCA) throws Exception
	{
		StringBuilder sb = new StringBuilder(128);

		String kfilename = addr.getHostAddress().replaceAll("\\.", "_");
		sb.append(mContext.getAppContext().getFilesDir());
		// Adds a separator only when the files directory path lacks a trailing slash.
		if( sb.charAt( sb.length()-1 ) != '/') sb.append('/');
		sb.append(kfilename).append(".bks");

		// The device ID is passed into the generated server keystore...
		final TelephonyManager tm = (TelephonyManager)mContext.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		final String deviceId = tm.getDeviceId();

		KeyStore keystore = KeyStore.getInstance("BKS", "BC");

		File kfile = new File(sb.toString());
		// An existing keystore for this address is reused; otherwise a new one is generated with a
		// validity window from the context's days past and future, saved to that file and then
		// used.
		if(kfile.exists())
		{
			FileInputStream fis = new FileInputStream(kfile);
			try{ keystore.load(fis, kestorePasswd); }
			finally { if(fis != null) fis.close(); }
			mKeyManagerFactory.init(keystore, certPasswd);
		}
		else
		{
			SSLCertificates.createServerKeystore(keystore, 
					addr, 
					kestorePasswd,
					certPasswd,
					mContext.getDefaultServerCAGoodForDaysPast(),
					mContext.getDefaultServerCAGoodForDaysFuture(),
					rootCA,
					deviceId);

			FileOutputStream sout = new FileOutputStream(sb.toString());
			try{ keystore.store(sout, kestorePasswd); }
			finally { if(sout != null) sout.close(); }

			mKeyManagerFactory.init(keystore, certPasswd);
		}
	}


	boolean checkClient(Socket client) throws IOException
	{
		boolean ret = true;

		if( client == null)
		{
			ret = false;
		}
		else if( mContext.getAllowLocalConnections()  != true)
		{
			InetSocketAddress sa = (InetSocketAddress)client.getRemoteSocketAddress();
			if( sa != null)
			{
				InetAddress ca = sa.getAddress();
				if( ca != null)
				{
					ret = true;
                    Enumeration<java.net.NetworkInterface> nets = java.net.NetworkInterface.getNetworkInterfaces();
                    if( nets != null )
                    {
                            for(java.net.NetworkInterface netint : Collections.list(nets))
                            {
                                    Enumeration<InetAddress> ias = netint.getInetAddresses();
                                    for(InetAddress ia : Collections.list(ias))
                                    {
                                            if(ia.equals(ca))
                                            {
                                                    ret = false;
                                            }
                                    }
                            }
                    }
					
					if(ret == false)
					{
						Log.e("SocketServer", "Local clients NOT ALLOWED!");
					}
				}
			}
		}

		return ret;
	}


}
