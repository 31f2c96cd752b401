package com.motorola.httpserver.handlers;

import com.motorola.httpserver.webserver.ChunkedOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A handler's response body stream over the connection's output; chunked when the response uses
 * chunked transfer coding. close() ends the body but leaves the connection open.
 */
public class HandlerOutputStream extends OutputStream {
    private final OutputStream mOut;
    private final boolean mChunked;

    public HandlerOutputStream(DataOutputStream dos, boolean chunked) {
        mOut = chunked ? new ChunkedOutputStream(dos) : dos;
        mChunked = chunked;
    }

    @Override
    public void write(int b) throws IOException {
        mOut.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        mOut.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        mOut.flush();
    }

    @Override
    public void close() throws IOException {
        if (mChunked) {
            mOut.close(); // writes the last chunk only
        } else {
            mOut.flush();
        }
    }
}
