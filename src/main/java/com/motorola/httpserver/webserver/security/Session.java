/*
 * Keeps all live sessions in one static list guarded by a ReentrantLock. Each session gets a
 * random UUID, a stored URI, root path "/" and an inactivity limit in minutes taken from
 * ServerContext. When that limit is above zero, a TimerTask on the server's system timer removes
 * the session once it expires. updateSession replaces the pending task, so calling it on activity
 * pushes expiry back. Sessions are found by parsing the id string as a UUID and scanning the list.
 */
package com.motorola.httpserver.webserver.security;

import android.net.Uri;

import com.motorola.httpserver.utility.Log;
import com.motorola.httpserver.webserver.ServerContext;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class Session {
    boolean mIsAuthenticated = false;
    UUID mSessionID = null;
    Uri mStoredURI = null;
    Date mExpires = null;
    String mPath = null;
    ServerContext mContext = null;
    /**
     * Measured in minutes; 0 or less means no timer is scheduled and the session never expires on
     * its own.
     */
    int mMaxInactiveInterval = 0;
    SessionTimeoutTask mSessionTimeoutTask = null;

    /**
     * The lock spans size() and elementAt() together in getSessionByID, which the Vector's own
     * per-call locking would not cover.
     */
    private static final Vector<Session> mSessions = new Vector<Session>();
    private static final ReentrantLock mThreadLock = new ReentrantLock();

    static Session createSession(String uriStr, ServerContext serverContext)
            throws URISyntaxException {
        Session ses = new Session();
        ses.mStoredURI = Uri.parse(uriStr);
        ses.mSessionID = UUID.randomUUID();
        ses.mPath = "/";
        ses.mMaxInactiveInterval = serverContext.getSessionTimeout();
        ses.mContext = serverContext;
        // Schedules the expiry timer before the session joins the list.
        updateSession(ses);
        mThreadLock.lock();
        try {
            mSessions.add(ses);
        } finally {
            mThreadLock.unlock();
        }

        return (ses);
    }

    /**
     * Cancels any pending task first so at most one timer is scheduled per session. A new task is
     * built because a cancelled TimerTask cannot be scheduled again. For example, 30 minutes gives
     * 30 * 60 * 1000L = 1,800,000 ms; the long literal keeps the multiplication in long
     * arithmetic.
     */
    static void updateSession(Session ses) {
        if (ses.mMaxInactiveInterval > 0) {
            if (ses.mSessionTimeoutTask != null) {
                ses.mSessionTimeoutTask.cancel();
            }
            ses.mSessionTimeoutTask = ses.new SessionTimeoutTask();
            ses.mContext.getSystemTimer().schedule(ses.mSessionTimeoutTask,
                    ses.mMaxInactiveInterval * 60 * 1000L);
        }
    }

    /**
     * Removing a session that is not in the list leaves the list unchanged, and the timer is still
     * cancelled.
     */
    public static void removeSession(Session ses) {
        mThreadLock.lock();
        try {
            mSessions.remove(ses);
        } finally {
            mThreadLock.unlock();
        }
        if (ses.mSessionTimeoutTask != null) {
            ses.mSessionTimeoutTask.cancel();
            ses.mSessionTimeoutTask = null;
        }
    }

    /**
     * A malformed id makes UUID.fromString throw IllegalArgumentException. A well-formed but
     * unknown id is logged and reported as a plain Exception.
     */
    static Session getSessionByID(String id) throws Exception {
        int i = 0, len;
        UUID uuidIn = UUID.fromString(id);
        Session ret = null;
        mThreadLock.lock();
        try {
            len = mSessions.size();
            // i advances only on a mismatch, so the loop ends with ret set at the first matching
            // session.
            while (i < len && ret == null) {
                if (mSessions.elementAt(i).mSessionID.equals(uuidIn)) {
                    ret = mSessions.elementAt(i);
                } else {
                    i++;
                }
            }
        } finally {
            mThreadLock.unlock();
        }
        if (ret == null) {
            Log.e("Session", "Unable to locate Session by id");
            throw (new Exception("Unable to locate Session by id"));
        }

        return (ret);
    }

    public String getID() {
        return (mSessionID.toString());
    }

    /**
     * Runs on the server timer thread once the inactivity limit passes, and removes its outer
     * session.
     */
    class SessionTimeoutTask extends TimerTask {
        @Override
        public void run() {
            Log.w("Session", "Session Timeout:" + mSessionID.toString());
            Session.removeSession(Session.this);
        }
    }
}
