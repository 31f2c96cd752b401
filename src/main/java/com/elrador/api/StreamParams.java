package com.elrador.api;

import java.util.List;

/**
 * Options for stream, thumbnail and media-info requests. Fields left at 0, false or null are not
 * sent.
 */
public class StreamParams {
    /** Accepted target formats, sent as format[]. */
    public List<String> formats;
    public int bitrate;
    public int maxBitrate;
    public int width;
    public int height;
    public int maxWidth;
    public int maxHeight;
    /** Start position, sent as signed_seek. */
    public int seek;
    public boolean forceTranscode;
    public int videoDelay;
}
