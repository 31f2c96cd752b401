package com.elrador.constants;

/**
 * The ordinal is stored in the database and sent by the desktop server as "category", so the
 * order must not change.
 */
public enum FileCategory {
    Music, Photo, Video, Document, Other;

    /**
     * Unknown ordinals map to Other.
     */
    public static FileCategory getFileType(int ordinal) {
        if (ordinal < 0 || ordinal >= values().length) {
            return Other;
        }
        return values()[ordinal];
    }
}
