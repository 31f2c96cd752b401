/*
 * Contract for a request handler: set up with a shared context, handle each request, then release.
 */
package com.motorola.httpserver.handlers;

import java.io.IOException;

public interface Handler
{
    void init(HandlerContext sc) throws HandlerException;
    void handleRequest(HandlerRequest req, HandlerResponse resp) throws HandlerException, IOException;
    void destroy();
}
