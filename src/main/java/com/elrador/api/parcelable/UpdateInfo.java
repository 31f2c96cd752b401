package com.elrador.api.parcelable;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.utils.APIHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class is so the server can have three states:<br>
 * - server has no update.<br>
 * - server has an update, user can skip.<br>
 * - server has an update, user is forced to update.<br>
 */
public class UpdateInfo implements Parcelable {
    /**
     * Never null: the constructor replaces a null type with NONE.
     */
    private UpdateType type = UpdateType.NONE;
    private String url;
    private String version;
    private int versionCode;

    /**
     * This class contains the type of update that is needed.
     */
    public static enum UpdateType {
        REQUIRED("required"), MAJOR("major"), MINOR("minor"), BUG("bug"), NONE("none");

        private String apiValue;

        /**
         * Creates an update type enum object.
         *
         * @param value the API value of the enum
         */
        UpdateType(String value) {
            this.apiValue = value;
        }

        /**
         * Convert an API string value to an UpdateType.
         *
         * @param updateTypeString API value
         * @return UpdateType, if found, otherwise null
         */
        public static UpdateType getUpdateType(String updateTypeString) {
            for (UpdateType val : UpdateType.values()) {
                // An unknown or null string matches no constant and yields null.
                if (StringUtils.equals(val.apiValue, updateTypeString))
                    return val;
            }

            return null;
        }

        /**
         * Convert an ordinal value to an UpdateType
         * @param value
         * @return the corresponding {@link UpdateType}, or null if it does not exist
         */
        public static UpdateType getUpdateType(int value) {
            // An out-of-range ordinal yields null, which the constructor turns into NONE.
            for (UpdateType val : UpdateType.values()) {
                if (val.ordinal() == value)
                    return val;
            }

            return null;
        }
    }

    public static final Parcelable.Creator<UpdateInfo> CREATOR = new Parcelable.Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            // The type is parcelled by ordinal, so the order of the UpdateType constants is part
            // of the wire format.
            UpdateType ut = UpdateType.getUpdateType(in.readInt());
            String url = in.readString();
            String version = in.readString();
            int versionCode = in.readInt();
            return new UpdateInfo(ut, url, version, versionCode);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };

    /**
     * Creates an UpdateInfo object.
     *
     * @param type  The type of update that is required.
     * @param url   The URL of the updated apk file.
     * @param version   The version of the update.
     * @param versionCode formal version number
     */
    public UpdateInfo(UpdateType type, String url, String version, int versionCode) {
        // Unknown types become NONE, so writeToParcel's ordinal() and the equals checks never see
        // null.
        this.type = type == null ? UpdateType.NONE : type;
        this.url = url;
        this.version = version;
        this.versionCode = versionCode;
    }

    /**
     * Creates an UpdateInfo object.
     *
     * @param info  A map containing information about the update.
     */
    public UpdateInfo(Map<String, Object> info) {
        // A missing version_code becomes 0, which never exceeds a non-negative client version.
        this(UpdateType.getUpdateType(APIHelper.<String>getValue(info, "update_type", null)),
             APIHelper.<String>getValue(info, "update_url", null),
             APIHelper.<String>getValue(info, "version", null),
             APIHelper.getIntValue(info, "version_code", 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type.ordinal());
        dest.writeString(this.url);
        dest.writeString(this.version);
        dest.writeInt(this.versionCode);
    }

    /**
     * Returns the type of update that is required.
     *
     * @return UpdateType
     */
    public UpdateType getUpdateType() {
        return this.type;
    }

    /**
     * Checks if an update is available.
     *
     * @param clientVersionCode The integer version of the client.
     * @return true if the server update version is more than client version, otherwise false.
     */
    public boolean updateAvailable(int clientVersionCode) {
        // Both conditions must hold, and the code must be strictly greater. E.g. MINOR with
        // versionCode 42 gives true for client 41 and false for client 42.
        return !UpdateType.NONE.equals(this.type) && this.getVersionCode() > clientVersionCode;
    }

    /**
     * Checks if an update is required.
     *
     * @return true if the update is required, otherwise false.
     */
    public boolean updateRequired() {
        // Only REQUIRED forces an update. MAJOR and the other types leave it to the user.
        return UpdateType.REQUIRED.equals(this.type);
    }

    /**
     * Returns the URL of the updated apk.
     *
     * @return the update URL
     */
    public String getUpdateUrl() {
        return this.url;
    }
    
    /**
     * Returns the URL of the updated apk.
     *
     * @return a URI if the string is non-null, otherwise null
     */
    public Uri getUpdateUri() {
        return (this.url == null) ? null : Uri.parse(this.url);
    }

    /**
     * Returns the version string of the updated apk.
     *
     * @return the version string
     */
    public String getUpdateVersion() {
        return this.version;
    }

    /**
     * Returns the version code of the updated apk.
     *
     * @return An integer representing the version code
     */
    public int getVersionCode() {
        return this.versionCode;
    }
}
