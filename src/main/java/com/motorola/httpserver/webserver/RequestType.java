package com.motorola.httpserver.webserver;

/**
 * HTTP request methods; UNKNOWN stands for any other method token.
 */
public enum RequestType {
    UNKNOWN, GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE, PROPFIND;

    /**
     * @return the method token as sent on the request line, e.g. "GET"
     */
    public String type() {
        return name();
    }
}
