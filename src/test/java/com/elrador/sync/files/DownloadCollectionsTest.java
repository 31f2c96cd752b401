package com.elrador.sync.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrador.api.parcelable.ViewFilter;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.api.parcelable.collections.ZumoPlaylist;
import com.elrador.droid.AppHarness;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServiceDownloadGenreCallback;
import com.elrador.droid.services.IZumoServiceDownloadPlaylistCallback;
import com.elrador.droid.services.IZumoServiceDownloadVideoCallback;
import com.elrador.sync.TransferFixture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Job: the collection downloads the screens ask the service for (playlist, video folder, genre)
 * run their collection tasks, land with the desktop's bytes and tell the caller they finished.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCollectionsTest {
    /**
     * Callbacks append here while the test thread polls the list's size, hence the synchronized
     * wrapper.
     */
    private final List<String> finished = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void playlistVideoFolderAndGenreDownloadsLand() throws Exception {
        TransferFixture device = new TransferFixture();
        IZumoService service = device.service;

        // The playlist list starts empty, so the test polls for up to 10 seconds until the
        // unfiltered list has an entry, then takes the first one.
        assertTrue(AppHarness.waitFor(() -> TransferFixture.call(
                () -> !service.getPlaylists(ViewFilter.getUnfilteredViewFilter()).isEmpty()), 10000));
        ZumoPlaylist mix = service.getPlaylists(ViewFilter.getUnfilteredViewFilter()).get(0);
        service.downloadSongsByPlaylist(null, mix, new IZumoServiceDownloadPlaylistCallback.Stub() {
            public void onDownloadDidFinish(boolean success, String serverId, long playlistId) {
                finished.add("playlist " + success);
            }

            public void onDownloadWasCancelled(String serverId, long playlistId) {
            }
        });
        assertTrue(device.waitDownloaded("Music/Alpha Band/First Album/02 Closing.mp3",
                "Music/Beta Band/Second Album/01 Only Song.mp3"));
        assertNull(device.landed(TransferFixture.downloads(), "Music/Alpha Band/First Album/01 Opening.mp3"));

        // Walks the video tree from the server's root to Videos and then to its Holiday folder;
        // passing that folder to downloadVideo is expected to fetch the files under it.
        ZumoVideo videos = child(service, service.getVideoServerRoot(StandInServer.SERVER_ID), "Videos");
        ZumoVideo holiday = child(service, videos, "Holiday");
        service.downloadVideo(null, holiday, new IZumoServiceDownloadVideoCallback.Stub() {
            public void onDownloadDidFinish(boolean success, ZumoVideo video) {
                finished.add("video folder " + success);
            }

            public void onDownloadWasCancelled(ZumoVideo video) {
            }
        });
        assertTrue(device.waitDownloaded("Videos/Holiday/party.mp4"));

        service.downloadSongsGenre(null, "Unknown", new IZumoServiceDownloadGenreCallback.Stub() {
            public void onDownloadDidFinish(boolean success, String genre) {
                finished.add(genre + " " + success);
            }

            public void onDownloadWasCancelled(String genre) {
            }
        });
        assertTrue(device.waitDownloaded("Music/Alpha Band/First Album/01 Opening.mp3"));
        // The callbacks may arrive after the files land, so the test waits up to 5 seconds for all
        // three, then sorts them because their arrival order is not fixed.
        assertTrue(AppHarness.waitFor(() -> finished.size() == 3, 5000));
        Collections.sort(finished);
        // The genre label is the genre string itself, so after sorting, "Unknown" comes before
        // "playlist" because upper-case letters sort before lower-case ones.
        assertEquals("[Unknown true, playlist true, video folder true]", finished.toString());
        device.stop();
    }

    /** The folder's child, fetched as the video folder screen fetches it. */
    private static ZumoVideo child(IZumoService service, ZumoVideo folder, String name) throws Exception {
        // The folder is refreshed first and its children appear later, so the loop below polls the
        // first page of up to 10 nodes for up to 10 seconds.
        service.updateVideoIfNecessary(folder, null);
        // A one-element array lets the lambda store the match, since a lambda may only read
        // effectively final locals.
        ZumoVideo[] found = new ZumoVideo[1];
        AppHarness.waitFor(() -> TransferFixture.call(() -> {
            for (ZumoVideo node : service.getPagedVideoNodes(folder, 10, 0)) {
                if (name.equals(node.getFileName())) {
                    found[0] = node;
                }
            }
            return found[0] != null;
        }), 10000);
        return found[0];
    }
}
