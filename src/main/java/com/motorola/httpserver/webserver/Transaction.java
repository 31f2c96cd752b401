package com.motorola.httpserver.webserver;

import android.net.Uri;

import com.motorola.httpserver.net.NetworkInterface;
import com.motorola.httpserver.webserver.security.Session;

import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.util.List;

import javax.net.ssl.SSLSession;

/**
* A transaction is a representation of either a 
* request or a response of an HTTP session.
*/
public class Transaction
{
	private int mHttpVersionMajor = 1;

	private int mHttpVersionMinor = 1;
	
	private Headers mHeaders;

	private boolean mKeepAlive = true;

	private NetworkInterface mNetworkInterface = null;

	private RequestType mRequestType = RequestType.UNKNOWN;

	private Uri mURI = null;
	
	private Transaction mResponse = null;
		
	private List<Cookie> mCookies = null;

	private boolean mFlashRequestPolicy = false;
			
	private Session mSession = null;
	
	private Uri mBaseUri = null;
	
	private Transaction mRequest = null;

	private HttpCode mHttpStatus = HttpCode.OK;

	private int mBeginRange = 0;
	
	private int mEndRange = 0;
	
	private boolean mFileFlag = false;
	
	private String mAbsFilePath = null;
	
	private long mLastModified = 0;
		
	private byte[] mRequestHeaderArray = null;
	
	private PrintWriter mBodyPrintWriter = null;
	
	private PushbackInputStream mPIS = null;	

	private DataOutputStream mDOS = null;
	
	private SSLSession mSSLSession = null;
	
	private boolean mDefaultHeaderFlag = false;
	
	private boolean mResponseSent = false;

	private boolean mTransferEncoding = false;

	private boolean mChunkTerminate = true;
	
	/**
	 * Package-private constructor....
	 */
	Transaction(){ mHeaders = new Headers(); }

	
	/**
	 * Returns the HTTP major version.
	 * @return the HTTP major version.
	 */
	public int getHttpMajorVer(){ return mHttpVersionMajor; }

	/**
	 * Sets the HTTP major version.
	 * @param ver the HTTP major version.
	 */
	public void setHttpMajorVer(int ver) { mHttpVersionMajor = ver; }

	/**
	 * Returns the HTTP minor version.
	 * @return the HTTP minor version.
	 */
	public int getHttpMinorVer(){ return mHttpVersionMinor; }

	/**
	 * Sets the HTTP minor version.
	 * @param ver the HTTP minor version.
	 */
	public void setHttpMinorVer(int ver) { mHttpVersionMinor = ver; }

	/**
	 * Recovers all the headers.
	 * @return all the headers.
	 */
	public Headers getHeaders() { return mHeaders; }
	
	/**
	 * Adds or replaces a header.
	 * @param header the header name.
	 * @param value the header value.
	 */
	public void addHeader(String header, String value) {mHeaders.addHeader(header, value); }
	
	/**
	 * Removes a header.
	 * @param header the header name.
	 */
	public void removeHeader(String header){mHeaders.removeHeader(header);}

	public boolean getKeepAlive() { return mKeepAlive; }
	
	public void setKeepAlive(boolean ka) { mKeepAlive = ka; }

	public NetworkInterface getNetworkInterface() { return mNetworkInterface; }
	
	public void setNetworkInterface(NetworkInterface in) { mNetworkInterface = in; }

	/**
	 * Gets the request type.
	 * @return the request type.
	 */
	public RequestType getRequestType() { return mRequestType; }

	/**
	 * Sets the request type.
	 * @param rt the request type.
	 */
	public void setRequestType(RequestType rt) { mRequestType = rt; }

	/**
	 * Returns the request resource.
	 * @return the request resource.
	 */
	public Uri getUri() { return mURI; }

	/**
	 * Sets the request resource.
	 * @param u the request resource.
	 */
	public void setUri(String u) { mURI = Uri.parse(u); }
	
	/**
	 * Returns the response object.
	 * @return the response object.
	 */
	public Transaction getResponse() { return mResponse; }

	/**
	 * Sets the response object.
	 * @param r the response object.
	 */
	public void setResponse(Transaction r)
	{
		mResponse = r;
		if(mResponse != null) mResponse.setRequest(this);
	}
	
	public void setRequestHeaderArray(byte rha[], int size)
	{
		mRequestHeaderArray = new byte [size];
		System.arraycopy(rha, 0, mRequestHeaderArray, 0, size);
	}
	
	public byte [] getRequestHeaderArray() 
	{ 
		byte[] ret = new byte [ mRequestHeaderArray.length ];
		System.arraycopy(mRequestHeaderArray, 0, ret, 0, mRequestHeaderArray.length);
		return ret; 
	}
	
	/**
	 * Sets the list of cookies
	 * @param cookies list of cookies
	 */
	public void setCookies(List<Cookie> cookies)
	{
		mCookies = cookies;
	}
	
	/**
	 * Returns the list of cookies
	 * @return list of cookies
	 */
	public List<Cookie> getCookies()
	{
		return mCookies;
	}
	
	/**
	 * Returns the Flash Request Policy flag
	 * @return the flag
	 */
	public boolean flashRequestPolicy()
	{
		return mFlashRequestPolicy;
	}
	
	/**
	 * Sets the Flash Request Policy flag
	 * @param value flag
	 */
	public void setFlashRequestPolicy(boolean value)
	{
		mFlashRequestPolicy = value;
	}
	
	/**
	 * Sets the servlet session 
	 * @param ses servlet session
	 */
	public void setSession(Session ses)
	{
		mSession = ses;
	}
	
	/**
	 * Returns the base URI of this transaction
	 * @return Returns the base URI of this transaction
	 */
	public Uri getBaseUri()
	{
		return mBaseUri;
	}

	/**
	 * Sets the base URI of this transaction
	 * @param b Sets the base URI of this transaction
	 */
	public void setBaseUri(Uri b)
	{
		mBaseUri = b;
	}
	
	/**
	 * Gets the request that generated this response
	 * @return request that generated this response
	 */
	public Transaction getRequest()
	{
		return mRequest;
	}
	
	/**
	 * Sets the request that generated this response
	 * @param r request that generated this response
	 */
	public void setRequest(Transaction r)
	{
		mRequest = r;
	}
	
	public HttpCode getHttpStatusCode()
	{
		return mHttpStatus;
	}
	
	public void setHttpStatusCode(HttpCode code)
	{
		mHttpStatus = code;
	}

	public boolean getFileFlag() { return mFileFlag; }
	public void setFileFlag(boolean ff) { mFileFlag = ff; }

	public String getAbsoluteFilePath() { return mAbsFilePath; }
	public void setAbsoluteFilePath(String fp) { mAbsFilePath = fp; }

	public void setLastModified(long time) { mLastModified = time; }
	public long getLastModified() { return mLastModified; }
	
	public PrintWriter getBodyPrintWriter() 
	{
		PrintWriter writer;
		
		if( mDOS == null ) writer = null;
		else
		{
			mBodyPrintWriter = new PrintWriter(mDOS);
			writer = mBodyPrintWriter;
		}
		
		return writer;
	}
	
	public void setInputStream(PushbackInputStream pis) { mPIS = pis;}
	
	public void setDataOutputStream(DataOutputStream dos) { mDOS = dos;}
	
	public PushbackInputStream getInputStream() { return mPIS; }
	
	public DataOutputStream getDataOutputStream() { return mDOS; }
	
	public void setSSLSession(SSLSession ses) { mSSLSession = ses; }

	public SSLSession getSSLSession() { return mSSLSession; }
	
	public void setDefaultHeaderFlag(boolean flag) { mDefaultHeaderFlag = flag; }
	
	public boolean defaultHeaderFlag() { return mDefaultHeaderFlag; }
	
	public boolean getResponseSent() { return mResponseSent; }
	
	public void setResponseSent(boolean val) { mResponseSent = val; }
	
	public boolean transferEncoding() { return mTransferEncoding; }

	public void setChunkTerminate(boolean val) { mChunkTerminate = val; }

	public void clear()
	{
		mHttpVersionMajor = 1;
		mHttpVersionMinor = 1;
		mHeaders.clear();
		mKeepAlive = true;
		mNetworkInterface = null;
		mRequestType = RequestType.UNKNOWN;
		mURI = null;
		mCookies = null;
		mFlashRequestPolicy = false;
		mSession = null;
		mBaseUri = null;
		mHttpStatus = HttpCode.OK;
		mBeginRange = 0;
		mEndRange = 0;
		mFileFlag = false;
		mAbsFilePath = null;
		mLastModified = 0;
		mRequestHeaderArray = null;
		mBodyPrintWriter = null;
		mDefaultHeaderFlag = false;
		mResponseSent = false;
		mTransferEncoding = false;
		mChunkTerminate = true;
	}
	
}
