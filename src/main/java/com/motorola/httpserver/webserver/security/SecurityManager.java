/*
 * Gates every incoming request. It first enforces the transport a matching rule demands by
 * redirecting, then either lets the request through or hands it to the form or digest
 * authenticator. setContext must run before processRequest, because it builds the shared data
 * object and parses the realm rules from ServerContext. Rules are tried in insertion order; the
 * first one whose request-type regex and path regex both fully match supplies the auth and
 * transport codes, and no match yields 0 for both. processRequest returns 1 after a redirect, 0 to
 * allow, and otherwise the authenticator's result.
 */
package com.motorola.httpserver.webserver.security;

import android.content.Context;
import android.net.Uri;

import com.motorola.httpserver.webserver.HttpCode;
import com.motorola.httpserver.webserver.IResponseHandler;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements a singleton access controller which allows or denies server
 * requests based on credentials and/or secure channel requirements.
 */
public class SecurityManager {

    private Context mContext = null;
    /**
     * Stays null until setContext runs, so processRequest called earlier throws a
     * NullPointerException.
     */
    private SecurityMgrDataSync mData;
    private static SecurityManager sInstance = new SecurityManager();
    private ServerContext mServerContext;

    /**
     * Every method is synchronized because each rule keeps one Matcher that is reset and reused
     * for every request. Concurrent matching on it would corrupt the results.
     */
    static final class SecurityMgrDataSync {
        /**
         * Starts false. While it is false, processRequest skips authentication for every path
         * except "/logout".
         */
        private boolean mLoginEnabled = false;
        // indexed by auth type: 0 = none, 1 = form, 2 = digest
        private SecurityAuthIntfc[] mAuthTable = new SecurityAuthIntfc[3];

        private Vector<RealmAuthEntry> mRealmAuthVec = new Vector<RealmAuthEntry>();

        /**
         * Slot 0 stays null; processRequest only dispatches when the auth code is not 0, so it
         * never reaches that slot. An auth code above 2 in the rule table would throw
         * ArrayIndexOutOfBoundsException.
         */
        SecurityMgrDataSync(ServerContext ctx) {
            mAuthTable[0] = null;
            mAuthTable[1] =
                    new FormAuthentication(ctx);
            // The Digest authenticator uses the server package name as realm name
            mAuthTable[2] =
                    new DigestAuthentication(ctx, "com.motorola.httpserver");
        }

        synchronized boolean
                isLoginEnabled() {
            return (mLoginEnabled);
        }

        synchronized void addRealmAuthEntry(RealmAuthEntry rae) {
            mRealmAuthVec.add(rae);
        }

        /**
         * A null URI or path is matched as "", so the matchers always receive a string. For
         * example, rule "GET,/private/.*,1,0" on GET /private/a returns 1. The loop stops at the
         * first match, so earlier rules shadow later ones.
         */
        synchronized int requestAuthType(Transaction req) {
            Uri uri = req.getUri();
            String resource = (uri != null) ? uri.getPath() : "";
            resource = (resource != null) ? resource : "";
            boolean found = false;
            int ret = 0;
            for (int i = 0; i < mRealmAuthVec.size() && !found; i++) {
                mRealmAuthVec.elementAt(i).mRequestTypeMatcher.reset(req.getRequestType()
                        .type());
                if (mRealmAuthVec.elementAt(i).mRequestTypeMatcher.matches()) {
                    mRealmAuthVec.elementAt(i).mRealmMatcher.reset(resource);
                    if (mRealmAuthVec.elementAt(i).mRealmMatcher.matches()) {
                        found = true;
                        ret = mRealmAuthVec.elementAt(i).mAuthType;
                    }
                }
            }
            return (ret);
        }

        /**
         * Uses the same first-match scan but returns the transport code: 1 requires HTTP, 2
         * requires HTTPS, and any other value adds no transport rule.
         */
        synchronized int requestTransportType(Transaction req) {
            Uri uri = req.getUri();
            String resource = (uri != null) ? uri.getPath() : "";
            resource = (resource != null) ? resource : "";
            boolean found = false;
            int ret = 0;
            for (int i = 0; i < mRealmAuthVec.size() && !found; i++) {
                mRealmAuthVec.elementAt(i).mRequestTypeMatcher.reset(req.getRequestType()
                        .type());
                if (mRealmAuthVec.elementAt(i).mRequestTypeMatcher.matches()) {
                    mRealmAuthVec.elementAt(i).mRealmMatcher.reset(resource);
                    if (mRealmAuthVec.elementAt(i).mRealmMatcher.matches()) {
                        found = true;
                        ret = mRealmAuthVec.elementAt(i).mTransportType;
                    }
                }
            }
            return (ret);
        }

        /**
         * Dispatches to the authenticator at index authClass and returns its result unchanged.
         */
        synchronized int processRequest(int authClass, Transaction req) throws IOException {
            return (mAuthTable[authClass].processRequest(req));
        }

        synchronized void clearFormCookies(Transaction req) {
            if (mAuthTable[1] != null) {
                ((FormAuthentication)mAuthTable[1])
                        .clearReceivedCookies(req);
            }
        }
    }

    /**
     * Holds one parsed rule. The compiled patterns are kept next to the reusable matchers built
     * from them.
     */
    static class RealmAuthEntry {
        Pattern mRequestTypePattern;
        Matcher mRequestTypeMatcher;
        Pattern mRealmPattern;
        Matcher mRealmMatcher;
        int mTransportType;
        int mAuthType;
    }

    private SecurityManager() {
    }

    public static SecurityManager getInstance() {
        return (sInstance);
    }

    /**
     * mData must exist before readRealmAuthTable, which adds the parsed rules to it. Calling this
     * again replaces mData, dropping the old rules and authenticators.
     */
    public void setContext(Context ctx, ServerContext serverContext) {
        mContext = ctx;
        mData = new SecurityMgrDataSync(serverContext);
        mServerContext = serverContext;
        readRealmAuthTable();
    }

    /**
     * Each entry is split on commas into four fields: request-type regex, path regex, auth code
     * and transport code, e.g. "GET|POST,/admin/.*,2,2". A comma inside a regex splits it apart.
     * Fewer than four fields throws ArrayIndexOutOfBoundsException, and a non-numeric code throws
     * NumberFormatException.
     */
    private void readRealmAuthTable() {
        String[] serverRealmToAuthArray = mServerContext.getServerRealmToAuth();
        for (String serverRealm : serverRealmToAuthArray) {
            // format is <reqType,realmToAuth,auth,transport>
            String[] realmAuthEntry = serverRealm.split(",");
            RealmAuthEntry rae = new RealmAuthEntry();
            rae.mRequestTypePattern = Pattern.compile(realmAuthEntry[0]);
            rae.mRequestTypeMatcher = rae.mRequestTypePattern.matcher("");
            rae.mAuthType = Integer.valueOf(realmAuthEntry[2]);
            rae.mRealmPattern = Pattern.compile(realmAuthEntry[1]);
            rae.mRealmMatcher = rae.mRealmPattern.matcher("");
            rae.mTransportType = Integer.valueOf(realmAuthEntry[3]);
            mData.addRealmAuthEntry(rae);
        }

    }

    public int processRequest(Transaction req) throws IOException {
        Uri uri = req.getUri();
        String resource = (uri != null) ? uri.getPath() : "";
        resource = (resource != null) ? resource : "";
        int ret = -1;
        int rt = mData.requestTransportType(req);
        // Transport rules apply only on an interface marked secure; on other interfaces no
        // redirect happens.
        boolean secureServer = req.getNetworkInterface().getSecure();
        if (rt == 1) {
            // Any scheme other than "http" is redirected to HTTP, and ret = 1 tells the caller the
            // response has already been sent.
            if (!req.getBaseUri().getScheme().equals("http") && secureServer) {
                redirect(req, false); // HTTP required
                ret = 1;
            }
        } else if (rt == 2) {
            if (!req.getBaseUri().getScheme().equals("https") && secureServer) {
                redirect(req, true); // HTTPS required
                ret = 1;
            }
        }
        // With login disabled, any path except "/logout" is allowed at once after clearing form
        // cookies; the comparison ignores case.
        if (ret == -1 && !mData.isLoginEnabled() && !resource.equalsIgnoreCase("/logout")) {
            mData.clearFormCookies(req);
            ret = 0;
        }
        // Reached only when no redirect was sent and either login is enabled or the path is
        // "/logout".
        if (ret == -1) {
            int auth = mData.requestAuthType(req);
            if (auth == 0) {
                ret = 0;
            } else {
                // auth required
                ret = mData.processRequest(auth, req);
            }
        }
        return (ret);
    }

    private void redirect(Transaction req, boolean secure) throws IOException {
        String[] hostParts =
                req.getBaseUri().getAuthority().split(":");
        StringBuilder sb = new StringBuilder(128);
        sb.append(secure ? "https" : "http").append("://").append(hostParts[0]).append(":");
        if (secure) {
            sb.append(mServerContext.getSecurePort());
        } else {
            sb.append(mServerContext.getPort());
        }
        sb.append(req.getUri().getPath());
        Uri uri = Uri.parse(sb.toString());
        IResponseHandler
                .sendRedirect(mServerContext, req.getResponse(), uri, HttpCode.TEMPORARY_REDIRECT);
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first; the do-while runs exactly
     * twice per byte. Masking with 0x0F discards the sign extension, so byte 0xA5 yields "a5".
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int twoHalves = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char)('0' + halfbyte)
                        : (char)('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (twoHalves++ < 1);
        }
        return buf.toString();
    }

    /**
     * Encodes the text as ISO-8859-1 before hashing, so the same characters always produce the
     * same bytes. The result is a 32-character lowercase hex string.
     */
    public static String MD5(String text) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("MD5");
        md.update(text.getBytes("iso-8859-1"));
        byte[] md5hash = md.digest();
        return convertToHex(md5hash);
    }
}
