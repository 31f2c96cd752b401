/*
 * Builds a small HTML page that plays a stream through the embedded server. getPlayerURI puts the
 * stream's URI into the url parameter of a /player/ link on the root URI, and handleGet reads that
 * parameter back and writes it into the page's video element.
 */
package com.elrador.proxy;

import com.elrador.utils.APIHelper;
import com.motorola.httpserver.handlers.HandlerException;
import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.handlers.HttpHandler;
import com.motorola.httpserver.handlers.utility.RespUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Answers a page that plays the stream named by the url parameter in an HTML video element.
 */
public class VideoPlayer extends HttpHandler {

    public static URI getPlayerURI(URI stream) throws URISyntaxException {
        return new URI(HTTPServer.getInstance().getRootURI() + "player/?"
                + APIHelper.formatParams(Collections.<String, Object>singletonMap("url", stream.toString())));
    }

    @Override
    protected void handleGet(HandlerRequest request, HandlerResponse response) throws HandlerException, IOException {
        String url = request.getParameter("url");
        // Without a url there is nothing to play, so the request is refused with 400 rather than
        // answered with an empty page.
        if (url == null) {
            response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
            return;
        }
        // Escaping turns quotes, ampersands and angle brackets into entities, so a URL such as
        // a?x=1&y="2" stays inside the src attribute.
        String escaped = StringEscapeUtils.escapeHtml(url);
        byte[] page = ("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
                + "<body style=\"margin:0;background:#000\"><video src=\"" + escaped
                + "\" controls autoplay style=\"width:100%;height:100%\"></video></body></html>").getBytes("UTF-8");
        // The length is the count of UTF-8 bytes, not of characters, since a non-ASCII character
        // takes several bytes.
        response.setContentLength(page.length);
        response.setHeader("Connection", "close");
        RespUtils.createSendResp(response, new ByteArrayInputStream(page), null, "text/html; charset=utf-8", 0);
    }
}
