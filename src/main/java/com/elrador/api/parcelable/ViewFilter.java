/*
 * Describes which items a view shows: an integer filter mode chosen by the static factories, plus
 * optional server include and exclude lists. Parcelling writes the mode and then each list as a
 * string produced by Serializer. The CREATOR reverses these steps in the same order through the
 * private constructor.
 */
package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.utils.Serializer;

import java.util.List;

public class ViewFilter implements Parcelable {
    /**
     * The factories set 0 for unfiltered, 1 for available, 2 for downloaded and 3 for local; only
     * modes 2 and 3 have static checkers.
     */
    private int mFilterBy;
    private List<String> mExcludeServers;
    private List<String> mIncludeServers;

    public static final Parcelable.Creator<ViewFilter> CREATOR = new Parcelable.Creator<ViewFilter>() {
        public ViewFilter createFromParcel(Parcel in) {
            int filterBy = in.readInt();
            // The read order mirrors writeToParcel: mode, then the exclude list, then the include
            // list.
            List<String> excludeServers = (List<String>) Serializer.deserialize(in.readString());
            List<String> includeServers = (List<String>) Serializer.deserialize(in.readString());
            return new ViewFilter(filterBy, excludeServers, includeServers);
        }

        public ViewFilter[] newArray(int size) {
            return new ViewFilter[size];
        }
    };

    private ViewFilter(int filterBy, List<String> excludeServers, List<String> includeServers) {
        mFilterBy = filterBy;
        mExcludeServers = excludeServers;
        mIncludeServers = includeServers;
    }

    public static ViewFilter getUnfilteredViewFilter() {
        return new ViewFilter(0, null, null);
    }

    public static ViewFilter getAvailableViewFilter() {
        return new ViewFilter(1, null, null);
    }

    public static ViewFilter getDownloadedViewFilter() {
        return new ViewFilter(2, null, null);
    }

    public static ViewFilter getLocalViewFilter() {
        return new ViewFilter(3, null, null);
    }

    /**
     * This is static and dereferences its argument, so passing null throws NullPointerException.
     */
    public static boolean isDownloadedViewFilter(ViewFilter viewFilter) {
        return viewFilter.mFilterBy == 2;
    }

    public static boolean isLocalViewFilter(ViewFilter viewFilter) {
        return viewFilter.mFilterBy == 3;
    }

    public int getFilterBy() {
        return mFilterBy;
    }

    public List<String> getExcludeServers() {
        return mExcludeServers;
    }

    public List<String> getIncludeServers() {
        return mIncludeServers;
    }

    /**
     * Setting an exclude list clears the include list. Since there is no include setter, the
     * include list is only non-null when it arrived through a Parcel.
     */
    public void setExcludeServers(List<String> excludeServers) {
        mExcludeServers = excludeServers;
        mIncludeServers = null;
    }

    public boolean hasExcludeServers() {
        return mExcludeServers != null;
    }

    public boolean hasIncludeServers() {
        return mIncludeServers != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFilterBy);
        dest.writeString(Serializer.serialize(mExcludeServers));
        dest.writeString(Serializer.serialize(mIncludeServers));
    }
}
