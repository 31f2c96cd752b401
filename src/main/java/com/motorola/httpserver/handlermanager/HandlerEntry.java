/*
 * Holds a handler's name and class name together with a compiled URL regex and the handler
 * instance that HandlerManager creates, and tests request paths against that regex.
 */
package com.motorola.httpserver.handlermanager;

import com.motorola.httpserver.handlers.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HandlerEntry {
   String mName, mURLPattern, mClass;
   Handler mHandler;
   Pattern mPattern;
   Matcher mMatcher;

   public HandlerEntry(String name) {
      mName = name;
      mURLPattern = null;
      mClass = null;
      mHandler = null;
      mMatcher = null;
   }

   /**
    * Must be called before URLMatch, because the matcher stays null until then. An invalid regex
    * throws PatternSyntaxException here.
    */
   public void setURLPattern(String pat) {
      mURLPattern = pat;
      mPattern = Pattern.compile(mURLPattern);
      mMatcher = mPattern.matcher("");
   }

   public Boolean URLMatch(String URL) {
      // A single Matcher is reused and reset on every call, so callers share its state. The entry
      // matches when the pattern is found starting at index 0, which makes it a prefix test:
      // "/api" matches "/api/x" and "/apix" but not "/v/api".
      mMatcher.reset(URL);
      return mMatcher.find() && mMatcher.start() == 0 ? true : false;
   }
}
