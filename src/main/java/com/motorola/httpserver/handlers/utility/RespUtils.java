/*
 * Builds a 200 response. createSendHeaders sets status, Last-Modified, caching, content type and
 * Date. copy then streams the body from an InputStream in pooled 8 KB buffers, flushing after each
 * chunk and closing the output stream at the end. Headers have to be set before copy runs, and
 * createSendResp keeps that order.
 */
package com.motorola.httpserver.handlers.utility;

import com.motorola.httpserver.handlers.HandlerOutputStream;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.utility.Cache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;

public class RespUtils
{
    public static void createSendHeaders(HandlerResponse response, Date modDate, String contentType, int maxAge)
    {
        if (response != null)
        {
            response.setStatus(HttpURLConnection.HTTP_OK);
            if (modDate != null)
                response.setHeader("Last-Modified", DateTimeUtils.getGMTFormatedTime(modDate));
            // A maxAge of 0 sends Expires equal to now, so the body counts as already stale; any
            // other value, e.g. 3600, sends "Cache-Control: max-age=3600".
            if (maxAge == 0)
                response.setHeader("Expires", DateTimeUtils.getGMTCurrentTimeString());
            else
                response.setHeader("Cache-Control", "max-age="+String.valueOf(maxAge));
            // A null content type defaults to JSON.
            if (contentType == null)
                response.setContentType("application/json");
            else
                response.setContentType(contentType);
            response.setHeader("Date", DateTimeUtils.getGMTCurrentTimeString());
        }
    }

    public static void createSendResp(HandlerResponse response, InputStream is, Date modDate, String contentType, int maxAge) throws IOException
    {
        createSendHeaders(response, modDate, contentType, maxAge);
        copy(is, response);
    }

    public static void copy(InputStream is, HandlerResponse response) throws IOException
    {
        byte[] buffer = sBufferCache.getEntry();
        try
        {
            int total = 0;
            HandlerOutputStream os = response.getOutputStream();
            for (;;)
            {
                int res = is.read(buffer);
                if (res == -1)
                    break;
                os.write(buffer, 0, res);
                total += res;
                response.flushBuffer();
            }
            os.flush();
            os.close();
        }
        finally
        {
            // Returning the buffer in finally keeps the pool from losing an entry when a read or
            // write throws.
            sBufferCache.releaseEntry(buffer);
        }
    }

    private static Cache<byte[]> sBufferCache = new Cache<byte[]>();
    
    static {
        for (int i=0;i<10;i++)
        {
            sBufferCache.addCacheEntry(new byte[8192]);
        }
    }

}
