/*
 * Stores the context passed to init(HandlerContext) and then calls the no-argument init() hook, so
 * a subclass overrides that hook and can already read the context through getHandlerContext().
 */
package com.motorola.httpserver.handlers;

public abstract class BaseHandler implements Handler
{
    private HandlerContext mHandlerContext = null;

    public void init(HandlerContext sc) throws HandlerException
    {
        mHandlerContext = sc;
        init();
    }

    public void init() throws HandlerException
    {
    }

    public void destroy()
    {
    }

    public HandlerContext getHandlerContext()
    {
        return mHandlerContext;
    }
}
