/*
 * An IOException that carries an integer error code, defaulting to 0, and sorts low-level network
 * failures into timeout, socket and generic cases. wrapExceptions returns an existing
 * RemoteServerException unchanged, ignoring the given error code. Socket, no-response and
 * malformed-chunk errors become ServerSocketException. Connect and socket timeouts, and SSL errors
 * whose message ends in "Connection timed out", become ServerTimeoutException. Anything else
 * becomes a plain RemoteServerException.
 */
package com.elrador.exceptions;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

import org.apache.http.MalformedChunkCodingException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

public class RemoteServerException extends IOException
{
  private static final long serialVersionUID = 1L;

  private final int errorCode;

  protected RemoteServerException(String s, Throwable cause, int errorCode)
  {
    super(s);
    this.errorCode = errorCode;
    
    // The cause is attached through initCause because the superclass is built without one. A null
    // cause is left unset.
    if (cause != null) {
      initCause(cause);
    }
  }
  
  public RemoteServerException(String s, int errorCode) {
    this(s, null, errorCode);
  }
  
  protected RemoteServerException(String s, Throwable cause) {
    this (s, cause, 0);
  }  

  public RemoteServerException(String s) {
    this(s, null, 0);
  }

  public int errorCode() {
    return this.errorCode;
  }

  public boolean isConnectivityIssue() {
    // The base type reports no connectivity issue.
    return false;
  }

  public static RemoteServerException wrapExceptions(String error, Exception e) {
    return wrapExceptions(error, e, 0);
  }
  
  public static RemoteServerException wrapExceptions(String error,
      Exception e, int errorCode) {
    
    if (e instanceof RemoteServerException) {
      return (RemoteServerException) e;
    } 
    
    else if (e instanceof SocketException) {
      return new ServerSocketException(error, e, errorCode);
    }

    else if (e instanceof NoHttpResponseException) {
      return new ServerSocketException(error, e, errorCode);
    }

    else if (e instanceof MalformedChunkCodingException) {
      return new ServerSocketException(error, e, errorCode);
    }

    else if (e instanceof ConnectTimeoutException) {
      return new ServerTimeoutException(error, e, errorCode);
    }

    else if (e instanceof SocketTimeoutException) {
      return new ServerTimeoutException(error, e, errorCode);
    }
    
    else if ((e instanceof SSLException) && 
        (e.getMessage() != null) && 
        (e.getMessage().endsWith("Connection timed out"))) {
      return new ServerTimeoutException(error, e, errorCode);
    }

    // Give up and just build a vanilla RemoteServerException.
    else { 
      return new RemoteServerException(error, e, errorCode);
    }

  }
  
}
