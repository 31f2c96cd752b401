package com.motorola.httpserver.webserver;

import com.motorola.httpserver.utility.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Default (built-in) implementation of a Response handler; implements
 * static content retrieval, and provides implementations of
 * addResponseHeaders() and sendBody().
 *
 */
public class DefaultResponseHandler  extends IResponseHandler {
    /**
     * One cache policy: a file-name suffix in mType plus the values passed to addCacheControl and
     * addExpires for files whose path ends with that suffix.
     */
    static class CacheDirectiveType {
        String  mType;
        int     mMaxAge;
        boolean mNoCache;
        boolean mNoStore;
        boolean mPublic;
        int     mExpiresDelta;

    }
    public DefaultResponseHandler(ServerContext serverContext) {
        super(serverContext);
    }

    @Override
    public void init() {
        // Only the first init() call parses the cache settings; later calls only reload the page
        // and directory options. A string with fewer than six fields or a non-numeric number field
        // throws here.
        if (mCacheDefaults == null) {
            mCacheDefaults = new CacheDirectiveType();
            // The defaults string uses the same positions as a table entry, and its type field at
            // index 0 is not read. For example, "x,3600,false,false,true,1" gives max-age 3600 and
            // public, with Expires one day ahead. Boolean.valueOf is true only for "true" in any
            // case; any other text gives false.
            String [] elems = mServerContext.getServerCacheControlDefaults().split(",");

            mCacheDefaults.mMaxAge = Integer.valueOf(elems[1]);
            mCacheDefaults.mNoCache = Boolean.valueOf(elems[2]);
            mCacheDefaults.mNoStore = Boolean.valueOf(elems[3]);
            mCacheDefaults.mPublic = Boolean.valueOf(elems[4]);
            mCacheDefaults.mExpiresDelta = Integer.valueOf(elems[5]);
            String [] items = mServerContext.getServerCacheControlByType();
            // Entries keep the configured order, and addResponseHeaders uses the first suffix that
            // matches. A longer suffix must therefore come before a shorter one it ends with, for
            // example ".min.js" before ".js".
            mCacheTable = new Vector<CacheDirectiveType>();

            for (String i: items) {
                CacheDirectiveType cdt = new CacheDirectiveType();
                elems = i.split(",");
                cdt.mType = elems[0];
                cdt.mMaxAge = Integer.valueOf(elems[1]);
                cdt.mNoCache = Boolean.valueOf(elems[2]);
                cdt.mNoStore = Boolean.valueOf(elems[3]);
                cdt.mPublic = Boolean.valueOf(elems[4]);
                cdt.mExpiresDelta = Integer.valueOf(elems[5]);
                mCacheTable.add(cdt);
            }

        }
        mDefaultPage = mServerContext.getDefaultPage();
        mDirDefaultPage = mServerContext.getDirectoryDefaultPage();
        mDirRead = mServerContext.getDirectoryRead();
    }

    /**
     * This handler will process GET, HEAD and OPTIONS requests.
     */
    @Override
    public boolean canHandleRequest(Transaction req) {
        RequestType rt = req.getRequestType();
        return (rt == RequestType.GET
                || rt == RequestType.HEAD
                || rt == RequestType.OPTIONS);
    }

    /**
     * Implements processResponse() from abstract base; calls appropriate
     * method to process a GET, HEAD or OPTIONS request.
     */
    @Override
    public void processResponse(Transaction req)
            throws UnsupportedOperationException, IOException  {
        if (req.getRequestType() == RequestType.GET) {
            processGET(req);
        } else if (req.getRequestType() == RequestType.HEAD) {
            processHEAD(req);
        } else if (req.getRequestType() == RequestType.OPTIONS) {
            processOPTIONS(req);
        } else {
            // This is reached only for request types that canHandleRequest would have refused.
            throw new UnsupportedOperationException(req.getRequestType().toString());
        }
    }

    /**
     * Process a GET request; calls processHEAD, then sets the file flag
     * to allow the body to be sent.
     *
     * @param req
     * @throws IOException
     */
    private void processGET(Transaction req) throws IOException {
        // HEAD does all the header work; GET differs only in turning the body on afterwards.
        processHEAD(req); // GET processing begins with HEAD processing
        // Only a plain 200 streams the file. Errors, redirects and 304 responses have already been
        // sent with the flag off.
        if (req.getResponse().getHttpStatusCode() == HttpCode.OK) {
            // sets the file flag so the body will be sent
            req.getResponse().setFileFlag(true);
        }
    }

    /**
     * Process a HEAD request, via calls to processFileInfo().
     * @param req
     * @throws IOException
     */
    private void processHEAD(Transaction req) throws IOException {
        Transaction resp = req.getResponse();
        // HTTP/1.1 requires a Host header; HTTP/1.0 requests may omit it.
        if (req.getHttpMajorVer() == 1 && req.getHttpMinorVer() == 1
                && !req.getHeaders().hasHeader("HOST")) {
            Log.e("DefaultResponseHandler", "Bad request, missing HOST header!");
            sendError(mServerContext, resp, HttpCode.BAD_REQUEST);
        } else {
            processFileInfo(req);
            // Cleared so that a HEAD never streams the file; processGET sets it again when needed.
            resp.setFileFlag(false);
            // If processFileInfo already sent an error, redirect or 304, that path set the
            // default-header flag, so this call adds nothing.
            this.addResponseHeaders(resp, true, true);
        }
    }

    /**
     * Process an OPTIONS request; adds the response headers and the
     * allowed methods.
     * @param req
     */
    private void processOPTIONS(Transaction req) {
        Transaction resp = req.getResponse();
        this.addResponseHeaders(resp, false, false);
        resp.addHeader("CONTENT-LENGTH", "0");
        resp.addHeader("CONTENT-TYPE", "httpd/unix-directory");
        resp.addHeader("ALLOW", "GET, POST, HEAD, OPTIONS");
    }


    /**
     * Process a request with an IF-MODIFIED-SINCE header; if current file
     * modified date matches that in the IF-MODIFIED-SINCE, then a
     * NOT-MODIFIED response is sent.
     *
     * @param req
     */
    private void processIfModified(Transaction req) {
        Transaction resp = req.getResponse();
        String ifModifiedSince = req.getHeaders().getHeaderValue("IF-MODIFIED-SINCE");
        // Checked only while the response is still a 200, so an earlier error is never turned into
        // a 304.
        if (ifModifiedSince != null && resp.getHttpStatusCode() == HttpCode.OK) {
            try {
                Date rlm = mServerContext.getDate(ifModifiedSince);
                // Only an exact match of the two times, to the second, gives a 304. Any earlier or
                // later date falls through to a full response.
                if (rlm.getTime() / 1000 == resp.getLastModified() / 1000) {
                    // Headers.addHeader appends rather than replaces, so this leaves the 0 added
                    // by sendMessage as the only Content-Length.
                    resp.getHeaders().removeHeader("CONTENT-LENGTH");
                    sendMessage(mServerContext, resp, HttpCode.NOT_MODIFIED);
                }
            } catch (Exception e) {
                // Any failure here, whether a date that cannot be parsed or an IOException while
                // sending, is only logged and not rethrown.
                Log.e("DefaultResponseHandler", "processIfModified exception: " + e.toString());
            }
        }
    }

    /**
     * Obtain and/or generate file information for request; converts the request
     * path into a server-specific file path; checks for a valid default page
     * (for the "/" request case) and applies redirection if the page is a directory.
     *
     * @param req
     * @throws IOException
     */
    private void processFileInfo(Transaction req) throws IOException {
        String absPath = null;
        String reqPath = req.getUri().getPath();
        String tarPath = null;
        Transaction resp = req.getResponse();

        if (reqPath.equals("/") && mDefaultPage != null) {
            // if this is a nominal request, grab the default page
            tarPath = mDefaultPage;
        } else {
            tarPath = reqPath;
        }
        if (tarPath != null) {
            absPath = VirtualPaths.getInstance().getAbsPathFromVirPath(tarPath);
        }

        // With no virtual-path mapping and no root path, a path gets a 400 Bad Request.
        if (absPath == null) {
            sendError(mServerContext, resp, HttpCode.BAD_REQUEST);
            return;
        }

        // Set before the checks below so that error and redirect paths, and the cache lookup, see
        // a path. It is replaced if a .gz file is served instead.
        resp.setAbsoluteFilePath(absPath);

        File target = new File(absPath);

        // Redirects so relative links resolve inside the directory, for example "/docs" becomes
        // "/docs/".
        if (target.isDirectory() && !reqPath.endsWith("/")) {
            sendRedirect(mServerContext, resp, reqPath + "/", HttpCode.MOVED_PERMANENTLY);
            return;
        } else  if (target.isDirectory() && reqPath.endsWith("/") && mDirDefaultPage == true) {
            String newPath = absPath + "index.html";
            absPath = newPath;
            target = new File(absPath);
        } else if (target.isDirectory() && mDirRead == false) {
            sendError(mServerContext, resp, HttpCode.FORBIDDEN);
            return;
        }
        // For a missing file, a precompressed sibling is tried, for example "app.js.gz" for
        // "app.js". It is sent as stored, with Content-Encoding set to gzip.
        if (!target.exists()) {
            // append ".gz" to absPath & try again
            target = new File(absPath+".gz");
            if (target.exists()) {
                // identify the content-encoding = "gzip"
                resp.addHeader("CONTENT-ENCODING", "gzip");
                resp.setAbsoluteFilePath(target.getAbsolutePath());
            } else {
                Log.e("DefaultResponseHandler", "Not Found: " + absPath);
                sendError(mServerContext, resp, HttpCode.NOT_FOUND);
                return;
            }
        }

        // The timestamps come from the file actually served, which is the .gz file when one was
        // found.
        Date lm = new Date(target.lastModified());
        resp.setLastModified(target.lastModified());

        resp.addHeader("LAST-MODIFIED", mServerContext.getTimeString(lm));

        // This must run after setLastModified, which it compares against, and before
        // Content-Length is added below.
        processIfModified(req);

        if (resp.getHttpStatusCode() != HttpCode.NOT_MODIFIED) {
            resp.addHeader("CONTENT-LENGTH", String.valueOf(target.length()));
            // The type comes from absPath, not from the .gz name, so "app.js.gz" is still typed as
            // .js.
            String ct = getContentType(absPath);

            if (ct == null) {
                resp.addHeader("CONTENT-TYPE", "application/octet-stream");
            } else {
                resp.addHeader("CONTENT-TYPE", ct);
            }
        }
    }

    /**
     * Send the message body; if the Transaction's file flag is true, then
     * the content file is opened, then & copied out to the Transaction's
     * DataOutputStream.
     *
     * @param response
     * @throws IOException
     */
    @Override
    public void sendBody(Transaction response) throws IOException {
        DataOutputStream dos = response.getDataOutputStream();
        // The flag is set only by a GET that ended in 200; every other response just flushes.
        if (response.getFileFlag()) {
            FileInputStream fin = new FileInputStream(response.getAbsoluteFilePath());
            try {
                copy(fin, dos);
            } catch (IOException ioe) {
                Log.e("DefaultResponseHandler", "sendBody failed!");
                throw ioe;
            } finally {
                // Closed even when the copy fails.
                fin.close();
            }
        }
        dos.flush();
    }

    // contains CacheControlByType cache control entries
    private Vector<CacheDirectiveType> mCacheTable;

    // default cache directive values if no entry in CacheTable matches request
    private CacheDirectiveType mCacheDefaults;

    // these come from configuration file options
    private boolean mDirDefaultPage = false;
    private boolean mDirRead = false;
    private String mDefaultPage = null;

    /**
     * Generate standard set of response headers, then provide content specific
     * headers like Cache-Control and Expires headers.  If headers have already been
     * added for this response, then no processing takes place.
     *
     * @param response
     * @param addCacheControl
     * @param addExpires
     */
    public void addResponseHeaders(Transaction response, boolean addCacheControl, boolean addExpires) {
        // Runs once per response; later calls leave the headers as they are.
        if (!response.defaultHeaderFlag()) {
            response.addHeader("DATE", mServerContext.getTimeString(new Date()));
            response.addHeader("SERVER", mServerContext.getServerVersionString());

            // Cache headers are added only for 2xx and 304 responses, and only when a file path
            // was set.
            if ((response.getHttpStatusCode().code() < 300
                    || response.getHttpStatusCode() == HttpCode.NOT_MODIFIED)
                    && response.getAbsoluteFilePath() != null) {

                boolean found = false;

                for (int i=0; i<mCacheTable.size() && !found; i++) {
                    // The suffix test is case-sensitive and applies to the full served path, so
                    // "app.js.gz" does not match ".js".
                    if (response.getAbsoluteFilePath().endsWith(mCacheTable.elementAt(i).mType)) {
                        CacheDirectiveType cdt = mCacheTable.elementAt(i);
                        addCacheControl(response, cdt.mMaxAge, cdt.mNoCache, cdt.mNoStore, cdt.mPublic);
                        addExpires(mServerContext, response, cdt.mExpiresDelta);
                        found = true;
                    }
                }

                if (!found) {
                    addCacheControl(response,
                            mCacheDefaults.mMaxAge,
                            mCacheDefaults.mNoCache,
                            mCacheDefaults.mNoStore,
                            mCacheDefaults.mPublic);
                    addExpires(mServerContext, response, mCacheDefaults.mExpiresDelta);
                }

            }
            response.setDefaultHeaderFlag(true);
        }
    }
}
