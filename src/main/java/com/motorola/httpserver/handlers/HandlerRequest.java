/*
 * Read-only view of an incoming request: method, path, URI, headers, date headers and query
 * parameters.
 */
package com.motorola.httpserver.handlers;

import java.util.Enumeration;

public interface HandlerRequest
{
    String getMethod();
    long getDateHeader(String name);
    String getHeader(String name);
    Enumeration<String> getHeaderNames();
    String getParameter(String name);
    String getPath();
    String getRequestURI();
}
