/*
 * Fills FakeMediaStore with two songs, a genre holding one of them and a two-song playlist, then
 * signs in and waits for the on-device sync to write them under server id LOCAL. It checks one
 * song's stored fields, the playlist's name and track order, and that a song added later is picked
 * up. localSongs and localPlaylist return -1 or null on any exception, so the waits keep going.
 */
package com.elrador.droid.services;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.elrador.db.Database;
import com.elrador.droid.autoupload.AutoUploadRig;
import com.elrador.utils.Serializer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalMusicSyncTest {
    /**
     * Server id of the on-device rows; the same value appears in the local view filter condition.
     */
    private static final String LOCAL = "FFFFFFFFFFFFFFFFFFFFFF";

    @Test
    public void theSongsAndPlaylistsOnThePhoneBecomeOnDeviceRowsAndFollowMediaStore() throws Exception {
        AutoUploadRig rig = new AutoUploadRig();
        ContentResolver cr = rig.ctx.getContentResolver();
        // Track 2005 and 245300 ms are read back below as disk 2, track 5 and length 245, so the
        // length is kept in whole seconds.
        long blue = song(cr, "Blue Train", "John Coltrane", "Blue Train", 2005, 245300);
        long naima = song(cr, "Naima", "John Coltrane", "Giant Steps", 3, 261000);
        // The genre's id is read from the URI the provider returns and becomes the owner in its
        // members URI.
        long jazz = id(cr.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values("name", "Jazz")));
        cr.insert(MediaStore.Audio.Genres.Members.getContentUri("external", jazz), values("audio_id", blue));
        long road = id(cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values("name", "Road")));
        // Blue Train goes in first with play_order 2 and Naima second with play_order 1. The
        // expected order naima, blue shows that the playlist follows play_order, not insertion
        // order.
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", road);
        ContentValues second = values("audio_id", blue);
        second.put("play_order", 2);
        cr.insert(members, second);
        ContentValues first = values("audio_id", naima);
        first.put("play_order", 1);
        cr.insert(members, first);

        // Signing in starts the on-device sync.
        rig.signIn();
        assertTrue(AutoUploadRig.pumpUntil(() -> localSongs() == 2 && localPlaylist() != null, 30000));
        try (Cursor c = Database.getInstance().getSQLite().rawQuery("SELECT title, artist, album, disk, track, length,"
                + " genre, file_id FROM songs WHERE server_id=? AND title='Blue Train'", new String[] {LOCAL})) {
            assertTrue(c.moveToFirst());
            // file_id holds the song's MediaStore id, and Jazz reaches the song only through its
            // genres_members row.
            assertEquals(Arrays.asList("Blue Train", "John Coltrane", "Blue Train", "2", "5", "245", "Jazz", "" + blue),
                    Arrays.asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                            c.getString(5), c.getString(6), c.getString(7)));
        }
        assertEquals("Road", localPlaylist()[0]);
        // The tracks column holds a serialized list of MediaStore song ids in play order.
        assertEquals(Arrays.asList(naima, blue), Serializer.deserialize(localPlaylist()[1]));

        // A song added later shows up after MediaStore reports the change.
        song(cr, "Equinox", "John Coltrane", "Coltrane's Sound", 1, 500000);
        // The third song must appear after the insert, which FakeMediaStore notifies on the audio
        // media URI.
        assertTrue(AutoUploadRig.pumpUntil(() -> localSongs() == 3, 30000));
        rig.app.stop();
    }

    private static long song(ContentResolver cr, String title, String artist, String album, int track, int ms) {
        ContentValues v = values("title", title);
        v.put("artist", artist);
        v.put("album", album);
        v.put("track", track);
        v.put("duration", ms);
        // Gives each song a file path built from its title.
        v.put("_data", "/storage/sdcard0/Music/" + title + ".mp3");
        return id(cr.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
    }

    private static ContentValues values(String key, Object value) {
        ContentValues v = new ContentValues();
        // Every value is stored as text; FakeMediaStore's INTEGER columns turn numeric text back
        // into integers through SQLite type affinity.
        v.put(key, String.valueOf(value));
        return v;
    }

    private static long id(Uri uri) {
        // FakeMediaStore.insert appends the new row id as the last path segment.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private static int localSongs() {
        try (Cursor c = Database.getInstance().getSQLite().rawQuery("SELECT id FROM songs WHERE server_id=?",
                new String[] {LOCAL})) {
            return c.getCount();
        } catch (Exception e) {
            // -1 never equals the counts waited for, so a failing query keeps pumpUntil waiting.
            return -1;
        }
    }

    private static String[] localPlaylist() {
        try (Cursor c = Database.getInstance().getSQLite().rawQuery("SELECT name, tracks FROM playlists WHERE server_id=?",
                new String[] {LOCAL})) {
            // Only the first playlist row is read; null when there is none.
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
        } catch (Exception e) {
            return null;
        }
    }
}
