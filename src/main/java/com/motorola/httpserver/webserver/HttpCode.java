package com.motorola.httpserver.webserver;

import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP status code with the reason phrase written after it on the status line. code(int) gives
 * the same instance for a listed code, so listed codes may be compared with ==.
 */
public final class HttpCode {
    private static final Map<Integer, HttpCode> sCodes = new HashMap<Integer, HttpCode>();

    public static final HttpCode OK = add(200, "OK");
    public static final HttpCode MOVED_PERMANENTLY = add(301, "Moved Permanently");
    public static final HttpCode NOT_MODIFIED = add(304, "Not Modified");
    public static final HttpCode TEMPORARY_REDIRECT = add(307, "Temporary Redirect");
    public static final HttpCode BAD_REQUEST = add(400, "Bad Request");
    public static final HttpCode FORBIDDEN = add(403, "Forbidden");
    public static final HttpCode NOT_FOUND = add(404, "Not Found");
    public static final HttpCode METHOD_NOT_ALLOWED = add(405, "Method Not Allowed");
    public static final HttpCode INTERNAL_SERVER_ERROR = add(500, "Internal Server Error");

    static {
        String[] others = {"100 Continue", "101 Switching Protocols", "201 Created", "202 Accepted",
                "203 Non-Authoritative Information", "204 No Content", "205 Reset Content",
                "206 Partial Content", "300 Multiple Choices", "302 Found", "303 See Other",
                "305 Use Proxy", "308 Permanent Redirect", "401 Unauthorized", "402 Payment Required",
                "406 Not Acceptable", "407 Proxy Authentication Required", "408 Request Timeout",
                "409 Conflict", "410 Gone", "411 Length Required", "412 Precondition Failed",
                "413 Content Too Large", "414 URI Too Long", "415 Unsupported Media Type",
                "416 Range Not Satisfiable", "417 Expectation Failed", "422 Unprocessable Content",
                "426 Upgrade Required", "501 Not Implemented", "502 Bad Gateway",
                "503 Service Unavailable", "504 Gateway Timeout", "505 HTTP Version Not Supported"};
        for (String s : others) {
            add(Integer.parseInt(s.substring(0, 3)), s.substring(4));
        }
    }

    private final int mCode;
    private final String mMessage;

    private HttpCode(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    private static HttpCode add(int code, String message) {
        HttpCode c = new HttpCode(code, message);
        sCodes.put(code, c);
        return c;
    }

    public int code() {
        return mCode;
    }

    public String message() {
        return mMessage;
    }

    /**
     * @return the listed status for this code, or for an unlisted one (e.g. 599 from an upstream
     *   server) a new status carrying the code with a generic reason phrase; never null
     */
    public static HttpCode code(int code) {
        HttpCode c = sCodes.get(code);
        return (c != null) ? c : new HttpCode(code, "Unknown Status");
    }
}
