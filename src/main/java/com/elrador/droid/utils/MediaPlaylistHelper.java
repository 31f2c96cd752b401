package com.elrador.droid.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains utility functions to parse and process m3u8 streams received
 * for an HLS streaming.
 *
 */
public class MediaPlaylistHelper {

    private static final String TAG = MediaPlaylistHelper.class.getSimpleName();

    /**
     * Parses an m3u8 stream to retrieve the paths to associated segments.
     *
     * The m3u8 stream is simplified by only presenting ids for ease of parsing.
     * It will look as such:
     *
     *     #EXTM3U
     *     #EXT-X-TARGETDURATION:4
     *     #EXT-X-MEDIA-SEQUENCE:0
     *     #EXTINF:396906
     *     0
     *     #EXT-X-DISCONTINUITY
     *     #EXTINF:3061384
     *     0
     *     #EXT-X-DISCONTINUITY
     *     ...
     *     #EXTINF:1253089
     *     1383
     *     #EXT-X-ENDLIST
     *
     * @param m3u8Data This is the entire m3u8 stream.
     * @return A list <code>String</code> with associated ids.  <code>null</code>
     * if the passed in stream cannot be parsed properly.
     */
    public static List<String> parsePlaylistSegments(String m3u8Data) {

        // A null stream throws. Trimming each line also removes the \r of CRLF line endings.
        String[] lines = m3u8Data.split("\n");

        List<String> paths = new ArrayList<String>();

        // Set while an EXTINF waits for its segment line. Each segment must follow exactly one
        // EXTINF.
        boolean extinfSet = false;
        int lineNum = 1;

        for(String line : lines) {
            line = line.trim();
                if (line.length() > 0) {
                    // Other #EXT tags are ignored and do not reset the state, so tags such as
                    // DISCONTINUITY may sit between EXTINF and its segment.
                    if (line.startsWith("#EXT")) {
                        if (line.startsWith("#EXTINF")) {
                            // Two EXTINF lines without a segment between them reject the whole
                            // stream.
                            if (extinfSet) {
                                Log.w(TAG, "EXTINF duplicated, bad data, bailing out.");
                                Log.w(TAG, "Line "+ lineNum + ": " + line);
                                return null;
                            }

                            extinfSet = true;
                        }
                    } else if (line.startsWith("#")) {
                        // Comment line, do nothing.
                    } else {
                        // A segment line with no preceding EXTINF rejects the whole stream.
                        if (!extinfSet) {
                            Log.w(TAG, "EXTINF not set, bad data, bailing out.");
                            Log.w(TAG, "Line "+ lineNum + ": " + line);
                            return null;
                        }

                        extinfSet = false;
                        // A trailing EXTINF with no segment is not reported; the list is still
                        // returned.
                        paths.add(line);
                    }
                }
                // Line numbers start at 1, count blank lines too, and are used only in the log.
                lineNum++;
        }

        return paths;
    }
}
