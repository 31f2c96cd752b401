/*
 * Describes one queued upload or download, either of a single file or of a group such as a
 * playlist, artist, album, photo album, genre, folder or video node, together with its status and
 * completed/total progress. It is a Parcelable whose writeToParcel and CREATOR must handle the
 * fields in exactly the same order; timestamp is not parceled and reads back as 0. The is*
 * predicates classify the target by which optional fields are set. equals and hashCode compare
 * only the target fields and the direction, so items that differ only in tag, status, progress or
 * labels are equal.
 */
package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.constants.TaskStatus;

public class ZumoTransferItem implements Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them, so changing one side without the other
     * shifts every later value. The tag is read first because the private constructor needs it.
     */
    public static final Parcelable.Creator<ZumoTransferItem> CREATOR = new Parcelable.Creator<ZumoTransferItem>() {
        public ZumoTransferItem createFromParcel(Parcel in) {

            String tag = in.readString();
            ZumoTransferItem item = new ZumoTransferItem(tag);

            item.setFile((ZumoFile)in.readParcelable(ZumoFile.class.getClassLoader()));
            item.setArtist(in.readString());
            item.setAlbum(in.readString());
            item.setPhotoAlbum(in.readString());
            item.setGenre(in.readString());
            item.setServerId(in.readString());
            item.setPlaylistId(in.readLong());
            item.setVideo((ZumoVideo)in.readParcelable(ZumoVideo.class.getClassLoader()));
            item.setDownload(in.readInt() > 0);
            // Status travels as its ordinal, so the TaskStatus declaration order must match on
            // both sides; an out-of-range value throws ArrayIndexOutOfBoundsException.
            item.setStatus(TaskStatus.values()[in.readInt()]);
            item.setFriendlyName(in.readString());
            item.setStatusString(in.readString());
            item.setCompleted(in.readLong());
            item.setTotal(in.readLong());
            return item;
        }

        public ZumoTransferItem[] newArray(int size) {
            return new ZumoTransferItem[size];
        }

    };

    private String tag;
    private ZumoFile file;
    private String album;
    private String photoAlbum;
    private String artist;
    private String genre;
    private String serverId;
    private long playlistId;
    private ZumoVideo video;
    /**
     * Not written to the parcel, so a rebuilt item has timestamp 0.
     */
    private long timestamp;
    private boolean isDownload;
    private TaskStatus status;
    private String friendlyName;
    private String statusString;
    private long completed;
    private long total;

    /**
     * Every item starts QUEUED; CREATOR then overwrites this with the status read from the parcel.
     */
    private ZumoTransferItem(String tag) {
        this.tag = tag;
        this.status = TaskStatus.QUEUED;
    }

    public ZumoTransferItem(String tag, ZumoFile file, boolean isDownload) {
        this(tag);
        this.file = file;
        this.isDownload = isDownload;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * status must be non-null here because its ordinal is written. The constructors set QUEUED, so
     * only a setStatus(null) call can break this.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(tag);
        // Passing flags through lets the nested file and video parcelables see the same write
        // flags.
        out.writeParcelable(file, flags);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(photoAlbum);
        out.writeString(genre);
        out.writeString(serverId);
        out.writeLong(playlistId);
        out.writeParcelable(video, flags);
        // Written as 1 or 0; CREATOR treats any value above 0 as true.
        out.writeInt(isDownload() ? 1 : 0);
        out.writeInt(status.ordinal());
        out.writeString(friendlyName);
        out.writeString(statusString);
        out.writeLong(completed);
        out.writeLong(total);
    }

    public boolean isMusicGroup() {
        return isPlaylist() || isArtistOrAlbum() || isGenre();
    }

    /**
     * A playlist id counts only together with a server id; ids of 0 or below mean no playlist.
     */
    public boolean isPlaylist() {
        return playlistId > 0 && serverId != null;
    }

    public boolean isArtistOrAlbum() {
        return artist != null || album != null;
    }

    public boolean isPhotoAlbum() { return photoAlbum != null; }

    public boolean isGenre() {
        return genre != null;
    }

    /**
     * Null-safe: an item without a file is never a folder.
     */
    public boolean isFolder() {
        return (file != null) && file.isDirectory();
    }

    public boolean isVideoFolder() {
        return (video != null) && video.isNode(); 
    }
    
    /**
     * False only when the item targets a plain file, a non-node video or nothing at all, with no
     * grouping field set.
     */
    public boolean isCollection() {
        return isFolder() || isGenre() || isPhotoAlbum() || isMusicGroup() || isVideoFolder();
    }

    public ZumoFile getFile() {
        return file;
    }

    public void setFile(ZumoFile mediaFile) {
        this.file = mediaFile;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setPhotoAlbum(String photoAlbum) { this.photoAlbum = photoAlbum; }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public void setVideo(ZumoVideo video) {
        this.video = video;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public long getCompleted() {
        return completed;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getTimesStamp() {
        return timestamp;
    }

    public void setTimeStamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Covers the same fields as equals and leaves out tag, status, progress, labels and timestamp;
     * 1231 and 1237 are the values that Boolean.hashCode uses.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((album == null) ? 0 : album.hashCode());
        result = prime * result + ((photoAlbum == null) ? 0 : photoAlbum.hashCode());
        result = prime * result + ((genre == null) ? 0 : genre.hashCode());
        result = prime * result + ((artist == null) ? 0 : artist.hashCode());
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        result = prime * result + ((video == null) ? 0 : video.hashCode());
        result = prime * result + (isDownload ? 1231 : 1237);
        result = prime * result + (int) (playlistId ^ (playlistId >>> 32));
        result = prime * result + ((serverId != null) ? serverId.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a subclass instance never equals a plain item.
        if (getClass() != obj.getClass())
            return false;
        ZumoTransferItem other = (ZumoTransferItem) obj;
        if (album == null) {
            if (other.album != null)
                return false;
        } else if (!album.equals(other.album))
            return false;
        if (photoAlbum == null) {
            if (other.photoAlbum != null)
                return false;
        } else if (!photoAlbum.equals(other.photoAlbum))
            return false;
        if (artist == null) {
            if (other.artist != null)
                return false;
        } else if (!artist.equals(other.artist))
            return false;
        if (genre == null) {
            if (other.genre != null)
                return false;
        } else if (!genre.equals(other.genre))
            return false;
        if (file == null) {
            if (other.file != null)
                return false;
        } else if (!file.equals(other.file))
            return false;
        if (video == null) {
            if (other.video != null)
                return false;
        } else if (!video.equals(other.video))
            return false;
        // An upload and a download of the same target are different items.
        if (isDownload != other.isDownload)
            return false;
        if (playlistId != other.playlistId)
            return false;
        if (serverId == null) {
            if (other.serverId != null)
                return false;
        } else if (!serverId.equals(other.serverId))
            return false;
        return true;
    }
}
