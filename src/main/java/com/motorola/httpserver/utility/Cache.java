/*
 * Keeps a pool of reusable objects that threads borrow with getEntry and hand back with
 * releaseEntry, blocking while every object is lent out. The entry list and in-use flags are only
 * touched under one lock, and only releaseEntry signals the condition that waiting borrowers sleep
 * on.
 */
package com.motorola.httpserver.utility;

import java.util.Vector;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Cache <TYPE> {

	public final class CacheEntry {
        TYPE    cacheItem;
        boolean inUse;
	}

	/**
	 * Set from the class of the first added entry and used only in the out-of-entries log message.
	 */
	private           String                     mCacheClassName  = null;
    private final     Vector<CacheEntry>         mCacheStore      = new Vector<CacheEntry>();
    private final     ReentrantLock              mLock            = new ReentrantLock();
    private final     Condition                  mLockCond        = mLock.newCondition();
    
    @Override
    protected void finalize() {
    	clearCache();
    }

    /**
     * Awaits a release each time no free entry exists; if that wait is interrupted, ce stays null
     * and the call throws NullPointerException instead of returning.
     */
    public TYPE getEntry() {
        CacheEntry  ce = null;
        
        mLock.lock();
        try {
            do {
            	ce = getUnusedCacheEntry();
            	if (ce == null) {
            		Log.w("Cache", "Ran out of cache entries(" + mCacheClassName + "), waiting for one to be available...");
            		mLockCond.await();
            	}
            } while (ce == null);
        }
        catch (InterruptedException ie) {
        }
        finally {
            mLock.unlock();
        }
        
        if (ce == null)
        	throw new NullPointerException("No cache entries available!");
   	
        return (ce.cacheItem);
    }

    /**
     * Matches by reference, not equals, so callers must return the exact object they got; only the
     * first match is freed and one waiter woken, and an unknown object changes nothing.
     */
    public void releaseEntry(TYPE entry) {
    	boolean found = false;
    	
        mLock.lock();
        try {
            for (int i = 0 ; (i < mCacheStore.size()) && !found; i++) {
            	CacheEntry ce = mCacheStore.elementAt(i);            	
                if (ce.cacheItem == entry) {
                    ce.inUse = false;
                    found = true;
                    mLockCond.signal();
                }
            }
        }
        finally {
            mLock.unlock();
        }
    }
        
    public void addCacheEntry(TYPE entry) {
    	Log.v("Cache", "addCacheEntry");
    	mLock.lock();
    	try {
    		if (mCacheClassName == null) {
    			mCacheClassName = entry.getClass().getName();
    		}
	        CacheEntry ce = new CacheEntry();
	        ce.cacheItem  = entry;
	        ce.inUse      = false;
	        mCacheStore.add(ce);
    	}
    	finally {
    		mLock.unlock();
    	}
    }
    
    private void clearCache() {
    	mLock.lock();
    	try {
    		mCacheStore.clear();
    	}
    	finally {
    		mLock.unlock();
    	}
    }
    
    @SuppressWarnings("null")
	private CacheEntry getUnusedCacheEntry() {
    	CacheEntry ce = null;
    	boolean found = false;
    	
        for (int i = 0; (i < mCacheStore.size()) && !found; i++) {
        	ce = mCacheStore.elementAt(i);            	
            if (!ce.inUse) {
            	ce.inUse = true;
            	found = true;
            }
        }
        return (found ? ce : null);
    }
}
