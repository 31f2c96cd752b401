package com.motorola.httpserver.webserver;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a request's header block (request line, header fields and cookies) into its Transaction.
 */
public class Parser {
    private static Pattern sRequestLine = null;
    private static Pattern sHeaderLine = null;

    /**
     * Compiles the line patterns; must run before parseRequest.
     */
    public static synchronized void init() {
        if (sRequestLine == null) {
            sRequestLine = Pattern.compile("(\\S+) (\\S+) HTTP/(\\d)\\.(\\d)");
            sHeaderLine = Pattern.compile("([^\\s:]+):[ \\t]*(.*?)[ \\t]*");
        }
    }

    /**
     * Sets the method, the request target as sent (e.g. "/http/?url=..."), the version, every
     * header and, when a Cookie header has any, the cookies. An unknown method gives UNKNOWN.
     *
     * @throws ParseException for a malformed request line or header line; the offset is the
     *   number of that line
     */
    public static void parseRequest(Transaction req) throws ParseException, IOException {
        String[] lines = new String(req.getRequestHeaderArray(), "ISO-8859-1").split("\r\n");
        Matcher m = sRequestLine.matcher(lines[0]);
        if (!m.matches()) {
            throw new ParseException("Bad request line: " + lines[0], 0);
        }
        req.setRequestType(requestType(m.group(1)));
        req.setUri(m.group(2));
        req.setHttpMajorVer(Integer.parseInt(m.group(3)));
        req.setHttpMinorVer(Integer.parseInt(m.group(4)));
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (int i = 1; i < lines.length; i++) {
            m = sHeaderLine.matcher(lines[i]);
            if (!m.matches()) {
                throw new ParseException("Bad header line: " + lines[i], i);
            }
            req.addHeader(m.group(1), m.group(2));
            if (m.group(1).equalsIgnoreCase("COOKIE")) {
                parseCookies(m.group(2), cookies);
            }
        }
        if (!cookies.isEmpty()) {
            req.setCookies(cookies);
        }
    }

    // methods are case-sensitive: "get" is UNKNOWN
    private static RequestType requestType(String method) {
        for (RequestType rt : RequestType.values()) {
            if (rt.type().equals(method)) {
                return rt;
            }
        }
        return RequestType.UNKNOWN;
    }

    // "a=1; b=2" gives a and b; pairs without a name are skipped
    private static void parseCookies(String header, List<Cookie> cookies) {
        for (String pair : header.split(";")) {
            int eq = pair.indexOf('=');
            String name = (eq > 0) ? pair.substring(0, eq).trim() : "";
            if (name.length() > 0) {
                cookies.add(new Cookie(name, pair.substring(eq + 1).trim()));
            }
        }
    }
}
