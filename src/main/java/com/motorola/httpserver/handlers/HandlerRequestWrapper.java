/*
 * Forwards every HandlerRequest call unchanged to the request given at construction, so a subclass
 * can override only the methods whose answers it wants to change.
 */
package com.motorola.httpserver.handlers;

import java.util.Enumeration;

public class HandlerRequestWrapper implements HandlerRequest
{
    public HandlerRequestWrapper(HandlerRequest request)
    {
        mRequest = request;
    }
    public long getDateHeader(String name)
    {
        return mRequest.getDateHeader(name);
    }
    public String getHeader(String name)
    {
        return mRequest.getHeader(name);
    }
    public Enumeration<String> getHeaderNames()
    {
        return mRequest.getHeaderNames();
    }
    public String getMethod()
    {
        return mRequest.getMethod();
    }
    public String getPath()
    {
        return mRequest.getPath();
    }
    public String getRequestURI()
    {
        return mRequest.getRequestURI();
    }
    public String getParameter(String name)
    {
        return mRequest.getParameter(name);
    }
    /**
     * Set once and never null-checked; a null request makes every forwarding call throw
     * NullPointerException.
     */
    protected final HandlerRequest mRequest;
}
