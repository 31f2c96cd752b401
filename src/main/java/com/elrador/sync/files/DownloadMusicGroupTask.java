/*
 * Downloads all songs of a music group by paging through it. execute reads pages of 50 songs,
 * offset by the count of songs processed so far, and hands each song to
 * DownloadSyncTask.downloadItem. That call advances the processed and completed counts the loop
 * relies on.
 */
package com.elrador.sync.files;

import com.elrador.file.SongInfo;
import com.elrador.sync.transfers.MusicGroupDownload;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads every song of an artist, album, genre or playlist, a page of songs at a time.
 */
public class DownloadMusicGroupTask extends DownloadCollectionTask {
    private static final int PAGE_SIZE = 50;

    private final MusicGroupDownload mGroup;

    public DownloadMusicGroupTask(MusicGroupDownload group, boolean useAltStorage, boolean userRequested,
            boolean uiRequested) {
        super(useAltStorage, userRequested, uiRequested);
        mGroup = group;
    }

    @Override
    protected Collection<String> getServerIds() {
        Set<String> serverIds = new HashSet<String>();
        // One page as large as the whole group, starting at offset 0, covers every song; the set
        // drops repeated server ids.
        for (SongInfo song : mGroup.getSongPage(mGroup.getTotalSongs(), 0)) {
            serverIds.add(song.getServerId());
        }
        return serverIds;
    }

    /**
     * Every song is tried; the result is false if any of them failed.
     */
    @Override
    public boolean execute() throws Exception {
        setProcessedItems(0);
        setCompletedItems(0);
        setTotalItems(mGroup.getTotalSongs());
        notifyWillBegin();

        boolean success = true;
        while (getProcessedItems() < getTotalItems()) {
            // The offset advances because downloadItem counts each song as processed, failed or
            // not; with 120 songs the pages start at 0, 50 and 100, the last holding 20.
            List<SongInfo> songs = mGroup.getSongPage(PAGE_SIZE, (int) getProcessedItems());
            // An empty page ends the loop even when fewer songs exist than the total said, which
            // would otherwise repeat the same request without end.
            if (songs.isEmpty()) {
                break;
            }
            for (SongInfo song : songs) {
                if (!DownloadSyncTask.downloadItem(this, song)) {
                    success = false;
                }
                notifyProgress(getCompletedItems(), getTotalItems());
            }
        }
        return success;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + ((mGroup == null) ? 0 : mGroup.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        DownloadMusicGroupTask other = (DownloadMusicGroupTask) obj;
        return mGroup == null ? other.mGroup == null : mGroup.equals(other.mGroup);
    }
}
