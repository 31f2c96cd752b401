/*
 * Exposes one Transaction to handlers as a HandlerRequest. Instances are pooled, and init points
 * them at the next transaction. init also rebuilds a multi-valued parameter map from the query
 * string and, for url-encoded POSTs, from the body. The header, path and URI getters read the
 * current transaction directly.
 */
package com.motorola.httpserver.handlermanager;

import android.net.Uri;

import com.motorola.httpserver.handlers.HandlerInputStream;
import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.utility.Streams;
import com.motorola.httpserver.webserver.RequestType;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class HandlerRequestImpl implements HandlerRequest {

   private Transaction mTransaction;
   private Hashtable<String, String[]> mParameters;
   private HandlerInputStream mBis;
   private HandlerSessionImpl mSession;
   private ServerContext mServerContext;

   public HandlerRequestImpl(final ServerContext context) {
      mTransaction = null;
      mBis = null;
      mSession = null;
      mParameters = new Hashtable<String, String[]>();
      mServerContext = context;
   }

   /**
    * Must be called before any getter. Clearing the map drops the parameters of the previous
    * request that used this pooled object.
    */
   public void init(Transaction trns) {
      mTransaction = trns;
      mBis = new HandlerInputStream(mTransaction.getInputStream());
      mParameters.clear();
      parseParameters();
   }

   private void parseParameters() {
      Log.v("HttpRequest", "parseParameters");
      if (mTransaction != null) {
         Log.v("HttpRequest", "Parse query string");
         // The decoded query is checked only for presence. The still-encoded query is parsed, with
         // "+" turned into a space before percent-decoding, so "q=a+b%2B" gives "a b+".
         if (getQueryString() != null)
            parseQueryString(mTransaction.getUri().getEncodedQuery().replaceAll("\\+", " "));
         Log.v("HttpRequest", "Parse post data string");
         String contentType = getHeader("CONTENT-TYPE");
         // startsWith also accepts a content type that carries a charset suffix. Parsing reads the
         // body from mBis, so those bytes are used up before the handler runs.
         if (mTransaction.getRequestType() == RequestType.POST && contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parsePostData(getContentLength(), mBis);
         }
      }
   }

   private void parseQueryString(String queryString) {
      if (queryString != null && queryString.length() != 0) {
         // "a=1&a=2&b" gives a → ["1","2"] and b → [null]. "a=" also gives a → [null], because
         // split drops the trailing empty string. "a=1=2" splits into three parts and is only
         // logged.
         String[] params = queryString.split("\\&");
         for (String param : params) {
            String[] item = param.split("=");
            if (item.length == 2 && item[0] != null && item[1] != null)
               addParameter(Uri.decode(item[0]), Uri.decode(item[1]));
            else if (item.length == 1 && item[0] != null)
               addParameter(Uri.decode(item[0]), null);
            else
               Log.e("HttpRequest", "Invalid query parameter!");
         }
      }
   }

   private void parsePostData(int contentLength, HandlerInputStream is) {
      // getIntHeader returns 0 for a missing or non-numeric Content-Length, so only an explicitly
      // negative value stops here.
      if (contentLength < 0)
         return;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      long length = 0;
      try {
         length = contentLength;
         Streams.copy(is, baos, length);
         // The body is decoded as UTF-8 and then goes through the same "+" and percent handling as
         // the query string.
         String decoded = baos.toString("utf-8").replaceAll("\\+", " ");
         parseQueryString(decoded);
      }
      catch (IOException ioe) {
         Log.e("HttpRequest", "parsePostData: " + ioe.toString());
      }
   }

   /**
    * Adds a repeated key to the end of its array, keeping arrival order. getParameter returns only
    * index 0.
    */
   private void addParameter(String key, String value) {
      String[] vals = mParameters.get(key);
      String newvals[];
      if (vals != null) {
         newvals = new String[vals.length + 1];
         System.arraycopy(vals, 0, newvals, 0, vals.length);
         newvals[vals.length] = value;
         mParameters.remove(key);
      }
      else
         newvals = new String[] { value };
      mParameters.put(key, newvals);
   }

   public long getDateHeader(String name) {
      // Returns -1 when the header is missing or when getDate cannot produce a date from it.
      long ret = -1L;
      String val = getHeader(name);
      if (val != null) {
         try {
            Date lastModified = mServerContext.getDate(val);
            ret = lastModified.getTime();
         }
         catch (Exception e) {
            Log.e("HttpRequest", e.toString());
         }
      }
      return ret;
   }

   public String getHeader(String name) {
      return mTransaction.getHeaders().getHeaderValue(name);
   }

   public Enumeration<String> getHeaderNames() {
      return mTransaction.getHeaders().getHeaderNames();
   }

   public int getIntHeader(String name) {
      // Returns 0 when the header is missing or not a number: parseInt throws
      // NumberFormatException on null too.
      int length = 0;
      try {
         String val = mTransaction.getHeaders().getHeaderValue(name);
         length = Integer.parseInt(val);
      }
      catch (NumberFormatException e) {
      }
      return length;
   }

   public String getMethod() {
      return mTransaction.getRequestType().type();
   }

   public String getPath() {
      return mTransaction.getUri().getPath();
   }

   public String getQueryString() {
      return mTransaction.getUri().getQuery();
   }

   public String getRequestURI() {
      return mTransaction.getUri().toString();
   }

   public int getContentLength() {
      return getIntHeader("CONTENT-LENGTH");
   }

   public String getParameter(String name) {
      String[] params = mParameters.get(name);
      return params != null ? params[0] : null;
   }

}
