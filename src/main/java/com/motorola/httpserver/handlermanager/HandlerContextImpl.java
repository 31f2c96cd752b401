/*
 * Stores named objects in a Hashtable so that HandlerManager can give every handler's init call
 * the same shared values, such as the content resolver and the application context.
 */
package com.motorola.httpserver.handlermanager;

import com.motorola.httpserver.handlers.HandlerContext;
import com.motorola.httpserver.webserver.ServerContext;

import java.util.Hashtable;

public class HandlerContextImpl implements HandlerContext {

   private Hashtable<String, Object> mAttributes;
   private ServerContext mContext;

   public HandlerContextImpl(final ServerContext context) {
      mAttributes = new Hashtable<String, Object>();
      mContext = context;
   }

   public Object getAttribute(String name) {
      return mAttributes.containsKey(name) ? mAttributes.get(name) : null;
   }

   /**
    * Hashtable accepts no null name and no null value: either one throws NullPointerException. A
    * name that already exists is overwritten.
    */
   public void setAttribute(String name, Object value) {
      mAttributes.put(name, value);
   }
}
