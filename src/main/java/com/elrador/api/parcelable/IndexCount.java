/*
 * Pairs a label with a count and carries it between processes through Parcel, writing and reading
 * the label first and the count second.
 */
package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The number of list items under one index character or section.
 */
public class IndexCount implements Parcelable {
    private final String index;
    private final int count;

    /**
     * Reads in the same order writeToParcel writes, string then int; changing one order without
     * the other garbles both values.
     */
    public static final Parcelable.Creator<IndexCount> CREATOR = new Parcelable.Creator<IndexCount>() {
        public IndexCount createFromParcel(Parcel in) {
            return new IndexCount(in.readString(), in.readInt());
        }

        public IndexCount[] newArray(int size) {
            return new IndexCount[size];
        }
    };

    public IndexCount(String index, int count) {
        this.index = index;
        this.count = count;
    }

    public String getIndex() {
        return index;
    }

    public int getCount() {
        return count;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(index);
        dest.writeInt(count);
    }

    @Override
    public String toString() {
        // For example, index "A" with count 12 prints A:12, and a null index prints null:12.
        return index + ":" + count;
    }
}
