/*
 * Holds a server's reported status and carries it across Android parcel boundaries. writeToParcel
 * packs every field into a Bundle under string keys, and the CREATOR reads the same keys back into
 * the seven-argument constructor. The derived checks turn the stored int into a ConnectionType,
 * decide reachability from locality or a known connection, and gate features on the stored API
 * version string.
 */
package com.elrador.api.parcelable;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.constants.ConnectionType;
import com.elrador.constants.LocalContent;
import com.elrador.utils.VersionUtils;

/**
 * This class contains information about a server's status.
 */
public class LocalServerStatus implements Parcelable {
    private String name;
    private String serverId;
    /**
     * Stored as an index into ConnectionType.values(); -1 means no connection, which
     * getConnectionType maps to null.
     */
    private int connectionType;
    private boolean firstDiscovery;
    private boolean deleted;
    private String apiVersion;
    private boolean visible;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Because fields go through a Bundle, order doesn't matter but key names do: each key here
        // must match the one read in createFromParcel.
        Bundle bundle = new Bundle();
        bundle.putString("server_name", name);
        bundle.putString("server_id", serverId);
        bundle.putInt("connection_type", connectionType);
        bundle.putBoolean("first_discovery", firstDiscovery);
        bundle.putBoolean("deleted", deleted);
        bundle.putString("api_version", apiVersion);
        bundle.putBoolean("visible", visible);

        dest.writeBundle(bundle);
    }

    /** This is used to regenerate your object. All Parcelables must have a CREATOR that implements these two methods */
    public static final Parcelable.Creator<LocalServerStatus> CREATOR = new Parcelable.Creator<LocalServerStatus>() {
        @Override
        public LocalServerStatus createFromParcel(Parcel in) {
            // A key missing from the Bundle reads back as the Bundle default: null for strings, 0
            // for ints, false for booleans. A missing connection_type therefore becomes 0, the
            // first ConnectionType, not -1.
            Bundle bundle = in.readBundle();
            String name = (bundle.getString("server_name"));
            String serverId = (bundle.getString("server_id"));
            int connectionType = (bundle.getInt("connection_type"));
            boolean firstDiscovery = (bundle.getBoolean("first_discovery"));
            boolean deleted = (bundle.getBoolean("deleted"));
            String apiVersion = (bundle.getString("api_version"));
            boolean visible = (bundle.getBoolean("visible"));
            return new LocalServerStatus(name, serverId, connectionType, firstDiscovery, deleted,
                    apiVersion, visible);
        }

        @Override
        public LocalServerStatus[] newArray(int size) {
            return new LocalServerStatus[size];
        }
    };

    public LocalServerStatus(String name, String serverId, int connectionType,
                             boolean firstDiscovery, boolean deleted, String apiVersion, boolean visible) {
        super();
        this.name = name;
        this.serverId = serverId;
        this.connectionType = connectionType;
        this.firstDiscovery = firstDiscovery;
        this.deleted = deleted;
        this.apiVersion = apiVersion;
        this.visible = visible;
    }

    public String getName() {
        return name;
    }

    public String getServerId() {
        return serverId;
    }

    public ConnectionType getConnectionType() {
        // Any value other than -1 is used directly as an index. For example, 2 gives values()[2],
        // and a value past the last constant throws ArrayIndexOutOfBoundsException.
        return (connectionType == -1) ? null : ConnectionType.values()[connectionType];
    }

    public boolean isReachable() {
        // A local server counts as reachable even when its connection type is -1.
        return LocalContent.isLocal(serverId) || getConnectionType() != null;
    }


    public boolean getFirstDiscovery() {
        return firstDiscovery;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean supportsAutoUpload() {
        // A null version returns false before versionCompare is reached; otherwise the result
        // depends on how versionCompare orders the stored version against "1.1".
        return (apiVersion == null) ? false : this.supportsAPIVersion("1.1");
    }

    public boolean supportsAPIVersion(String version) {
        // Unlike supportsAutoUpload, this passes apiVersion straight to versionCompare with no
        // null check of its own.
        return (VersionUtils.versionCompare(this.apiVersion, version) >= 0) ? true : false;
    }

    public boolean isLocal() {
        return LocalContent.isLocal(this.serverId);
    }
}
