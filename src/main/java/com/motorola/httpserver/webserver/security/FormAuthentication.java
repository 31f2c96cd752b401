/*
 * Implements form login over Session objects found through the SESSIONID cookie. processRequest
 * looks up the session and takes one branch. /logout removes the session and clears the cookie. An
 * authenticated session passes with 0 after being refreshed and attached to the request, and the
 * login and login error pages also pass. A POST to /j_security_check that carries a session is
 * checked against the single stored login. Anything else gets a new session that remembers the
 * requested URI. Every branch that does not pass sends a 307 redirect and returns 1.
 */
package com.motorola.httpserver.webserver.security;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.httpserver.utility.Streams;
import com.motorola.httpserver.webserver.Cookie;
import com.motorola.httpserver.webserver.HttpCode;
import com.motorola.httpserver.webserver.IResponseHandler;
import com.motorola.httpserver.webserver.RequestType;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

/**
 * Form login with sessions: a request without an authenticated session gets a session cookie and
 * a redirect to the login page; the page posts j_username and j_password to /j_security_check,
 * which sends the client back to the page it first asked for, or to the login error page.
 * /logout ends the session.
 */
public class FormAuthentication implements SecurityAuthIntfc {
    /**
     * Cookie name read by session() and removed by clearReceivedCookies; every Set-Cookie here
     * uses Path=/ so the cookie covers the whole site.
     */
    static final String SESSION_COOKIE = "SESSIONID";
    private final ServerContext mContext;

    public FormAuthentication(ServerContext ctx) {
        mContext = ctx;
    }

    /**
     * The password of the one login kept in the app's default preferences (LOGIN_USER,
     * LOGIN_PASSWORD), or null when user is not that login.
     */
    static String password(ServerContext ctx, String user) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx.getAppContext());
        // Returns null when user is null, when no LOGIN_USER is stored, or when LOGIN_PASSWORD is
        // missing; callers treat null as a failed login.
        return (user != null && user.equals(sp.getString("LOGIN_USER", null)))
                ? sp.getString("LOGIN_PASSWORD", null) : null;
    }

    public int processRequest(Transaction req) throws IOException {
        Transaction resp = req.getResponse();
        String path = req.getUri().getPath();
        // A URI without a path is handled as "", which falls through to the new-session branch.
        path = (path != null) ? path : "";
        Session ses = session(req);
        // Only this path match ignores case. After logout the code falls through to the login
        // redirect, and Max-Age=0 tells the browser to drop the cookie.
        if (path.equalsIgnoreCase("/logout")) {
            if (ses != null) {
                Session.removeSession(ses);
            }
            resp.addHeader("SET-COOKIE", SESSION_COOKIE + "=; Max-Age=0; Path=/");
        } else if (ses != null && ses.mIsAuthenticated) {
            // Refreshes the session in Session's store and attaches it to the request so later
            // handlers can read it.
            Session.updateSession(ses);
            req.setSession(ses);
            return 0;
        } else if (path.equals("/" + mContext.getLoginPage()) || path.equals("/" + mContext.getLoginErrorPage())) {
            return 0;
        } else if (ses != null && path.equals("/j_security_check") && req.getRequestType() == RequestType.POST) {
            String form = readBody(req);
            String pw = password(mContext, formValue(form, "j_username"));
            if (pw != null && pw.equals(formValue(form, "j_password"))) {
                Session fresh;
                try {
                    // A new session replaces the old one, so the ID the client held before login
                    // never becomes authenticated.
                    fresh = Session.createSession(ses.mStoredURI.toString(), mContext);
                } catch (URISyntaxException e) {
                    throw new IOException(e.toString());
                }
                Session.removeSession(ses);
                fresh.mIsAuthenticated = true;
                resp.addHeader("SET-COOKIE", SESSION_COOKIE + "=" + fresh.getID() + "; Path=/");
                // The old session object is still readable after its removal, and its stored URI
                // is where the client first tried to go.
                IResponseHandler.sendRedirect(mContext, resp, ses.mStoredURI, HttpCode.TEMPORARY_REDIRECT);
                return 1;
            }
            // A wrong user or password keeps the unauthenticated session, so the client can post
            // the form again.
            IResponseHandler.sendRedirect(mContext, resp, "/" + mContext.getLoginErrorPage(), HttpCode.TEMPORARY_REDIRECT);
            return 1;
        } else {
            try {
                // Remembers the full request target, for example "/files?id=3", so the client can
                // be sent back there after logging in.
                ses = Session.createSession(req.getUri().toString(), mContext);
            } catch (URISyntaxException e) {
                throw new IOException(e.toString());
            }
            resp.addHeader("SET-COOKIE", SESSION_COOKIE + "=" + ses.getID() + "; Path=/");
        }
        // Shared ending of the logout and new-session branches.
        IResponseHandler.sendRedirect(mContext, resp, "/" + mContext.getLoginPage(), HttpCode.TEMPORARY_REDIRECT);
        return 1;
    }

    /**
     * Drops the session cookie from the cookies the request carried (none is fine).
     */
    public void clearReceivedCookies(Transaction req) {
        List<Cookie> cookies = req.getCookies();
        if (cookies != null) {
            // Removing through the iterator edits the request's own list in place and avoids
            // ConcurrentModificationException.
            for (Iterator<Cookie> it = cookies.iterator(); it.hasNext(); ) {
                if (SESSION_COOKIE.equals(it.next().getName())) {
                    it.remove();
                }
            }
        }
    }

    private static Session session(Transaction req) {
        List<Cookie> cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (SESSION_COOKIE.equals(c.getName())) {
                    try {
                        // The first SESSIONID cookie decides the session, and any later duplicate
                        // is ignored.
                        return Session.getSessionByID(c.getValue());
                    } catch (Exception e) {
                        return null; // unknown or expired session
                    }
                }
            }
        }
        return null;
    }

    private static String readBody(Transaction req) throws IOException {
        int len;
        try {
            // A missing header makes trim() throw a NullPointerException, and non-numeric text
            // throws NumberFormatException; both are caught here, leaving len 0 so the form is
            // empty and the login fails.
            len = Integer.parseInt(req.getHeaders().getHeaderValue("CONTENT-LENGTH").trim());
        } catch (RuntimeException e) {
            len = 0; // missing or not a number
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Streams.copy(req.getInputStream(), body, len);
        return body.toString("UTF-8");
    }

    private static String formValue(String form, String name) throws IOException {
        // For "j_username=bob&j_password=a%26b" the password decodes to "a&b". The first matching
        // pair wins, and pairs with no "=" or an empty name are skipped.
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }
}
