package com.elrador.constants.internal;

/**
 * The ordinal is stored in cached_files.type, so the order must not change.
 */
public enum ResourceType {
    DOWNLOAD("download", true),
    STREAM("stream", true),
    THUMBNAIL("thumbnail", false),
    PREVIEW("preview", false);

    private final String action;
    private final boolean original;

    ResourceType(String action, boolean original) {
        this.action = action;
        this.original = original;
    }

    /**
     * Unknown ordinals map to DOWNLOAD.
     */
    public static ResourceType fromInt(int ordinal) {
        if (ordinal < 0 || ordinal >= values().length) {
            return DOWNLOAD;
        }
        return values()[ordinal];
    }

    /**
     * True when the resource is the file's own content rather than a rendition of it.
     */
    public boolean isOriginal() {
        return original;
    }

    /**
     * The desktop server's API path for this resource.
     */
    public String getZCAction() {
        return action;
    }

    /**
     * The central service's API path for this resource.
     */
    public String getZDAction() {
        return action;
    }
}
