package com.motorola.httpserver.handlers;

import java.io.IOException;

public interface HandlerResponse
{
    /**
     * Send an error to the client.
     * Once an error is returned, the response is sent and cannot be used for further
     * operations.
     * @param rc The error code.
     * @throws IOException
     */
    void sendError(int rc) throws IOException;
    /**
     * Like sendError(int), with a message added; HttpHandler passes its unsupported-method text
     * here.
     */
    void sendError(int rc, String msg) throws IOException;
    /**
     * Flush all the headers and then the data.
     * @throws IOException
     */
    void flushBuffer() throws IOException;
    /**
     * Set the content type to use to send in the response.
     */
    void setContentType(String type);
    /**
     * The length is a long, so lengths beyond the int range of 2147483647 bytes can be declared.
     */
    void setContentLength(long len);
    /**
     * RespUtils sets 200 here before adding its caching headers.
     */
    void setStatus(int rc);
    /**
    * Writes a raw header data.
    */
    void setHeader(String name, String value);
    /**
     * Set a date header value.
     * This function places the date header value in a string format as 
     * referenced by HTTP.
     */
    void setDateHeader(String name, long date);
    /**
     * Get the response's output stream.
     * This output stream can be used to write either CGI output or the
     * raw HTML page to send back to the client.
     */
    HandlerOutputStream getOutputStream() throws IOException;
}
