/*
 * Serves media to a local player by answering GET requests either from files already in the stream
 * cache or by forwarding them to the remote server and relaying the reply. handleGet first
 * resolves the target URL and reads its file_id, server_id and segment query values, then looks up
 * a CachedFile through a static LRU map that the background caching thread also uses. On a miss it
 * copies the request headers onto an HttpGet, sends it through ServerAPI and copies status and
 * headers back to the client. Large, unsized, playlist or segment responses go through
 * bufferAndStream: the calling thread writes the upstream body to a temp file while a second
 * thread reads that file out to the client, the two coordinating through one StreamParams
 * instance, and a clean, complete transfer may then be moved into the cache. init and destroy both
 * empty the stream cache directory.
 */
package com.elrador.proxy;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.motorola.httpserver.handlers.HandlerException;
import com.motorola.httpserver.handlers.HandlerOutputStream;
import com.motorola.httpserver.handlers.HandlerRequest;
import com.motorola.httpserver.handlers.HandlerResponse;
import com.motorola.httpserver.handlers.HttpHandler;
import com.motorola.httpserver.webserver.ContentTypes;
import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.api.interfaces.ZumoIdentifiable;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.configuration.UserSettings;
import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.file.RemoteFile;
import com.elrador.file.SongInfo;
import com.elrador.file.VideoNode;
import com.elrador.file.cache.CachedFile;
import com.elrador.filesystem.FileLock;
import com.elrador.local.server.LocalServer;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.files.FileMetadataSyncTask;
import com.elrador.utils.APIHelper;
import com.elrador.utils.LRUCache;
import com.elrador.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

public class HTTPProxy extends HttpHandler {
    private static final String TAG = HTTPProxy.class.getSimpleName();

    /**
     * Ten seconds in milliseconds, sent to the client in the X-SocketTimeout header on both the
     * cached and the forwarded path.
     */
    private static final int SOCKET_TIMEOUT = 10000;

    /**
     * Shared by every request and by the buffering threads, so an entry stored after a download is
     * the one the next request for the same RemoteFile finds; it is built with a capacity argument
     * of 3.
     */
    private static LRUCache<RemoteFile, CachedFile> cachedFileCache = new LRUCache<RemoteFile, CachedFile>(3);

    /**
     * Empties the stream directory so temp files left by an earlier run do not pile up.
     */
    @Override
    public void init() throws HandlerException {
        // Clean up from previous runs, if necessary
        cleanCacheDir();
    }

    /**
     * Same scrub as init, so temp files do not outlive the handler.
     */
    @Override
    public void destroy() {
        // Clean up temp files, if necessary
        cleanCacheDir();
    }

    /**
     * Answers one proxied GET. Cached content is streamed and the method returns early; otherwise
     * the request is forwarded, and a transport failure becomes a 500.
     */
    @Override
    public void handleGet(HandlerRequest request, HandlerResponse response) throws HandlerException, IOException {
        String url = request.getParameter("url");
        // Without a url parameter the path itself names the resource: '/http/music/1' becomes
        // 'music/1' and is turned into a full URI for the local server looked up by the server_id
        // request parameter.
        if (url == null) {
            url = request.getRequestURI();
            if (url.startsWith("/http/")) {
                url = url.substring("/http/".length());
            }

            LocalServer local = LocalServer.getByServerId(request.getParameter("server_id"));
            url = APIHelper.constructURI(local.getServerInfo(), url, true).toString();
        }

        Uri uri = Uri.parse(url);

        Log.d(TAG, "Proxying request: " + url);

        // -1, null and -1 mark unknown values; a fileId left at -1 also turns off keeping the
        // download in the cache.
        long fileId = -1;
        String serverId = null;
        int segment = -1;

        // A missing file_id hands null to parseLong, which throws, so both values stay at their
        // defaults; server_id is only read when file_id parsed.
        try {
            fileId = Long.parseLong(uri.getQueryParameter("file_id"));
            serverId = uri.getQueryParameter("server_id");
        } catch (Exception e) {
            // We couldn't find the file, we can't do much
        }

        // Absent or non-numeric leaves -1, and the cache lookup then tries the whole file or the
        // video playlist instead of a numbered segment.
        try {
            segment = Integer.parseInt(uri.getQueryParameter("segment"));
        } catch (Exception e) {
            // The segment will just be -1
        }

        RemoteFile remote = RemoteFile.getByFileId(fileId, serverId);

        if (null != remote) {
            // Reuse the entry a buffering thread may have stored, creating and remembering a
            // STREAM entry on first sight of this file.
            CachedFile cached = HTTPProxy.cachedFileCache.get(remote);

            if (null == cached) {
                cached = CachedFile.getForFileAndType(remote, ResourceType.STREAM);

                HTTPProxy.cachedFileCache.put(remote, cached);
            }

            if (null != cached) {
                File file = null;

                // A fully cached file wins over partial video pieces; its content type is looked
                // up from the file name through ContentTypes.
                if (cached.isCached()) {
                    file = cached.getCachePath();
                    cached.finishDownload();

                    response.setHeader("Content-Type", ContentTypes.getInstance().getContentType(file.getName()));
                } else if (remote.getCategory().equals(FileCategory.Video)) {
                    // Special handling for video files
                    if (segment < 0) {
                        // Try for the playlist file
                        File checkFile = cached.getVideoPlaylistPath();
                        // A zero-length file counts as absent, so an empty leftover is never
                        // served and the request falls through to the server.
                        if (checkFile.exists() && checkFile.length() > 0) {
                            file = checkFile;

                            cached.finishVideoPlaylistDownload();

                            // HTTP Live Streaming playlist type; numbered segments below get the
                            // MPEG-2 transport stream type instead.
                            response.setHeader("Content-Type", "application/vnd.apple.mpegurl; charset=utf-8");
                        }
                    } else {
                        // We have a segment number
                        File checkFile = cached.getVideoSegmentPath(segment);

                        if (checkFile.exists() && checkFile.length() > 0) {
                            file = checkFile;

                            cached.finishVideoSegmentDownload(segment);

                            response.setHeader("Content-Type", "video/MP2T");
                        }
                    }
                }

                // file stays null when nothing usable is cached, which sends control on to the
                // forwarding path below.
                if (null != file) {
                    Log.d(TAG, "Returning cached content: " + file.getAbsolutePath());
                    // Headers are flushed before the body with the exact length on disk; no
                    // Content-Encoding is sent because gzip responses were stored decoded.
                    response.setHeader("Content-Length", Long.toString(file.length()));
                    response.setHeader("X-SocketTimeout", Integer.toString(SOCKET_TIMEOUT));
                    response.setHeader("Connection", "close");
                    response.flushBuffer();

                    InputStream instream = new FileInputStream(file);
                    try {
                        OutputStream outstream = response.getOutputStream();

                        StreamUtils.copyStream(instream, outstream);

                        ((HandlerOutputStream)outstream).flush();
                    } finally {
                        instream.close();
                    }

                    // Cached bytes are sent, so the network is skipped entirely.
                    return;
                }
            }
        }

        // Start time for the seconds count logged on success or failure; integer division logs
        // anything under a second as 0.
        long time = System.currentTimeMillis();

        HttpGet forwardRequest = new HttpGet(url);

        // Every client header is copied so Range and similar headers reach the server, with the
        // two exceptions handled below.
        for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();) {
            final String header = names.nextElement();
            String value = request.getHeader(header);

            // A value such as 'bytes=500--1' is cut at its last '-1', leaving the open-ended range
            // 'bytes=500-'.
            if (header.equalsIgnoreCase("Range") && StringUtils.endsWith(value, "--1")) {
                // Strip the trailing -1 from a malformed Range value
                value = StringUtils.substringBeforeLast(value, "-1");
                Log.i(TAG, "Removing trailing -1, new range: " + value);
            }

            // Host names this proxy, so it is left out and the HTTP client sets the target's own
            // host.
            if (!header.equalsIgnoreCase("Host")) {
                forwardRequest.setHeader(header, value);
            }
        }

        HttpResponse forwardResponse = null;

        try {
            // An IOException leaves forwardResponse null, which is answered with a 500 just below.
            forwardResponse = ServerAPI.getInstance().executeRequest(forwardRequest, null);
        } catch (IOException e) {
            // This means we couldn't get the request, forwardResponse will be null
        }

        long timeDiff = (System.currentTimeMillis() - time)/1000;

        if (forwardResponse == null) {
            Log.w(TAG, "Could not complete stream, sending error response after: " + timeDiff + " sec");
            response.sendError(500);
            return;
        }

        for (Header header : forwardResponse.getAllHeaders()) {
            Log.d(TAG, header.getName() + " : " + header.getValue());
        }

        File tempFile = null;

        // The upstream body; it is consumed either directly or through the temp-file buffer.
        InputStream instream = forwardResponse.getEntity().getContent();

        try {
            StatusLine status = forwardResponse.getStatusLine();

            // The client gets the server's own status, so errors and 206 partial replies pass
            // through unchanged.
            response.setStatus(status.getStatusCode());

            Log.d(TAG, "Response status: " + status + ", time taken: " + timeDiff + " sec");

            HeaderIterator headerIterator = forwardResponse.headerIterator();
            // identity is the HTTP default when no Content-Encoding arrives; the value later
            // decides whether a cached copy must be gunzipped.
            String contentEncoding = "identity"; // default!
            while (headerIterator.hasNext()) {
                Header fwdHeader = headerIterator.nextHeader();
                // Transfer-Encoding is dropped because the entity content is already de-chunked
                // and this handler writes the body itself.
                if (!"Transfer-Encoding".equalsIgnoreCase(fwdHeader.getName())) {
                    if ("Content-Encoding".equalsIgnoreCase(fwdHeader.getName())) {
                        contentEncoding = fwdHeader.getValue();
                    }
                    response.setHeader(fwdHeader.getName(), fwdHeader.getValue());
                    Log.d(TAG, String.format("Forwarding response header %s: %s", fwdHeader.getName(), fwdHeader.getValue()));
                }
            }

            response.setHeader("X-SocketTimeout", Integer.toString(SOCKET_TIMEOUT));
            response.setHeader("Connection", "close");
            response.flushBuffer();

            // -1 means the size is unknown, which selects the buffered path.
            long fullSize = -1;
            boolean isPlaylist = false;

            Header contentType = forwardResponse.getFirstHeader("Content-Type");
            if (null != contentType) {
                // A playlist is recognised by its content type, not by its URL.
                isPlaylist = contentType.getValue().contains("vnd.apple.mpegurl");
            }

            Header contentLength = forwardResponse.getFirstHeader("Content-Length");
            if (null != contentLength) {
                // A non-numeric value throws NumberFormatException out of handleGet, after the
                // finally below has run.
                fullSize = Long.parseLong(contentLength.getValue());
            }

            // X-ESTIMATED-CONTENT-LENGTH is consulted only when Content-Length gave no size.
            if (fullSize < 0) {
                // Fall back to the estimated length header
                contentLength = forwardResponse.getFirstHeader("X-ESTIMATED-CONTENT-LENGTH");

                if (null != contentLength) {
                    fullSize = Long.parseLong(contentLength.getValue());
                }
            }

            Log.i(TAG, "Status: " + status.getStatusCode() + ", size: " + fullSize);

            try {
                File cacheDir = getCacheDir();
                // Buffering needs a 200 and a cache directory, and is then chosen for bodies over
                // 1 MiB (1048576 bytes), of unknown size, playlists or segments. A track with
                // Content-Length 204800 and no segment is copied straight through, as is every 206
                // partial reply.
                if (status.getStatusCode() == 200 && (fullSize > 1048576L || fullSize < 0 || isPlaylist || segment > -1) && cacheDir != null) {
                    // We have no size or the file size is bigger than the limit for sending it to player
                    Log.i(TAG, "Enabled fetch ahead mode");

                    // Created inside the stream directory, so cleanCacheDir can remove it if it is
                    // left behind.
                    tempFile = File.createTempFile("httpStream", null, cacheDir);
                    bufferAndStream(instream, response.getOutputStream(), tempFile, fileId, serverId, isPlaylist, segment, contentEncoding);
                } else {
                    OutputStream outstream = response.getOutputStream();

                    StreamUtils.copyStream(instream, outstream);

                    ((HandlerOutputStream)outstream).flush();
                }
            } catch (IOException e) {
                // A failure while sending aborts the upstream HttpGet instead of reading the rest
                // of its body.
                forwardRequest.abort();
            }
        } finally {
            // After a successful move into the cache the temp path no longer exists and delete has
            // nothing to do; otherwise it removes the leftover, for example after a gzip body was
            // decoded into the cache.
            if (tempFile != null) {
                tempFile.delete();
            }

            // Releases the upstream response through ServerAPI whether streaming succeeded or not.
            ServerAPI.getInstance().finishResponse(forwardResponse);

            Log.d(TAG, "Finished request: " + url);
        }
    }

    /**
     * Streams the upstream body to the client through tempFile. This thread fills the file with
     * writeFileBuffer while a new thread drains it to outstream with readFileBuffer, and after a
     * clean transfer that thread may keep the file as a cache entry. Throws IOException if either
     * side flagged a failure, which makes handleGet abort the upstream request.
     */
    private void bufferAndStream(final InputStream instream, final OutputStream outstream, final File tempFile, final long fileId,
            final String serverId, final boolean isPlaylist, final int segment, final String contentEncoding) throws IOException {
        // Shared positions and flags; each access is synchronized because two threads update them.
        final StreamParams params = new StreamParams();

        Runnable bufferRunnable = new Runnable() {
            @Override
            public void run() {
                // The reader normally returns only once the writer is done and every written byte
                // has been sent, so the file is complete before caching starts.
                try {
                    readFileBuffer(params, tempFile, outstream);

                    outstream.flush();

                    // Nothing is cached after a read or write error.
                    if (!params.getWriteException() && !params.getReadException()) {
                        // Caching also needs the smart-caching setting and a known file id.
                        if (UserSettings.getUseSmartCaching() && fileId != -1) {
                            RemoteFile remote = RemoteFile.getByFileId(fileId, serverId);

                            // Without a local record or its metadata, a metadata sync for this
                            // file id runs on this thread and the record is reloaded if the sync
                            // reports a change; a failed sync or a still-missing record ends
                            // caching quietly.
                            if (remote == null || !remote.hasMetadata()) {
                                ZumoIdentifiable item = new ZumoIdentifiable() {
                                    @Override
                                    public String getServerId() {
                                        return serverId;
                                    }

                                    @Override
                                    public long getFileId() {
                                        return fileId;
                                    }
                                };

                                FileMetadataSyncTask task = new FileMetadataSyncTask(item, FileMetadataSyncTask.Type.SELF);

                                boolean changed;

                                try {
                                    changed = task.execute();
                                } catch (Exception e) {
                                    Log.i(TAG, String.format("Metadata sync failed for FileId=" + fileId + " ServerId=" + serverId + ", not caching"));

                                    return;
                                }

                                if (changed) {
                                    remote = RemoteFile.getByFileId(fileId, serverId);
                                }

                                if (remote == null) {
                                    Log.i(TAG, String.format("File is still null after metadata sync, not caching FileId=" + fileId + " ServerId=" + serverId + ", not caching"));

                                    return;
                                }
                            }

                            // Music and video are kept when at most 600 seconds long: a 420-second
                            // song is kept whatever its size, a 660-second one is not. Only when
                            // no duration is known does the byte count decide.
                            if (remote.getCategory().equals(FileCategory.Music)) {
                                // This is a music file, only do pre-caching if it is sub 10 minutes
                                SongInfo info = SongInfo.getByFile(remote);

                                if (info != null) {
                                    if (info.getLength() > 600) // Seconds
                                        return;
                                } else {
                                    if (tempFile.length() > 10 * 1048576) // MB
                                        return;
                                }
                            } else if (remote.getCategory().equals(FileCategory.Video)) {
                                // This is a video file, only do pre-caching if it is sub 10 minutes
                                VideoNode node = VideoNode.getByFile(remote);

                                if (null != node) {
                                    if (node.getDuration() > 600) // Seconds
                                        return;
                                } else {
                                    // Duration falls back to MediaInfo from ZumoManager before
                                    // bytes are used.
                                    MediaInfo info = ZumoManager.getInstance().getMediaInfo(remote, false);
                                    if (info != null && info.getVideoInfo() != null) {
                                        if (info.getVideoInfo().getDuration() > 600) // Seconds
                                            return;
                                    } else {
                                        // For a playlist or a single segment the temp file is only
                                        // a small piece, so the whole remote file size is also
                                        // checked against the 10 MiB (10485760 bytes) limit.
                                        if ((tempFile.length() > 10485760L) || ((isPlaylist || segment > -1) && remote.getFileSize() > 10485760L))
                                            return;
                                    }
                                }
                            } else {
                                Log.w(TAG, "Is proxying something not music or video?! " + remote);

                                // Other categories are kept only up to 10 MiB.
                                if (tempFile.length() > 10485760L)
                                    return;
                            }

                            // Looked up the same way as in handleGet, so the entry finished here
                            // is the one later requests find.
                            CachedFile cached = HTTPProxy.cachedFileCache.get(remote);

                            if (null == cached) {
                                cached = CachedFile.getForFileAndType(remote, ResourceType.STREAM);
                                HTTPProxy.cachedFileCache.put(remote, cached);
                            }

                            // Everything from picking the target path to the finish call runs
                            // under a FileLock for this remote, released in the finally even on an
                            // early return.
                            FileLock lock = new FileLock(remote);

                            lock.acquire();

                            try {
                                File file;

                                // The target path follows what was fetched: the playlist, one
                                // numbered segment, or the whole file.
                                if (isPlaylist) {
                                    file = cached.getVideoPlaylistPath();
                                } else if (segment > -1) {
                                    file = cached.getVideoSegmentPath(segment);
                                } else {
                                    file = cached.getCachePath();
                                }

                                File parent = file.getParentFile();

                                // Creates missing cache folders; the mkdirs result is only logged.
                                if (!parent.exists()) Log.d(TAG, "mkdirs: " + parent.mkdirs());

                                Log.d(TAG, "contentEncoding = " + contentEncoding);
                                // A gzip body was relayed compressed to the client but is stored
                                // decoded, since cached files are served later without a
                                // Content-Encoding header.
                                if ("gzip".equalsIgnoreCase(contentEncoding)) {
                                    GZIPInputStream in = null;
                                    OutputStream out = null;
                                    FileInputStream fileIn = null;

                                    try {
                                        fileIn = new FileInputStream(tempFile);
                                        // now sitting on top of the fileInstream
                                        in = new GZIPInputStream(fileIn);

                                        out = new FileOutputStream(file);

                                        StreamUtils.copyStream(in, out, null, true);
                                        Log.d(TAG, "decoded gzip file to: "+file.getAbsolutePath());
                                    } catch (Exception e) {
                                        Log.e(TAG, "Something bad happened while unpacking gzip file", e);
                                        // A partly written target is deleted and caching stops
                                        // before any finish call; the temp file is left for
                                        // handleGet to delete.
                                        file.delete();
                                        return;
                                    } finally {
                                        // Each stream is closed on its own so a failure closing
                                        // one does not skip the others.
                                        if (null != in) {
                                            try {
                                                in.close();
                                            } catch (Exception e) {
                                                // Ignore exception
                                            }
                                        }

                                        if (null != fileIn) {
                                            try {
                                                fileIn.close();
                                            } catch (Exception e) {
                                                // Ignore exception
                                            }
                                        }
                                        if (null != out) {
                                            try {
                                                out.close();
                                            } catch (Exception e) {
                                                // Ignore exception
                                            }
                                        }
                                    }
                                } else {
                                    // Otherwise the temp file itself becomes the cached file; the
                                    // rename result is only logged and the steps below still run.
                                    Log.d(TAG, "renameTo: " + tempFile.renameTo(file) + " : " + file.getAbsolutePath());
                                }

                                // The cached copy takes the remote file's modification time.
                                file.setLastModified(remote.getLastModified());

                                if (remote.getCategory() == FileCategory.Music) {
                                    // Music is handed to the Android media scanner so the
                                    // platform's media library picks up the new file.
                                    MediaScannerConnection.scanFile(ZumoDroid.getInstance(), new String[] {file.getAbsolutePath()}, null, null);
                                }

                                // An empty or missing digest leaves the entry's digest untouched.
                                if (!StringUtils.isEmpty(remote.getDigest())) {
                                    cached.setDigest(remote.getDigest());
                                }

                                // The finish call matches the path chosen above.
                                if (isPlaylist) {
                                    cached.finishVideoPlaylistDownload();
                                } else if (segment > -1) {
                                    cached.finishVideoSegmentDownload(segment);
                                } else {
                                    cached.finishDownload();
                                }
                            } finally {
                                lock.release();
                            }
                        }
                    }
                } catch (IOException e) {
                    // Recorded so bufferAndStream throws once it has joined this thread.
                    params.setReadException();
                }
            }
        };

        // The reader runs on its own thread while this one downloads, so the client starts
        // receiving data before the body has fully arrived.
        Thread bufferThread = new Thread(bufferRunnable);

        bufferThread.start();

        // Returns when upstream ends, an error occurs, or the reader has stopped.
        writeFileBuffer(params, tempFile, instream);

        // Write must be done, join with the read thread
        boolean isAlive = bufferThread.isAlive();
        // Waiting for the reader means any cache move has finished before handleGet deletes the
        // temp path; an interrupt ends the wait early.
        if (isAlive) {
            try {
                // Read thread still working, join
                bufferThread.join();
            } catch (InterruptedException e) {
            }
        }

        if (params.getReadException() || params.getWriteException()) {
            throw new IOException("Read abort!");
        }
    }

    /**
     * Builds the local URL that routes a remote URI through this handler: '/http/' on the server
     * root with the original URI, file id and server id as query parameters; handleGet takes its
     * target from the url parameter.
     */
    public static URI getProxyURI(URI uri, final ZumoFileBase file) throws URISyntaxException {
        Map<String, Object> params = new HashMap<String, Object>() {{
             put("url", uri.toString());
             put("file_id", file.getFileId());
             put("server_id", file.getServerId());
        }};

        return HTTPServer.getInstance().getRootURI().resolve("/http/" + "?" + APIHelper.formatParams(params));
    }

    /**
     * Copies tempFile to the client in chunks of up to 8192 bytes, never reading past the writer's
     * position. Every 10 seconds while the download continues it measures its own send rate and
     * resets the writer's prefetch limit from it. Any exception, such as a closed client
     * connection, sets the read-exception flag, and readDone is always set so the writer's loop
     * stops.
     */
    private void readFileBuffer(final StreamParams params, final File tempFile, final OutputStream outstream) throws IOException {
        FileInputStream fileInstream = null;

        byte[] buffer = new byte[8192];

        try {
            long lastRateSyncTime = System.currentTimeMillis();

            int lastRateSyncPos = 0;

            fileInstream = new FileInputStream(tempFile);

            // Runs until the writer is done and every written byte has been sent; while the writer
            // is still going it keeps polling even when caught up.
            while (!params.getWriteDone() || (params.getWritePosition() - params.getReadPosition() > 0 && params.getWriteDone())) {
                // Bytes written but not yet sent; 0 when caught up, which makes the read below
                // return 0 and the loop sleep 100 ms.
                int readSize = params.getWritePosition() - params.getReadPosition();

                if (readSize > buffer.length) readSize = buffer.length;

                int deltaRead = fileInstream.read(buffer, 0, readSize);

                // -1 means the file ended before the expected position; the loop stops rather than
                // spin.
                if (deltaRead == -1) {
                    Log.w(TAG, "End of file stream reached!!!!");

                    break;
                }

                if (deltaRead > 0) {
                    outstream.write(buffer, 0, deltaRead);
                } else if (deltaRead == 0) {
                    Thread.sleep(100);
                }

                // deltaRead is zero or positive here, so the position only grows.
                params.addToReadPosition(deltaRead);

                long currentTimeMillis = System.currentTimeMillis();

                // Sampling waits more than 10 seconds, which also keeps calcRatePerSec's divisor
                // at least 10.
                if ((currentTimeMillis - lastRateSyncTime) > 10000 && !params.getWriteDone()) {
                    int readPosition = params.getReadPosition();

                    // For example, 1,200,000 bytes sent over 12,400 ms gives 1,200,000 / 12 =
                    // 100,000 bytes per second.
                    long rate = calcRatePerSec(readPosition - lastRateSyncPos, lastRateSyncTime, currentTimeMillis);

                    params.setPrefetchDeltaLimit(calcPrefetchDelta(rate));

                    Log.i(TAG, "Read rate:" + rate + ", target prefetch delta:" + params.getPrefetchDeltaLimit());

                    lastRateSyncPos = readPosition;
                    lastRateSyncTime = currentTimeMillis;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while sending response: " + e);

            params.setReadException();
        } finally {
            Log.i(TAG, "Final read position: " + params.getReadPosition());

            params.setReadDone();

            if (null != fileInstream) fileInstream.close();
        }
    }

    /**
     * Downloads instream into tempFile, flushing after each chunk so the reader sees the bytes,
     * and advances the write position. It stops at end of stream, on an exception, or once the
     * reader is done; writeDone is always set in the finally so the reader can finish.
     */
    private void writeFileBuffer(final StreamParams params, final File tempFile, final InputStream instream) throws IOException {
        FileOutputStream fileOutstream = new FileOutputStream(tempFile);

        try {
            byte[] buffer = new byte[8192];

            for (int deltaWrite; !params.getReadDone();) {
                deltaWrite = instream.read(buffer);

                if (deltaWrite < 0) {
                    break;
                }

                if (deltaWrite == 0) {
                    Thread.sleep(100);

                    continue;
                }

                fileOutstream.write(buffer, 0, deltaWrite);
                fileOutstream.flush();

                params.addToWritePosition(deltaWrite);

                // When the file runs ahead of the client by more than the prefetch limit,
                // downloading pauses until the gap shrinks to 512 KiB (0x80000 bytes) or 110
                // seconds pass. With the initial 12 MiB limit, a gap of 12.1 MiB halts reading
                // until the client has taken about 11.6 MiB more.
                if ((params.getWritePosition() - params.getReadPosition()) > params.getPrefetchDeltaLimit()) {
                    long start = System.currentTimeMillis();

                    while ((params.getWritePosition() - params.getReadPosition()) > (0x80000) && (System.currentTimeMillis() - start) < 110000)
                        Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught while buffering: " + e);

            params.setWriteException();
        } finally {
            Log.i(TAG, "Final write position: " + params.getWritePosition());

            params.setWriteDone();

            try {
                Log.i(TAG, "Closing file output stream");
                fileOutstream.close();
            } catch (IOException e) {
                // Ignore.
            }
        }
    }

    /**
     * Bytes per second in whole seconds: elapsed milliseconds are divided by 1000 first, so 19,999
     * ms counts as 19 s.
     */
    private long calcRatePerSec(int amount, long lastRateSyncTime, long currentTimeMillis) {
        return amount/((currentTimeMillis - lastRateSyncTime)/1000);
    }

    /**
     * About 110 seconds of data at the measured rate plus 512 KiB, capped at 12 MiB. At 40,000
     * bytes/s this gives 4,400,000 + 524,288 = 4,924,288 bytes; at 200,000 bytes/s the 22,524,288
     * result is cut to 12,582,912.
     */
    private long calcPrefetchDelta(long rate) {
        long delta = rate * 110 + 524288;

        if (delta > (12 * 1048576)) delta = 12 * 1048576;

        return delta;
    }

    /**
     * Deletes each entry directly inside the stream directory; does nothing when no directory is
     * available.
     */
    private void cleanCacheDir() {
        File cacheDir = getCacheDir();

        if (cacheDir != null) {
            // Scrub the directory for left-over files
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File oldFile : files) {
                    oldFile.delete();
                }
            }
        }
    }

    /**
     * Returns the 'stream' folder under the app's external cache directory, creating it when
     * missing. Returns null when the handler context lacks an applicationContext attribute,
     * external storage offers no cache directory, or the folder cannot be made; a null result
     * turns off buffered streaming in handleGet.
     */
    private File getCacheDir() {
        Context context = (Context) getHandlerContext().getAttribute("applicationContext");

        if (context == null) {
            return null;
        }

        File cacheDir = context.getExternalCacheDir();

        if (cacheDir == null) {
            return null;
        }

        cacheDir = new File(context.getExternalCacheDir().getAbsolutePath() + "/stream");

        if (!cacheDir.exists() && !cacheDir.mkdir()) {
            return null;
        }

        return cacheDir;
    }

    /**
     * Progress shared by the writer (the request thread) and the reader thread. Positions count
     * bytes in tempFile and their gap drives throttling; done flags end each side's loop, and
     * exception flags decide whether caching happens and whether bufferAndStream throws.
     */
    private static class StreamParams {
        private int mReadPosition = 0;
        private int mWritePosition = 0;

        /**
         * Starts at the same 12 MiB cap calcPrefetchDelta applies and holds until the first rate
         * sample after 10 seconds.
         */
        private long mPrefetchDeltaLimit = 12 * 1048576L;

        private boolean mWriteDone = false;
        private boolean mWriteException = false;

        private boolean mReadDone = false;
        private boolean mReadException = false;

        synchronized void addToReadPosition(int deltaRead) {
            mReadPosition += deltaRead;
        }

        synchronized int getReadPosition() {
            return mReadPosition;
        }

        synchronized void addToWritePosition(int deltaWrite) {
            mWritePosition += deltaWrite;
        }

        synchronized int getWritePosition() {
            return mWritePosition;
        }

        synchronized void setPrefetchDeltaLimit(long prefetchDeltaLimit) {
            mPrefetchDeltaLimit = prefetchDeltaLimit;
        }

        synchronized long getPrefetchDeltaLimit() {
            return mPrefetchDeltaLimit;
        }

        synchronized void setWriteDone() {
            mWriteDone = true;
        }

        synchronized boolean getWriteDone() {
            return mWriteDone;
        }

        synchronized void setWriteException() {
            mWriteException = true;
        }

        synchronized boolean getWriteException() {
            return mWriteException;
        }

        synchronized void setReadDone() {
            mReadDone = true;
        }

        synchronized boolean getReadDone() {
            return mReadDone;
        }

        synchronized void setReadException() {
            mReadException = true;
        }

        synchronized boolean getReadException() {
            return mReadException;
        }
    }
}
