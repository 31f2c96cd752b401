/*
 * Produces display text for a song's album, artists, title and genre, substituting a localized
 * unknown-value string whenever the field is null or empty. Each song-based method needs a
 * non-null song, and the album artist falls back first to the song's artist and only then to the
 * unknown-artist string.
 */
package com.elrador.droid.utils;

import android.content.Context;

import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.R;

import org.apache.commons.lang.StringUtils;

public class SongTextHelper {
    public static String getAlbumText(final Context context, final ZumoSong song) {
        return getAlbumText(context, song.getAlbum());
    }

    public static String getAlbumText(final Context context, final String albumText) {
        return StringUtils.isEmpty(albumText) ? context.getResources().getString(R.string.unknown_album) : albumText;
    }

    public static String getAlbumArtistText(final Context context, final ZumoSong song) {
        final String albumArtist = song.getAlbumArtist();
        // An empty album artist goes through getArtistText, so a song with no album artist but
        // artist X shows X.
        return StringUtils.isEmpty(albumArtist) ? getArtistText(context, song) : albumArtist;
    }

    public static String getArtistText(final Context context, final ZumoSong song) {
        return getArtistText(context, song.getArtist());
    }

    public static String getArtistText(final Context context, final String artistText) {
        return StringUtils.isEmpty(artistText) ? context.getResources().getString(R.string.unknown_artist) : artistText;
    }

    public static String getTitleText(final Context context, final ZumoSong song) {
        final String title = song.getTitle();
        return StringUtils.isEmpty(title) ? context.getResources().getString(R.string.unknown_song) : title;
    }

    public static String getGenreText(final Context context, final ZumoSong song) {
        final String genre = song.getGenre();
        return StringUtils.isEmpty(genre) ? context.getResources().getString(R.string.unknown_genre) : genre;
    }
}
