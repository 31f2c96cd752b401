/*
 * Serves one client socket: init attaches its streams, SSL session and read timeout, and run loops
 * reading a header block, parsing and security-checking it, and dispatching it to the first
 * response handler that accepts it, until keep-alive ends or an error occurs. The request and
 * response Transactions and the header buffer are reused for every request on the connection and
 * cleared at the top of each loop. Bytes read past the end of the header are pushed back into the
 * input stream so handlers read the body from there.
 */
package com.motorola.httpserver.webserver;

import android.net.Uri;

import com.motorola.httpserver.handlermanager.ResponseHandler;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.flash.FlashResponseHandler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.text.ParseException;

import javax.net.ssl.SSLSocket;

public class Connection implements Runnable {

    private static final byte[]        FLASH_POLICY_REQUEST = {'<', 'p', 'o', 'l', 'i', 'c', 'y', '-', 'f', 'i', 'l', 'e', '-', 'r', 'e', 'q', 'u', 'e', 's', 't', '/', '>', 0};

    Socket                             client               = null;
    private PushbackInputStream        pis                  = null;
    private DataOutputStream           dos                  = null;
    private IResponseHandler[]         mResponseHandlers    = null;
    private boolean                    mSSL                 = false;
    private SocketServer               mSocketServer        = null;
    private final Transaction          mRequest             = new Transaction();
    private final Transaction          mResponse            = new Transaction();
    private byte[]                     mBuffer              = null;
    private ServerContext              mContext;
    
    /**
     * Handlers are built once per Connection, and the header buffer takes the server's default
     * buffer size, the same size used for the pushback capacity in init, so any leftover part of a
     * full buffer can be unread.
     */
    public Connection(ServerContext context) {
    	mContext = context;
        createResponseHandlers();
        mRequest.setResponse(mResponse);
        mBuffer = new byte[mContext.getDefaultBufferSize()];
    }
    
    public void init(Socket client, SocketServer socketServer, boolean ssl, int timeout) {
        this.client        = client;
        this.mSocketServer = socketServer;
        mSSL               = ssl;
        
        try {
            pis = new PushbackInputStream(this.client.getInputStream(), mContext.getDefaultBufferSize());
            dos = new DataOutputStream(this.client.getOutputStream());
            mRequest.setInputStream(pis);
            mResponse.setDataOutputStream(dos);
            // The session is attached only when the SSL flag is set and the socket really is an
            // SSLSocket; otherwise the request's session is set to null.
            if (mSSL && SSLSocket.class.isInstance(client)) {
            	SSLSocket socket = (SSLSocket)client;
            	mRequest.setSSLSession(socket.getSession());
            } else
            	mRequest.setSSLSession(null);
            // With a timeout set, a blocked read throws SocketTimeoutException, an IOException,
            // which run treats as a failed request and closes the connection.
            this.client.setSoTimeout(timeout);
        }
        catch(Exception e){
            Log.e("Connection", e.toString());
            try {
            	this.client.close();
            }
            catch (Exception e1) {
                Log.e("Connection", e1.toString());
            }
        }
    }

    /*
     * serve requests from the client until the connection is no longer
     * kept alive, then close it
     */
    @Override
    public void run() {
        boolean            done      = false;
        boolean            good      = true;
        int                secret    = 0;
        
        // make a base URI
    	StringBuilder      sb        = new StringBuilder(128);
    	
    	sb.append((mSSL ? "https" : "http")).append("://").append(mSocketServer.mNetworkInterface.getHostAddress()).append(":").append(mSocketServer.mPort);
    	Uri URIBase = Uri.parse(sb.toString());
    	
        while(!done) {
        	mResponse.clear();
        	mRequest.clear();
        	
            mRequest.setBaseUri(URIBase);
            mRequest.setNetworkInterface(mSocketServer.mNetworkInterface);
            
            try {
                readRequestAndHeaders(mRequest);
                // Flash policy requests skip both parsing and the security check, which leaves
                // secret at whatever an earlier request on this connection set.
                if (!mRequest.flashRequestPolicy()) {
                	/*
                	 * don't need to parse flash policy files
                	 */
	                Parser.parseRequest(mRequest);
 	                secret = com.motorola.httpserver.webserver.security.SecurityManager.getInstance().processRequest(mRequest);
                }
            } catch (ParseException pe) {
                Log.e("Connection", "Request parse failure: " + pe.getMessage());
                mResponse.setKeepAlive(false);
                good = false;
            } catch (IOException e) {
                mResponse.setKeepAlive(false);
                good = false;
            }

            // A nonzero security result skips handler dispatch entirely; nothing is written here
            // and the response's keep-alive flag alone decides whether the loop goes on.
            if (good && secret == 0) {
	            int  idx          = 0;
	            boolean handlerFound = false;
	            
	            // hand off for processing
	            while (!handlerFound && idx < mResponseHandlers.length) {
	            	// Handlers are tried in creation order, so the Flash handler, when enabled,
	            	// sees each request first and DefaultResponseHandler sees it last.
	            	if (mResponseHandlers[idx].canHandleRequest(mRequest)) {
	            		handlerFound = true;
	            	}
	            	else
	            		idx++;
	            }
	            if (handlerFound) {
	            	try {
	            		mResponseHandlers[idx].handleRequest(mRequest);
	            	}
	            	catch (UnsupportedOperationException iae) {
	                    Log.e("Connection", "Exception during processing: " + iae.toString());
	                    // Only UnsupportedOperationException is turned into a 405 reply followed
	                    // by closing the connection.
	                    good = false;
	            	}
	            	if (!good) {
	                    try {
	                        IResponseHandler.sendError(mContext, mResponse, HttpCode.METHOD_NOT_ALLOWED);
	                    } catch (IOException e) {
	                        Log.e("Connection", "Unabled to send response!");
	                    }
	                    mResponse.setKeepAlive(false);
	            	}
	            }
	            else {
	            	// No handler accepted the request, so a 400 is sent and the connection is
	            	// closed.
	            	Log.e("Connection", "Unknown reqeust, no handler");
	            	try {	    
	                    IResponseHandler.sendError(mContext, mResponse, HttpCode.BAD_REQUEST);
	            	} catch (IOException e) {
	            	    Log.e("Connection", "Unabled to send response!");
	            	}
	                mResponse.setKeepAlive(false);
	                good = false;
	            }
            }
            
            // Any failure, or a response without keep-alive, closes input, output and socket in
            // that order and ends the loop.
            if (!mResponse.getKeepAlive() || !good) {
                try {
                    if (pis != null) {
                        pis.close();
                        pis = null;
                    }
                    if (dos != null) {
                        dos.close();
                        dos = null;
                    }
                    if (client != null) {
                        client.close();
                    }
                }
                catch (Exception e) {
                    Log.e("Connection", "Exception during close: " + e.getMessage());
                }
                done = true;
            } 
        }
        /*
         * Closed the socket so that gets set to null or nobody can
         * even find us anymore.
         */
        mSocketServer.removeConnection(this);
        client = null;
    }

	private void createResponseHandlers() {
		int       idx       = 0;
		boolean   efp       = mContext.getFlashPolicyEnabled();
		
		// Two slots, plus one when Flash policy serving is enabled, so idx ends equal to the array
		// length.
		mResponseHandlers = new IResponseHandler[(2 + (efp ? 1 : 0))];
		
		if (efp) {
			mResponseHandlers[idx++] = new FlashResponseHandler(mContext);
		}
		mResponseHandlers[idx++] = new ResponseHandler(mContext);
		mResponseHandlers[idx++] = new DefaultResponseHandler(mContext);
		
		for (int i = 0; i < idx; i++) {
			mResponseHandlers[i].init();
		}
	}
    
    private void readRequestAndHeaders(Transaction req) throws IOException {
    	boolean             found     = false;
    	boolean             good      = true;
    	int                 check     = 0;
        PushbackInputStream pis       = req.getInputStream();
        int                 offset    = 0;
        int                 br        = 0;
        boolean             firstTime = true;
        int                 bufferSize = mContext.getDefaultBufferSize();

		// Each read appends after the previous one until the header end is found, the stream ends
		// or the buffer is full.
		while (br != -1 && ((bufferSize - offset) > 0) && !found) {
			br = pis.read(mBuffer, offset, (bufferSize - offset));
			if (firstTime) {
				/* a flash policy request has no HTTP headers, so it is
				 * recognized by comparing the start of the first read
				 */
				for (int i = 0; i < FLASH_POLICY_REQUEST.length && good; i++) {
					if (mBuffer[i] == FLASH_POLICY_REQUEST[i])
						good = true;
					else
						good = false;
				}
				// On a match, found is set and the header scan below is skipped, since
				// flashRequestPolicy is now true.
				if (good) {
					req.setFlashRequestPolicy(true);
					found = true;
				}
				firstTime = false;
			}
			if (br != -1 && !req.flashRequestPolicy()) {
				offset += br;
				for (int i = 0; i < offset && !found; i++) {
					// check holds the last four bytes scanned as a big-endian int, shifting older
					// bytes out, so it equals 0x0d0a0d0a exactly when the bytes just seen are CR
					// LF CR LF.
					check = (check << 8) | (0xff & mBuffer[i]);
					if (check == 0x0d0a0d0a) {
						/*
						 * we have found the end of the header
						 */
						found = true;
						// For example, with offset 100 and the final LF at i 57, ksize is 58, so
						// those bytes including the blank line become the header array, and psize
						// 42 bytes starting at index 58 are unread so the next read returns them
						// first.
						int ksize = i + 1;
						int psize = (offset - i) - 1;

						if (ksize > 0) {
							req.setRequestHeaderArray(mBuffer, ksize);
						}
						if (psize > 0) {
							pis.unread(mBuffer, (i + 1), psize);
						}
					}
				}
			}
		}
		// Reaching end of stream without a complete header throws IOException, which run treats as
		// a failed request; a client that closed before sending anything throws without the log
		// line.
		if (br == -1 && !found) {
			if (offset > 0)
				Log.e("Connection", "Failed to locate end of HEADER marker in read data!");
			throw new IOException();
		}
	}

}
