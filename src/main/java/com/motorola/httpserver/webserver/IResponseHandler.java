package com.motorola.httpserver.webserver;

import android.content.Context;
import android.net.Uri;

import com.motorola.httpserver.utility.Cache;
import com.motorola.httpserver.utility.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

/**
 * Defines basic response handler class.  The processResponse() method is
 * abstract and should be implemented in derived classes.  Most methods are provided
 * with static variants, and instance versions are bound to the static versions by
 * default.
 */
public abstract class IResponseHandler {
    private static Context mContext = null;
    public static final byte[] CHUNK_SEP = new byte[]{13, 10};
    /**
     * A zero-size chunk followed by an empty line ("0\r\n\r\n") ends a chunked body.
     */
    public static final byte[] CHUNK_TERMINATOR = new byte[]{'0', 13, 10, 13, 10};
    protected ServerContext mServerContext;

    /**
     * Both pools are static, shared by every handler instance, and created by the first
     * constructor.
     */
    static Cache<StringBuilder> mHeaderBuilderCache = null;
    static Cache<byte[]> mBufferCache = null;

    /**
     * Initialize the static cache objects
     *
     * @param bufSize
     */
    private synchronized static void initCache(int bufSize) {
        // Synchronized so that concurrent first constructions create each pool only once. The
        // buffer size comes from the first ServerContext, and sizes passed later are ignored.
        if (mHeaderBuilderCache == null) {
            mHeaderBuilderCache = new Cache<StringBuilder>();
            for (int i=0; i<10; i++) {
                mHeaderBuilderCache.addCacheEntry(new StringBuilder(1024));
            }
        }
        if (mBufferCache == null) {
            mBufferCache = new Cache<byte[]>();
            for (int i=0; i<10; i++) {
                mBufferCache.addCacheEntry(new byte[bufSize]);
            }
        }
    }

    /**
     * Stores the server context and initializes the shared caches.
     *
     * @param serverContext the serverContext
     */
    public IResponseHandler(ServerContext serverContext) {
        this.mServerContext = serverContext;
        initCache(this.mServerContext.getDefaultBufferSize());
        // This field is static, so each new handler overwrites the value used by all handlers.
        mContentExpiresDelta = mServerContext.getContentExpiresDelta();
    }

    /**
     * Generate & format the appropriate response; calls processResponse(),
     * then, if the response has not been sent yet, sends it via sendResponse().
     *
     * @param req
     */
    public void handleRequest(Transaction req) {
        Transaction resp = req.getResponse();

        try {
            // processResponse may send the response itself, as for errors, redirects and 304s. The
            // sent check prevents a second status line.
            processResponse(req);
            // if the response isn't sent, the send it
            if (!resp.getResponseSent()) {
                sendResponse(resp);
            }
        } catch (IOException e) {
            // On an I/O failure the connection is marked as not reusable, and the exception goes
            // no further. Runtime exceptions are not caught here.
            Log.e("IResponseHandler", e.toString());
            resp.setKeepAlive(false);
        }
    }

    /**
     * Generate and send an empty response; sends a response message with the
     * code indicated, and adds appropriate headers..
     *
     * @param response the response object
     * @param code the status code
     * @throws IOException if there are problems writing data to the output stream
     */
    public static void sendMessage(ServerContext context, Transaction response, HttpCode code) throws IOException {
        response.setHttpStatusCode(code);
        // A body-less reply must not also announce chunked encoding. Because addHeader appends,
        // any Content-Length added earlier has to be removed by the caller.
        response.addHeader("CONTENT-LENGTH", "0");
        response.removeHeader("TRANSFER-ENCODING");

        // No Cache-Control or Expires header is added for these replies.
        addDefaultResponseHeaders(context, response, false, false);

        // Cleared so that no file body follows these headers.
        response.setFileFlag(false);
        sendResponseStatic(response);
    }

    /**
     * Send a nominal error response, with a CONTENT-LENGTH of 0
     *
     * @param context
     * @param response the response object
     * @param err the error code
     * @throws IOException if there are problems writing data to the output stream
     */
    public static void sendError(ServerContext context, Transaction response, HttpCode err) throws IOException {
        response.setHttpStatusCode(err);
        response.addHeader("CONTENT-LENGTH", "0");
        response.removeHeader("TRANSFER-ENCODING");

        addDefaultResponseHeaders(context, response, false, false);

        response.setFileFlag(false);
        sendResponseStatic(response);
    }

    /**
     * Send an error response with the given message as body.
     *
     * @param context
     * @param response
     * @param err
     * @param msg
     * @throws IOException
     */
    public static void sendError(ServerContext context, Transaction response, HttpCode err, String msg) throws IOException {
         response.setHttpStatusCode(err);
         // This counts chars, so it matches the bytes written only when msg is single-byte text.
         response.addHeader("CONTENT-LENGTH", String.valueOf(msg.length()));
         response.removeHeader("TRANSFER-ENCODING");

         addDefaultResponseHeaders(context, response, false, false);

         response.setFileFlag(false);
         sendHeadersStatic(response);

         PrintWriter bpw = response.getBodyPrintWriter();
         if (bpw != null) {
             try {
                 bpw.write(msg);
                 bpw.flush();
             } finally {
                 bpw.close();
             }
         }
     }

    /**
     * Send an HTTP redirect (code 3xx) to the specified URI; if the request has a
     * host header, the location is built from that host and the URI.
     *
     * @param response
     * @param relativeUri
     * @throws IOException
     */
    public static void sendRedirect(ServerContext context, Transaction response, String relativeUri, HttpCode redirectCode) throws IOException {
        Transaction req = response.getRequest();

        String host = req.getHeaders().getHeaderValue("HOST");
        Uri location = null;

        if (host != null) {
            Uri.Builder ub = new Uri.Builder();
            ub.path(relativeUri);

            if (response.getRequest().getSSLSession() != null) {
                ub.scheme("https");
            } else {
                ub.scheme("http");
            }

            // The host value is used as received, without re-encoding.
            ub.encodedAuthority(host);
            location = ub.build();
        } else {
            location = Uri.parse(relativeUri);
        }


        sendRedirect(context, response, location, redirectCode);
    }

    public static void sendRedirect(ServerContext context, Transaction response, Uri newLoc, HttpCode redirectCode) throws IOException {

        response.addHeader("LOCATION", newLoc.toString());
        response.setHttpStatusCode(redirectCode);

        response.addHeader("CONTENT-LENGTH", "0");
        response.removeHeader("TRANSFER-ENCODING");

        // A 3xx status gets no cache headers, because that step runs only for codes below 300 and
        // for 304.
        addDefaultResponseHeaders(context, response, false, false);
        response.setFileFlag(false);
        sendResponseStatic(response);
    }

    /**
     * Add response headers that are common to almost any response; for those
     * responses that are successful (response code < 300, plus not-modified(304)), a
     * Cache-Control header is added for .html files if the addCacheControl flag is set;
     * also, if mContentExpiresDelta is non-zero, and the addExpires flag is set,
     * then an Expires header will be added.
     *
     * If the defaultHeadersFlag is set, then defaults are added just one time, and the flag
     * is set, to prevent re-doing this step each time.
     *
     * @param context
     * @param response the response object where the headers will be added
     * @param addCacheControl flag to indicate whether Cache-Control header should be added
     * @param addExpires flag to indicate whether Expires header should be added
     */
    public static void addDefaultResponseHeaders(ServerContext context, Transaction response, boolean addCacheControl, boolean addExpires) {
        if (!response.defaultHeaderFlag()) {
            response.addHeader("DATE", context.getTimeString(new Date()));
            response.addHeader("SERVER", context.getServerVersionString());

            // Runs after the caller's headers are in place, so a "Connection: close" already on
            // the response is taken into account.
            processConnectionHeader(response.getRequest());

            if ((response.getHttpStatusCode().code() < 300
                    || response.getHttpStatusCode() == HttpCode.NOT_MODIFIED)) {
                // This variant covers .html files only and gives "no-cache, public" with no
                // max-age.
                if (addCacheControl && response.getAbsoluteFilePath() != null && response.getAbsoluteFilePath().endsWith(".html")) {
                    addCacheControl(response, -1, true, false, true);
                }
                // Here a delta of 0 disables Expires, although addExpires itself treats 0 as the
                // current time.
                if (mContentExpiresDelta != 0 && addExpires) {
                    addExpires(context, response, mContentExpiresDelta);
                }
            }
            response.setDefaultHeaderFlag(true);
        }
    }

    /**
     * Add a Cache-Control header directive.
     *
     * @param response the response object getting the Cache-Control header directive
     * @param maxAge if >= 0, then a max-age=xxx term is generated
     * @param noCache if true, then "no-cache" is added to the directive
     * @param noStore if true, then "no-store" is added to the directive
     * @param publicCache if true, then "public" is added to the directive
     */
    public static void addCacheControl(Transaction response,
            int maxAge,
            boolean noCache,
            boolean noStore,
            boolean publicCache) {
        // A pooled builder is used. For example, (3600, false, true, false) gives "max-age=3600,
        // no-store"; a comma is added only after an earlier term.
        StringBuilder sb = mHeaderBuilderCache.getEntry();

        try {
            if (maxAge >= 0) {
                sb.append("max-age=").append(maxAge);
            }
            if (noCache) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("no-cache");
            }
            if (noStore) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("no-store");
            }
            if (publicCache) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("public");
            }
            response.addHeader("CACHE-CONTROL", sb.toString());
        } finally {
            // The finally block resets the builder and returns it to the pool, even if addHeader
            // throws.
            sb.setLength(0);
            sb.ensureCapacity(1024);
            mHeaderBuilderCache.releaseEntry(sb);
        }
    }

    private static int mContentExpiresDelta = 0;

    /**
     * Add an Expires header to the indicated response, set to the current
     * time plus 'delta' number of days; no header is added if delta is negative.
     *
     * @param response
     */
    public static void addExpires(ServerContext context, Transaction response, int delta) {
        // Delta is in days: a negative value adds no header, 0 gives the current time (already
        // expired), and 7 gives one week ahead.
        if (delta >= 0) {
            Calendar cal = Calendar.getInstance();
            if (delta > 0) {
                cal.add(Calendar.DATE, delta);
            }
            response.addHeader("EXPIRES", context.getTimeString(cal.getTime()));
        }
    }

    /**
     * Generate & send the response via a call to sendHeadersStatic(),
     * followed by sendBodyStatic()
     *
     * @param response
     * @throws IOException
     */
    public static void sendResponseStatic(Transaction response) throws IOException {
        try {
            sendHeadersStatic(response);
            sendBodyStatic(response);
        } catch (IOException ioe) {
            Log.e("IResponseHandler", "SendBody excpetion:" + ioe.getMessage());
            throw ioe;
        }
    }

    /**
     * Send the response headers
     *
     * @param response
     * @throws IOException
     */
    public static void sendHeadersStatic(Transaction response) throws IOException {
        DataOutputStream dos = response.getDataOutputStream();

        try {
            // Marked before writing, so a failed write still counts as sent and handleRequest will
            // not try again.
            response.setResponseSent(true);
            processConnectionHeader(response.getRequest());

            // Status line in the form "HTTP/<major>.<minor> <code> <message>".
            dos.writeBytes("HTTP/");
            dos.writeBytes(String.valueOf(response.getHttpMajorVer()));
            dos.writeByte('.');
            dos.writeBytes(String.valueOf(response.getHttpMinorVer()));
            dos.writeByte(' ');
            dos.writeBytes(String.valueOf(response.getHttpStatusCode().code()));
            dos.writeByte(' ');
            dos.writeBytes(response.getHttpStatusCode().message());
            dos.writeBytes("\r\n");
            response.getHeaders().writeHeaders(dos);
            // The empty line ends the header block; body bytes may only follow after it.
            dos.writeBytes("\r\n");
            dos.flush();
        } catch (IOException e) {
            Log.e("IResponseHandler", "Error sending headers: " + e.toString());
            throw e;
        }
    }

    /**
     * The static variant sends no body; it only flushes.
     */
    public static void sendBodyStatic(Transaction response) throws IOException {
        DataOutputStream dos = response.getDataOutputStream();
        dos.flush();
    }

    /**
     * Generate & send the response via a call to sendHeadersStatic(),
     * and sendBody()
     *
     * @param response
     * @throws IOException
     */
    public void sendResponse(Transaction response) throws IOException {
        try {
            sendHeadersStatic(response);
            sendBody(response);
        } catch (IOException ioe) {
            Log.e("IResponseHandler", "SendBody excpetion:" + ioe.getMessage());
            throw ioe;
        }
    }

    /**
     * This method is called by sendResponse() to send the body data to the
     * response output stream
     *
     * @param response the response object whose body will be sent
     */
    public void sendBody(Transaction response) throws IOException {
        this.sendBodyStatic(response);
    }

    /**
     * Copy all data from input stream to output stream
     *
     * @param is input stream from which data will be read
     * @param os output stream where data will be copied
     * @throws IOException if there is some problem reading from the input stream or writing
     *   to the output stream
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte [] buffer = null;

        try {

            int bytesRead;
            int total = 0;
            buffer = mBufferCache.getEntry();

            // read returns -1 only at end of stream. The buffer size is the one fixed when the
            // pool was created.
            while ((bytesRead = is.read(buffer)) >= 0) {
                os.write(buffer, 0, bytesRead);
                total += bytesRead;
            }

            os.flush();
        } finally {
            // The buffer is returned to the pool even when a read or write fails.
            mBufferCache.releaseEntry(buffer);
        }
    }

    /**
     * Handler-specific initialization; must be implemented in derived classes.
     */
    public abstract void init();

    /**
     * Method must be implemented in derived classes; should return true
     * if it can process the request given it's operation and parameters
     *
     * @param request
     * @return true if this handler can process this request
     */
    public abstract boolean canHandleRequest(Transaction request);


    /**
     * Method must be implemented in derived classes; performs processing
     * for the response; if needed, a handler's sendResponse(), sendHeadersStatic(),
     * or sendBody() can be called during processing of this method.
     *
     * @param request
     * @throws UnsupportedOperationException if this handler cannot handle this class of request
     *   (usually because of unsupported operation or parameters
     * @throws IOException if some error occurs reading, writing, or calculating the response
     */
    public abstract void processResponse(Transaction request)
            throws UnsupportedOperationException, IOException ;

    /**
     * Add the Connection header to the response:
     * <UL>
     * <LI>if the request or the response has a "Connection: close" header, keep-alive is disabled
     * <LI>if the request is HTTP/1.0, keep-alive is disabled
     * <LI>"Connection: keep-alive" or "Connection: close" is then added according to
     * the response's keep-alive setting
     * </UL>
     *
     * @param req the request whose response gets the Connection header
     */
    public static void processConnectionHeader(Transaction req) {
        Transaction resp = req.getResponse();

        // if either the request OR response asks for CONNECTION : close,
        // then close the connection
        if (req.getHeaders().testNoCaseHeaderValue("CONNECTION", "close")) {
            resp.setKeepAlive(false);
        }
        if (resp.getHeaders().testNoCaseHeaderValue("CONNECTION", "close")) {
            resp.setKeepAlive(false);
        }

        // HTTP/1.0 has no persistence -- non-persistent by default
        if (req.getHttpMajorVer() == 1 && req.getHttpMinorVer() == 0) {
            resp.setKeepAlive(false);
        }

        resp.removeHeader("CONNECTION");
        if (resp.getKeepAlive()) {
            resp.addHeader("CONNECTION", "keep-alive");
        } else {
            resp.addHeader("CONNECTION", "close");
        }
    }

    public static String getContentType(String path) {
        return ContentTypes.getInstance().getContentType(path);
    }

    /**
     * Set the static application context.
     *
     * @param ctx
     */
    public static void setContext(Context ctx) {
        mContext = ctx;
    }
}
