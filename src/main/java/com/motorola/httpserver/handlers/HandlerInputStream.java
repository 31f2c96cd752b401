/*
 * Passes single-byte reads through to the wrapped stream; bulk reads use InputStream's default
 * loop over read().
 */
package com.motorola.httpserver.handlers;

import java.io.IOException;
import java.io.InputStream;

public class HandlerInputStream extends InputStream
{
    public HandlerInputStream(InputStream dis)
    {
        mDIS = dis;
    }

    public int read() throws IOException
    {
        return mDIS.read();
    }
    private InputStream mDIS = null;
}
