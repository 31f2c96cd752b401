/*
 * Keeps one process-wide registry of URL-to-handler entries. setContext builds the shared
 * HandlerContext. loadHandlers then parses the server's mappings, creates each handler by
 * reflection and calls its init with that context, so setContext must come first. handleRequest
 * sends each request to the first entry whose regex matches the path and counts the request in
 * progress with a Latch. destroyHandlers waits for that count to reach zero before it destroys and
 * removes every handler. mLock guards the entry list and the context.
 */
package com.motorola.httpserver.handlermanager;

import android.os.Handler;

import com.motorola.httpserver.handlers.HandlerContext;
import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.HttpCode;
import com.motorola.httpserver.webserver.ServerContext;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class HandlerManager {
   /**
    * Created eagerly when the class loads, so getInstance never returns null.
    */
   private static HandlerManager sInstance = new HandlerManager();
   private Vector<HandlerEntry> mHandlers;
   private HandlerContext mContext;
   private ServerContext mServerContext;
   private ReentrantLock mLock;
   private Latch mLatch;

   private HandlerManager() {
      mHandlers = new Vector<HandlerEntry>();
      mLock = new ReentrantLock();
      mLatch = new Latch();
   }

   public static HandlerManager getInstance() {
      return sInstance;
   }

   public void setContext(final ServerContext serverContext, Handler handler) {
      mServerContext = serverContext;
      mLock.lock();
      try {
         mContext = new HandlerContextImpl(mServerContext);
         // Handlers look up these shared objects by these exact attribute keys.
         mContext.setAttribute("contentResolver", mServerContext.getAppContext().getContentResolver());
         mContext.setAttribute("applicationContext", mServerContext.getAppContext());
         mContext.setAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler", handler);
      }
      finally {
         mLock.unlock();
      }
   }

   public void loadHandlers() throws Exception {
      String[] handlerMappings = mServerContext.getServerUrlToHandler();
      for (String mapping : handlerMappings) {
         // Each mapping has the form "name,class,regex". For example "a,b.C,/x" becomes an entry
         // named a for class b.C on the regex /x. A regex that contains a comma splits into more
         // than three parts, so that mapping is only logged and skipped.
         String item[] = mapping.split(",");
         if (item.length == 3) {
            HandlerEntry entry = new HandlerEntry(item[0]);
            entry.mClass = item[1];
            entry.setURLPattern(item[2]);
            addHandlerEntry(entry);
         }
         else {
            Log.e("HandlerManager", "Invalid Hanler Mapping Entry!");
         }
      }
      // Runs only after every valid mapping has been added, so init sees the complete list.
      initHandlers();
   }

   public HandlerEntry getHandlerEntryByURLMatch(String urlPattern) {
      mLock.lock();
      try {
         return getHandlerEntryByURLMatchPrv(urlPattern);
      }
      finally {
         mLock.unlock();
      }
   }

   /**
    * Callers must hold mLock. The scan runs in insertion order and stops at the first match, so
    * the order of the mappings decides which one wins when regexes overlap. Returns null when
    * nothing matches.
    */
   private HandlerEntry getHandlerEntryByURLMatchPrv(String urlPattern) {
      HandlerEntry cur = null;
      boolean found = false;
      Enumeration<HandlerEntry> entries = mHandlers.elements();
      while (entries.hasMoreElements() && !found) {
         cur = entries.nextElement();
         if (cur.URLMatch(urlPattern))
            found = true;
      }
      if (!found)
         cur = null;
      return cur;
   }

   private void addHandlerEntry(HandlerEntry entry) {
      mLock.lock();
      try {
         mHandlers.add(entry);
      }
      finally {
         mLock.unlock();
      }
   }

   private void initHandlers() throws Exception {
      HandlerEntry entry = null;
      mLock.lock();
      try {
         Enumeration<HandlerEntry> entries = mHandlers.elements();
         while (entries.hasMoreElements()) {
            entry = entries.nextElement();
            // Needs a public no-argument constructor, because the class is created with
            // Class.newInstance.
            Class<?> handlerClass = Class.forName(entry.mClass);
            entry.mHandler = (com.motorola.httpserver.handlers.Handler) handlerClass.newInstance();
            entry.mHandler.init(mContext);
         }
      }
      catch (Exception e) {
         // Handlers created before the failure keep their instances and have been initialized.
         // Later entries keep a null mHandler, and the caller gets only a generic exception.
         Log.e("HandlerManager", "Failed to init: " + entry.mClass + "with " + e.toString());
         throw new Exception("Failed to init handler(s)");
      }
      finally {
         mLock.unlock();
      }
   }

   public void handleRequest(HandlerRequest request, HandlerResponse response) {
      try {
         HandlerEntry entry = null;
         try {
            mLock.lock();
            try {
               // The count goes up while the lock is held, so a destroyHandlers call that holds
               // the lock cannot miss a request that has already found its entry.
               mLatch.increment();
               entry = getHandlerEntryByURLMatchPrv(request.getPath());
            }
            finally {
               mLock.unlock();
            }
            // The handler runs outside the lock, so several requests can run at the same time.
            // When no entry matches, nothing is written to the response.
            if (entry != null)
               entry.mHandler.handleRequest(request, response);
         }
         catch (Exception e) {
            if (entry != null)
               android.util.Log.e("HandlerManager", " for class: " + entry.mClass, e);
            try {
               // Any exception from the lookup or from the handler becomes a 500 response.
               response.sendError(HttpCode.INTERNAL_SERVER_ERROR.code());
            }
            catch (IOException ex) {
               Log.e("HandlerManager", "Unable to send error!");
            }
         }
      }
      finally {
         // Placed in the outer finally so that every increment is balanced, even when the handler
         // or sendError throws.
         mLatch.decrement();
      }
   }

   public void destroyHandlers() {
      mLock.lock();
      try {
         try {
            // Waits while still holding mLock, so new requests block at the lock. Requests already
            // counted can finish, because decrement does not need mLock. If the thread is
            // interrupted, the flag is restored and the method returns without destroying any
            // handler.
            mLatch.awaitZero();
         }
         catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
         }
         Enumeration<HandlerEntry> entries = mHandlers.elements();
         while (entries.hasMoreElements()) {
            HandlerEntry entry = entries.nextElement();
            if (entry != null) {
               if (entry.mHandler != null)
                  entry.mHandler.destroy();
            }
         }
         mHandlers.clear();
      }
      finally {
         mLock.unlock();
      }
   }

   /*
    * Counts requests in progress so handlers are only destroyed once
    * the count drops to zero.
    */
   private static class Latch {
      private final Object synchObj = new Object();
      private int _count = 0;

      public Latch() {
      };

      /**
       * The wait sits in a loop, so spurious wakeups and notifications that arrive while the count
       * is still above zero go back to waiting.
       */
      public void awaitZero() throws InterruptedException {
         synchronized (synchObj) {
            while (_count > 0) {
               synchObj.wait();
            }
         }
      }

      public void increment() {
         synchronized (synchObj) {
            _count++;
         }
      }

      public void decrement() {
         synchronized (synchObj) {
            _count--;
            // Wakes every waiter once the last request in progress finishes.
            if (_count <= 0) {
               synchObj.notifyAll();
            }
         }
      }
   }
}
