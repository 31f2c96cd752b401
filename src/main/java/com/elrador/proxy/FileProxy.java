/*
 * Serves files from local storage over the embedded HTTP server so that players needing an http
 * URI can read them. getProxyURI registers a file's absolute path in a shared set and returns a
 * URI carrying that path as a query parameter. handleGet answers only paths already in that set,
 * so getProxyURI must run before the URI is requested.
 */
package com.elrador.proxy;

import com.elrador.utils.APIHelper;
import com.motorola.httpserver.handlers.HandlerException;
import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.handlers.HttpHandler;
import com.motorola.httpserver.handlers.utility.RespUtils;
import com.motorola.httpserver.webserver.ContentTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves a local file, named by the path parameter, to players that only take http URIs.
 */
public class FileProxy extends HttpHandler {

    /**
     * A synchronized wrapper, because registration by getProxyURI and lookup by request handling
     * can happen on different threads.
     */
    private static final Set<String> sharedPaths = Collections.synchronizedSet(new HashSet<String>());

    public static URI getProxyURI(File file) throws URISyntaxException {
        sharedPaths.add(file.getAbsolutePath());
        return new URI(HTTPServer.getInstance().getRootURI() + "file/?"
                + APIHelper.formatParams(Collections.<String, Object>singletonMap("path", file.getAbsolutePath())));
    }

    @Override
    protected void handleGet(HandlerRequest request, HandlerResponse response) throws HandlerException, IOException {
        String path = request.getParameter("path");
        // An absent path and a path never registered end in the same 404 as a missing file or a
        // directory, so the response does not tell them apart.
        File file = path == null || !sharedPaths.contains(path) ? null : new File(path);
        if (file == null || !file.isFile()) {
            response.sendError(HttpURLConnection.HTTP_NOT_FOUND);
            return;
        }
        // The type is looked up from the file name; an unknown name gives null, which falls back
        // to application/octet-stream below.
        String type = ContentTypes.getInstance().getContentType(file.getName());
        response.setContentLength(file.length());
        response.setHeader("Connection", "close");
        InputStream in = new FileInputStream(file);
        try {
            RespUtils.createSendResp(response, in, new Date(file.lastModified()),
                    type == null ? "application/octet-stream" : type, 0);
        } finally {
            in.close();
        }
    }
}
