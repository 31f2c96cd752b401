package com.motorola.httpserver.webserver.flash;

import com.motorola.httpserver.webserver.IResponseHandler;
import com.motorola.httpserver.webserver.ServerContext;
import com.motorola.httpserver.webserver.Transaction;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Answers a Flash socket policy request with a policy that allows any domain on the server's port,
 * ended by a zero byte, then closes the connection. No HTTP status line or headers are sent.
 */
public class FlashResponseHandler extends IResponseHandler {
    private byte[] mPolicy;

    public FlashResponseHandler(ServerContext serverContext) {
        super(serverContext);
    }

    @Override
    public void init() {
        mPolicy = ("<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"*\" to-ports=\""
                + mServerContext.getPort() + "\"/></cross-domain-policy>\0").getBytes();
    }

    @Override
    public boolean canHandleRequest(Transaction request) {
        return request.flashRequestPolicy();
    }

    @Override
    public void processResponse(Transaction request) throws UnsupportedOperationException, IOException {
        Transaction resp = request.getResponse();
        resp.setResponseSent(true);
        resp.setKeepAlive(false);
        DataOutputStream dos = resp.getDataOutputStream();
        dos.write(mPolicy);
        dos.flush();
    }
}
