/*
 * Connects the web server to HandlerManager. init fills a pool of ten reusable request and
 * response pairs. canHandleRequest asks whether any handler regex matches the path.
 * processResponse borrows a pair, binds it to the transaction and its response, sends it to
 * HandlerManager and returns it to the pool.
 */
package com.motorola.httpserver.handlermanager;

import com.motorola.httpserver.utility.Cache;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.IResponseHandler;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;

/**
 * IResponseHandler implementation to pass the request off to the appropriate
 * URL->Handler.
 * */

public class ResponseHandler extends IResponseHandler {

   static class CacheEntry {
      HandlerRequestImpl request;
      HandlerResponseImpl response;
   }

   private Cache<CacheEntry> mCache;

   public ResponseHandler(final ServerContext context) {
      super(context);
      mCache = null;
   }

   @Override
   public void init() {
      // Does nothing when the pool already exists, so repeated init calls do not add more entries.
      if (mCache == null) {
         mCache = new Cache<CacheEntry>();
         for (int i = 0; i < 10; i++) {
            CacheEntry entry = new CacheEntry();
            entry.request = new HandlerRequestImpl(mServerContext);
            entry.response = new HandlerResponseImpl(mServerContext);
            mCache.addCacheEntry(entry);
         }
      }
   }

   /**
    * Returns true if any of the Handler regex matches the requested pattern,
    * false otherwise
    */
   @Override
   public boolean canHandleRequest(Transaction req) {
      Log.v("ResponseHandler", "canHandleRequest");
      boolean ret = false;
      String path = req.getUri().getPath();
      // A missing path is treated as "/" so that root mappings can still match.
      if (path == null)
         path = "/";
      try {
         HandlerEntry entry = HandlerManager.getInstance().getHandlerEntryByURLMatch(path);
         if (entry != null)
            ret = true;
      }
      catch (IllegalStateException e) {
         Log.e("ResponseHandler", e.toString());
      }
      return ret;
   }

   @Override
   public void processResponse(Transaction req) throws UnsupportedOperationException {
      Log.v("ResponseHandler", "processResponse");
      Transaction resp = req.getResponse();
      // The entry is released in the finally block, so the pair goes back to the pool even when
      // binding or handling throws. An IllegalStateException is logged; other runtime exceptions
      // propagate after the release.
      CacheEntry entry = mCache.getEntry();
      try {
         entry.request.init(req);
         entry.response.init(resp);
         HandlerManager.getInstance().handleRequest(entry.request, entry.response);
      }
      catch (IllegalStateException e) {
         Log.e("ResponseHandler", e.toString());
      }
      finally {
         mCache.releaseEntry(entry);
      }
   }
}
