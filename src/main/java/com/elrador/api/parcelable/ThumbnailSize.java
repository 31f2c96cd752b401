/*
 * An immutable value for thumbnail sizes, built through two factories and carried through Parcel
 * as its single int.
 */
package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A thumbnail size: value 0 is the small thumbnail, any other value the larger preview.
 */
public class ThumbnailSize implements Parcelable {
    private static final int THUMBNAIL = 0;
    private static final int PREVIEW = 1;

    private final int value;

    public static final Parcelable.Creator<ThumbnailSize> CREATOR = new Parcelable.Creator<ThumbnailSize>() {
        public ThumbnailSize createFromParcel(Parcel in) {
            return new ThumbnailSize(in.readInt());
        }

        public ThumbnailSize[] newArray(int size) {
            return new ThumbnailSize[size];
        }
    };

    /**
     * Private, so outside code gets instances only from the factories, though CREATOR rebuilds
     * whatever int a parcel holds.
     */
    private ThumbnailSize(int value) {
        this.value = value;
    }

    public static ThumbnailSize thumbnail() {
        return new ThumbnailSize(THUMBNAIL);
    }

    public static ThumbnailSize preview() {
        return new ThumbnailSize(PREVIEW);
    }

    public int getValue() {
        return value;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
    }

    @Override
    public boolean equals(Object obj) {
        // Two sizes are equal when their ints match, and hashCode returns that same int, so the
        // two stay consistent.
        return obj instanceof ThumbnailSize && ((ThumbnailSize) obj).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        // For example, thumbnail() prints thumbnail and preview() prints preview.
        return value == THUMBNAIL ? "thumbnail" : "preview";
    }
}
