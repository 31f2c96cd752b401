/*
 * Checks a request's Digest Authorization header against the single stored login and, when that
 * fails, answers 401 with a fresh challenge. processRequest returns 0 when verify accepts the
 * header, and 1 after it has sent the error. verify collects the header's parameters, recomputes
 * the expected MD5 response from the password, realm, method and URI, and checks that the nonce
 * came from this instance and is still fresh. The secret exists only in this instance, so a nonce
 * issued by another instance never verifies here.
 */
package com.motorola.httpserver.webserver.security;

import com.motorola.httpserver.webserver.HttpCode;
import com.motorola.httpserver.webserver.IResponseHandler;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP Digest authentication (MD5, qop "auth" or none) of the login FormAuthentication.password
 * knows. A request without valid credentials gets 401 with a new challenge; a nonce is the issue
 * time in hex followed by its MD5 with this instance's secret, and is accepted for NONCE_LIFETIME
 * milliseconds after it was issued.
 */
public class DigestAuthentication implements SecurityAuthIntfc {
    /**
     * Reads quoted or bare values: username="bob" fills group 2, and nc=00000001 fills group 3.
     */
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private final ServerContext mContext;
    private final String mRealm;
    private final String mSecret = UUID.randomUUID().toString();
    private static final long NONCE_LIFETIME = 5 * 60 * 1000;

    public DigestAuthentication(ServerContext ctx, String realm) {
        mContext = ctx;
        mRealm = realm;
    }

    public int processRequest(Transaction req) throws IOException {
        String auth = req.getHeaders().getHeaderValue("AUTHORIZATION");
        try {
            // The scheme prefix is matched case-sensitively, and substring(7) removes "Digest "
            // before the parameters are parsed.
            if (auth != null && auth.startsWith("Digest ") && verify(req, auth.substring(7))) {
                return 0;
            }
            // The nonce is the hex millisecond time followed by MD5(time:secret); verify recovers
            // the time by dropping the last 32 characters.
            String time = Long.toHexString(System.currentTimeMillis());
            Transaction resp = req.getResponse();
            resp.addHeader("WWW-AUTHENTICATE", "Digest realm=\"" + mRealm + "\", qop=\"auth\", nonce=\""
                    + time + SecurityManager.MD5(time + ":" + mSecret) + "\"");
            IResponseHandler.sendError(mContext, resp, HttpCode.code(401));
            return 1;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.toString());
        }
    }

    private boolean verify(Transaction req, String auth) throws NoSuchAlgorithmException, IOException {
        Map<String, String> p = new HashMap<String, String>();
        Matcher m = PARAM.matcher(auth);
        while (m.find()) {
            p.put(m.group(1), (m.group(2) != null) ? m.group(2) : m.group(3));
        }
        String user = p.get("username"), nonce = p.get("nonce"), qop = p.get("qop");
        String pw = FormAuthentication.password(mContext, user);
        // The nonce must be longer than 32 characters so a time part remains. The uri parameter
        // must equal the request target exactly as sent.
        if (pw == null || nonce == null || nonce.length() <= 32 || !mRealm.equals(p.get("realm"))
                || !req.getUri().toString().equals(p.get("uri"))) {
            return false;
        }
        String time = nonce.substring(0, nonce.length() - 32);
        String ha1 = SecurityManager.MD5(user + ":" + mRealm + ":" + pw);
        String ha2 = SecurityManager.MD5(req.getRequestType().type() + ":" + p.get("uri"));
        // With qop the hash input is ha1:nonce:nc:cnonce:qop:ha2; without qop it is ha1:nonce:ha2.
        String expected = SecurityManager.MD5(ha1 + ":" + nonce + ":"
                + ((qop != null) ? p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" : "") + ha2);
        // The nonce check runs first, so parseLong only sees a time this instance wrote. A nonce
        // issued six minutes ago fails the 300000 ms lifetime.
        return nonce.equals(time + SecurityManager.MD5(time + ":" + mSecret)) && expected.equals(p.get("response"))
                && System.currentTimeMillis() - Long.parseLong(time, 16) < NONCE_LIFETIME;
    }
}
