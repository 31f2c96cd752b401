/*
 * Describes one user request to download a group of songs, chosen by artist and/or album, by
 * genre, or by a server playlist, depending on which constructor or loadItemData branch filled the
 * fields. getTransferTasks lazily creates a single DownloadMusicGroupTask that is given this
 * object and then reused. getSongPage and getTotalSongs resolve the group to songs with
 * artist/album checked first; getSongPage tries genre before playlist, while getTotalSongs tries
 * playlist before genre. getItemData and loadItemData turn the selection into a key/value map and
 * back. getPlaylist looks the playlist up once and keeps it in a field for later calls.
 */
package com.elrador.sync.transfers;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.SongTextHelper;
import com.elrador.file.Playlist;
import com.elrador.file.SongInfo;
import com.elrador.sync.SyncTask;
import com.elrador.sync.files.DownloadMusicGroupTask;
import com.elrador.utils.APIHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Group of artists, albums, genre, or playlists to be downloaded. This just
 * represents a user request. It is  up to the backend to figure out how
 * to turn this request into a list of tasks.
 */
public class MusicGroupDownload extends UserTransfer {
    public static final String TAG = MusicGroupDownload.class.getSimpleName();

    // Used for playlist downloads.
    private String serverId;
    /**
     * Zero means no playlist was chosen, because isPlaylist and getItemData both require a
     * positive id.
     */
    private long playlistId;

    /**
     * Cache filled by getPlaylist; it is left out of equals and hashCode, so loading it does not
     * change the object's identity.
     */
    private Playlist playlist;

    // Used when artist and/or album is not null.
    private String artist;
    private String album;

    // Used when playlist and artist are both null.
    private String genre;

    /**
     * Leaves every selector null or zero, so isArtistOrAlbum, isPlaylist and isGenre all stay
     * false until loadItemData fills one of them.
     */
    public MusicGroupDownload() {}
    public MusicGroupDownload(String serverId, long playlistId) {
        this(serverId, playlistId, null);
    }

    public MusicGroupDownload(String serverId, long playlistId, SyncTask.SyncTaskListener l) {
        super(l);
        this.serverId = serverId;
        this.playlistId = playlistId;
    }

    /**
     * Either value may be null; with both null, isArtistOrAlbum is false and the request falls
     * through to the genre or playlist paths.
     */
    public MusicGroupDownload(String artist, String album) {
        this(artist, album, null);
    }

    public MusicGroupDownload(String artist, String album, SyncTask.SyncTaskListener l) {
        super(l);
        this.artist = artist;
        this.album = album;
    }

    public MusicGroupDownload(String genre, SyncTask.SyncTaskListener l) {
        super(l);
        this.genre = genre;
    }

    @Override
    public List<SyncTask> getTransferTasks() {
        // The task is built only on the first call; later calls wrap the same instance, so
        // progress keeps building on one task.
        if (getMainTask() == null) {
            DownloadMusicGroupTask task = new DownloadMusicGroupTask(this, shouldUseAltExternalStorage(), true, false);
            setMainTask(task);
        }
        return Arrays.asList((SyncTask) getMainTask());
    }

    @Override
    public String getTag() {
        // Null or empty fields print as "" instead of "null". For example, artist "X" alone gives
        // "Type=music_group, ArtistAlbum=(X, , ), Playlist=(, 0)", with genre as the third value
        // inside ArtistAlbum.
        String tmpArtist = StringUtils.isEmpty(artist) ? "" : artist;
        String tmpAlbum = StringUtils.isEmpty(album) ? "" : album;
        String tmpServerId = StringUtils.isEmpty(serverId) ? "" : serverId;
        String tmpGenre = StringUtils.isEmpty(genre) ? "" : genre;
        return String.format(
                "Type=%s, ArtistAlbum=(%s, %s, %s), Playlist=(%s, %d)",
                "music_group", tmpArtist, tmpAlbum, tmpGenre, tmpServerId, playlistId);
    }

    @Override
    public Map<String, Object> getItemData() {
        Map<String, Object> itemData = new HashMap<String, Object>();
        itemData.put("type", "music_group");
        // Precedence: artist or album wins. Otherwise a playlist is written only when serverId is
        // non-null and the id is positive, and genre comes last. A group with none of these stores
        // only "type".
        if (artist == null && album == null) {
            if (serverId != null && playlistId > 0) {
                itemData.put("server_id", serverId);
                itemData.put("playlist_id", playlistId);
            } else if (genre != null) {
                itemData.put("genre", genre);
            }
        } else {
            if (artist != null) {
                itemData.put("artist", artist);
            }
            if (album != null) {
                itemData.put("album", album);
            }
        }
        return itemData;
    }

    @Override
    protected boolean loadItemData(Map<String, Object> data) {
        boolean ok = true;
        // Uses the same precedence as getItemData. A map with none of the keys still returns true
        // and sets nothing.
        if (data.containsKey("artist") || data.containsKey("album")) {
            artist = APIHelper.getValue(data, "artist", null);
            album = APIHelper.getValue(data, "album", null);
        } else if (data.containsKey("server_id") && data.containsKey("playlist_id")) {
            serverId = APIHelper.getValue(data, "server_id", null);
            playlistId = APIHelper.getLongValue(data, "playlist_id", 0);
            // Only the playlist branch can fail: it returns false when no Playlist is found for
            // the stored server and id.
            ok = getPlaylist() != null;
        } else if (data.containsKey("genre")) {
            genre = APIHelper.getValue(data, "genre", null);
        }
        return ok;
    }

    @Override
    public ZumoTransferItem toZumoTransferItem() {
        ZumoTransferItem item = super.toZumoTransferItem();
        item.setDownload(true);
        item.setAlbum(album);
        item.setArtist(artist);
        item.setServerId(serverId);
        item.setPlaylistId(playlistId);
        item.setGenre(genre);
        // Artist only gives the artist text, album only gives the album text, and both give
        // "artist - album".
        if (isArtistOrAlbum()) {
            if (artist != null && album == null) {
                item.setFriendlyName(SongTextHelper.getArtistText(ZumoDroid.getInstance(), artist));
            } else if (artist == null && album != null) {
                item.setFriendlyName(SongTextHelper.getAlbumText(ZumoDroid.getInstance(), album));
            } else {
            item.setFriendlyName(String.format(
                    "%s - %s",
                    SongTextHelper.getArtistText(ZumoDroid.getInstance(), artist),
                    SongTextHelper.getAlbumText(ZumoDroid.getInstance(), album)));
            }
        } else if (isPlaylist()) {
            // getPlaylist may return null, and in that case no friendly name is set for a playlist
            // group.
            Playlist playlist = getPlaylist();
            if (playlist != null) {
                item.setFriendlyName(playlist.getName());
            }
        } else if (isGenre()) {
            item.setFriendlyName(genre);
        }
        // Completed and total counts are filled only after getTransferTasks has installed the
        // DownloadMusicGroupTask.
        if (getMainTask() instanceof DownloadMusicGroupTask) {
            DownloadMusicGroupTask downloadTask = (DownloadMusicGroupTask)getMainTask();
            item.setCompleted(downloadTask.getCompletedItems());
            item.setTotal(downloadTask.getTotalItems());
        }
        return item;
    }

    public Playlist getPlaylist() {
        // Throws for artist/album groups, so callers test isArtistOrAlbum first, as getSongPage,
        // getTotalSongs and toZumoTransferItem do.
        if (isArtistOrAlbum()) {
            throw new UnsupportedOperationException(
                    "Cannot get playlist if music gruop is based on an artist or album");
        }
        // A null lookup result is not cached, so the lookup runs again on the next call.
        if (playlist == null) {
            playlist = Playlist.getByServerId(serverId, playlistId);
        }

        return playlist;
    }

    public boolean isArtistOrAlbum() {
        return artist != null || album != null;
    }

    public boolean isPlaylist() {
        return playlistId > 0;
    }

    public boolean isGenre() {
        return genre != null;
    }

    /**
     * Returns a page of songs associated with the music group request
     * @param limit Maximum number of songs to return
     * @param offset Song to start from
     * @return The songs on the requested page
     */
    public List<SongInfo> getSongPage(int limit, int offset) {
        // Picks artist/album first, then genre, and uses the playlist for anything else, always
        // with the unfiltered view filter for genres.
        return isArtistOrAlbum() ?
                SongInfo.getSongs(artist, album, limit, offset) :
                isGenre() ?
                SongInfo.getSongs(null, null, genre, ViewFilter.getUnfilteredViewFilter(),
                        limit, offset, null) :
                getPlaylist().getSongs(limit, offset);
    }

    /**
     * Returns the total number of songs based on the music group request
     * @return The total number of songs
     */
    public int getTotalSongs() {
        // Checks playlist before genre; on the genre branch artist and album are both null. The
        // song count is narrowed to int.
        return isArtistOrAlbum() ?
                (int)SongInfo.getTotalSongs(artist, album, ViewFilter.getUnfilteredViewFilter()) :
                isPlaylist() ?
                getPlaylist().getTracks(ViewFilter.getUnfilteredViewFilter()).size() :
                (int)SongInfo.getTotalSongs(artist, album, genre,
                        ViewFilter.getUnfilteredViewFilter());
    }

    @Override
    public String getFriendlyName() {
        // Chooses playlist name, then album, then artist, then genre. For example, artist "A" with
        // album "B" yields "B", whereas toZumoTransferItem would show both.
        return playlistId > 0 ? (getPlaylist() != null ? getPlaylist().getName() : "") :
            !StringUtils.isEmpty(album) ? album :
            !StringUtils.isEmpty(artist) ? artist :
            !StringUtils.isEmpty(genre) ? genre : "";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the superclass hash, then folds in the same five fields that equals
        // compares.
        int result = super.hashCode();
        result = prime * result + ((album == null) ? 0 : album.hashCode());
        result = prime * result + ((artist == null) ? 0 : artist.hashCode());
        result = prime * result + ((genre == null) ? 0 : genre.hashCode());
        // Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half.
        result = prime * result + (int) (playlistId ^ (playlistId >>> 32));
        result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Null arguments and superclass state are left to super.equals before this class's own
        // fields are compared.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        MusicGroupDownload other = (MusicGroupDownload) obj;
        if (album == null) {
            if (other.album != null)
                return false;
        } else if (!album.equals(other.album))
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
