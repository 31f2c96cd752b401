/*
 * Describes how a media item can be opened: target format and extension, whether transcoding is
 * needed, whether it opens, DRM, an error message and optional video details. It is built either
 * from a parsed JSON map, where absent keys fall back to null or false, or from a Parcel. On the
 * Parcel path the CREATOR reads fields in exactly the order writeToParcel writes them. Video
 * details come from a nested "video_info" map, which is turned into a ZumoVideo with the server
 * passed through.
 */
package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.utils.APIHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MediaInfo implements Parcelable {
    private String targetFormat;
    private String targetExtension;
    private boolean needsTranscode;
    private boolean canOpen;
    private boolean isDrm;
    private String errorMessage;
    /**
     * Null when the JSON had no video_info map, when the no-argument constructor was used, or when
     * the parcel held no video.
     */
    private ZumoVideo videoInfo;

    public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {
        public MediaInfo createFromParcel(Parcel in) {
            MediaInfo info = new MediaInfo();
            // The read order must match writeToParcel: two strings, three ints read as booleans,
            // one string, then the parcelable. A mismatch shifts every later field.
            info.setTargetFormat(in.readString());
            info.setTargetExtension(in.readString());
            // Booleans travel as ints; writeToParcel writes 1 or 0, and any positive value reads
            // back as true.
            info.setNeedsTranscode(in.readInt() > 0);
            info.setCanOpen(in.readInt() > 0);
            info.setIsDrm(in.readInt() > 0);
            info.setErrorMessage(in.readString());
            // ZumoVideo's class loader is passed so the parcel can instantiate that class when
            // reading it back.
            info.setVideoInfo((ZumoVideo) in.readParcelable(ZumoVideo.class.getClassLoader()));
            return info;
        }

        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    /**
     * For creating a MediaInfo object from JSON
     **/
    public MediaInfo(Map<String, Object> info, LocalServerInfo server) {
        this.setTargetFormat(APIHelper.<String>getValue(info, "target_format", null));
        this.setTargetExtension(APIHelper.<String>getValue(info, "target_extension", null));
        this.setNeedsTranscode(APIHelper.getBooleanValue(info, "needs_transcode", false));
        this.setCanOpen(APIHelper.getBooleanValue(info, "can_open", false));
        this.setIsDrm(APIHelper.getBooleanValue(info, "is_drm", false));
        this.setErrorMessage(APIHelper.<String>getValue(info, "error_message", null));

        // Only a nested map stored under video_info produces video details; otherwise videoInfo
        // stays null.
        Map<String, Object> video = APIHelper.<String, Object>getMap(info, "video_info", null);
        if (video != null) {
            // This is the only use of the server argument; it is handed on to ZumoVideo.
            this.videoInfo = new ZumoVideo(video, server);
        }
    }

    /**
     * Creates an unitialized object
     **/
    public MediaInfo() {
    }

    /**
     * @return the target_format
     */
    public String getTargetFormat() {
        return targetFormat;
    }

    /**
     * @param targetFormat
     */
    public void setTargetFormat(String targetFormat) {
        this.targetFormat = targetFormat;
    }

    /**
     * @return the target_extension
     */
    public String getTargetExtension() {
        return this.targetExtension;
    }

    /**
     * @param targetExtension
     */
    public void setTargetExtension(String targetExtension) {
        this.targetExtension = targetExtension;
    }

    /**
     * @return the needs_transcode
     */
    public boolean needsTranscode() {
        return this.needsTranscode;
    }

    /**
     * @param needsTranscode
     */
    public void setNeedsTranscode(boolean needsTranscode) {
        this.needsTranscode = needsTranscode;
    }

    /**
     * @return the can_open
     */
    public boolean canOpen() {
        return this.canOpen;
    }

    /**
     * @param canOpen
     */
    public void setCanOpen(boolean canOpen) {
        this.canOpen = canOpen;
    }

    /**
     * @return the is_drm
     */
    public boolean isDrm() {
        return this.isDrm;
    }

    /**
     * @param isDrm
     */
    public void setIsDrm(boolean isDrm) {
        this.isDrm = isDrm;
    }

    /**
     * @return the error_message
     */
    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * @param errorMessage
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return true if there is an error message
     */
    public boolean hasErrorMessage() {
        // StringUtils.isEmpty treats both null and "" as empty, so "" returns false while a
        // message of just spaces returns true.
        return !StringUtils.isEmpty(this.errorMessage);
    }

    /**
     * Set the video info for this media info object
     * @param info
     */
    public void setVideoInfo(ZumoVideo info) {
        this.videoInfo = info;
    }

    /**
     * @return video info for this media info object
     */
    public ZumoVideo getVideoInfo() {
        return this.videoInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.targetFormat);
        dest.writeString(this.targetExtension);
        dest.writeInt(this.needsTranscode ? 1 : 0);
        dest.writeInt(this.canOpen ? 1 : 0);
        dest.writeInt(this.isDrm ? 1 : 0);
        dest.writeString(this.errorMessage);
        dest.writeParcelable(this.videoInfo, 0);
    }

}
