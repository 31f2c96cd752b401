/*
 * Dispatches each request to a per-method hook by its exact method name. Every hook defaults to
 * 405, and an unknown method gets 501 with its name in the message. Subclasses override only the
 * hooks they serve. Overriding getLastModified turns on conditional GET: an If-Modified-Since that
 * is neither in the future nor older than the resource yields 304 instead of a body. HEAD also
 * gets a Last-Modified header when the time is known.
 */
package com.motorola.httpserver.handlers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.MessageFormat;

abstract public class HttpHandler extends BaseHandler
{
    protected void handleDelete(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException
    {
        resp.sendError(HttpURLConnection.HTTP_BAD_METHOD);
    }

    protected void handleGet(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException
    {
        resp.sendError(HttpURLConnection.HTTP_BAD_METHOD);
    }

    protected void handleHead(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException
    {
        resp.sendError(HttpURLConnection.HTTP_BAD_METHOD);
    }

    protected void handleOptions(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException
    {
        resp.sendError(HttpURLConnection.HTTP_BAD_METHOD);
    }

    protected void handlePost(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException
    {
        resp.sendError(HttpURLConnection.HTTP_BAD_METHOD);
    }

    protected void handlePut(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException
    {
        resp.sendError(HttpURLConnection.HTTP_BAD_METHOD);
    }

    protected void handleTrace(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException
    {
        resp.sendError(HttpURLConnection.HTTP_BAD_METHOD);
    }

    /**
     * Returning -1 means the time is unknown, which skips all conditional-GET logic and the
     * Last-Modified header.
     */
    protected long getLastModified(HandlerRequest req)
    {
        return -1;
    }

    public void handleRequest(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException
    {
        String method = req.getMethod();
        // equals is case-sensitive, so a lowercase "get" falls through to the 501 branch, and a
        // null method throws NullPointerException.
        if (method.equals("GET"))
        {
            long lastModified = getLastModified(req);
            if (lastModified == -1)
                handleGet(req, resp);
            else
            {
                // -1 is taken to mean the request has no usable If-Modified-Since header, so the
                // full body is served.
                long ifModifiedSince = req.getDateHeader("If-Modified-Since");
                if (ifModifiedSince == -1)
                    handleGet(req, resp);
                else
                {
                    // Negative values other than -1 still reach this branch but get no
                    // Last-Modified header.
                    if (lastModified >= 0)
                        resp.setDateHeader("Last-Modified", lastModified);
                    long now = System.currentTimeMillis();
                    // Example: with lastModified 1000, ifModifiedSince 2000 and now 5000, the
                    // result is 304; an ifModifiedSince of 500 is older than the resource, and one
                    // later than now is not trusted, so both serve the full GET.
                    if (now >= ifModifiedSince && ifModifiedSince >= lastModified)
                        // The cache copy is good.
                        resp.sendError(HttpURLConnection.HTTP_NOT_MODIFIED);
                    else
                        handleGet(req, resp);
                }
            }
        }
        else
        if (method.equals("HEAD"))
        {
            long lastModified = getLastModified(req);
            if (lastModified >= 0)
                resp.setDateHeader("Last-Modified", lastModified);
            handleHead(req, resp);
        }
        else
        if (method.equals("POST"))
            handlePost(req, resp);
        else
        if (method.equals("PUT"))
            handlePut(req, resp);
        else
        if (method.equals("DELETE"))
            handleDelete(req, resp);
        else
        if (method.equals("OPTIONS"))
            handleOptions(req, resp);
        else
        if (method.equals("TRACE"))
            handleTrace(req, resp);
        else
        {
            String errMsg = "Method {0} is not defined or supported";
            Object[] errArgs = new Object[1];
            errArgs[0] = method;
            // MessageFormat replaces {0} with the method name, e.g. "Method PATCH is not defined
            // or supported".
            errMsg = MessageFormat.format(errMsg, errArgs);
            resp.sendError(HttpURLConnection.HTTP_NOT_IMPLEMENTED, errMsg);
        }
    }
}
