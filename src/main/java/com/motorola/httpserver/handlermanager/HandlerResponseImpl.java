/*
 * Exposes one response Transaction to handlers as a HandlerResponse, pooled and reset by init for
 * each request. Header setters replace any header of the same name. mIsCommitted makes sure the
 * status and headers go out once, through either flushBuffer or getOutputStream. When the
 * transaction uses transfer encoding, both paths first add a chunked Transfer-Encoding header and
 * clear chunk termination.
 */
package com.motorola.httpserver.handlermanager;

import com.motorola.httpserver.handlers.HandlerOutputStream;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.HttpCode;
import com.motorola.httpserver.webserver.IResponseHandler;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class HandlerResponseImpl implements HandlerResponse {
   private Transaction mResponse;
   private HandlerOutputStream mBos;
   private PrintWriter mPW;
   boolean mIsCommitted;
   private ServerContext mServerContext;

   public HandlerResponseImpl(final ServerContext context) {
      mResponse = null;
      mBos = null;
      mPW = null;
      mIsCommitted = false;
      mServerContext = context;
   }

   /**
    * Clears the stream and the committed flag left over from the previous request that used this
    * pooled object.
    */
   public void init(Transaction trns) {
      mResponse = trns;
      mBos = null;
      mPW = null;
      mIsCommitted = false;
   }

   public void sendError(int statusCode) throws IOException {
      // A status number that HttpCode does not know sends nothing and throws nothing.
      HttpCode code = HttpCode.code(statusCode);
      if (code != null)
         IResponseHandler.sendError(mServerContext, mResponse, code);
   }

   public void sendError(int statusCode, String message) throws IOException {
      HttpCode code = HttpCode.code(statusCode);
      if (code != null)
         IResponseHandler.sendError(mServerContext, mResponse, code, message);
   }

   public void setDateHeader(String name, long date) {
      Date d = new Date(date);
      if (mResponse.getHeaders().hasHeader(name))
         mResponse.getHeaders().removeHeader(name);
      // The time is written in the server's own format through getTimeString.
      mResponse.addHeader(name, mServerContext.getTimeString(d));
   }

   public void setHeader(String name, String value) {
      if (mResponse.getHeaders().hasHeader(name))
         mResponse.getHeaders().removeHeader(name);
      mResponse.addHeader(name, value);
   }

   public void setStatus(int statusCode) {
      mResponse.setHttpStatusCode(HttpCode.code(statusCode));
   }

   public void flushBuffer() throws IOException {
      Log.v("HttpResponse", "flushBuffer");
      if (mPW != null)
         mPW.flush();
      // On the first call this sends the status and headers through sendResponseStatic. Later
      // calls only flush.
      if (mIsCommitted == false) {
         if (mResponse.transferEncoding()) {
            setHeader("TRANSFER-ENCODING", "chunked");
            mResponse.setChunkTerminate(false);
         }
         IResponseHandler.sendResponseStatic(mResponse);
         mIsCommitted = true;
      }
   }

   public HandlerOutputStream getOutputStream() throws IOException {
      if (mPW != null)
         throw new IOException("Writer all ready in use");
      // The first call sends the headers and wraps the data stream; later calls return the same
      // stream. Headers set after the first call are still added to the transaction, but the
      // headers have already been sent.
      if (mBos == null) {
         if (mIsCommitted == false) {
            if (mResponse.transferEncoding()) {
               setHeader("TRANSFER-ENCODING", "chunked");
               mResponse.setChunkTerminate(false);
            }
            IResponseHandler.sendHeadersStatic(mResponse);
            mIsCommitted = true;
         }
         mBos = new HandlerOutputStream(mResponse.getDataOutputStream(), mResponse.transferEncoding());
      }
      return mBos;
   }

   public void setContentLength(long length) {
      String cl = String.valueOf(length);
      if (mResponse.getHeaders().hasHeader("CONTENT-LENGTH"))
         mResponse.getHeaders().removeHeader("CONTENT-LENGTH");
      mResponse.addHeader("CONTENT-LENGTH", cl);
   }

   public void setContentType(String type) {
      if (mResponse.getHeaders().hasHeader("CONTENT-TYPE"))
         mResponse.getHeaders().removeHeader("CONTENT-TYPE");
      mResponse.addHeader("CONTENT-TYPE", type);
   }
}
