/*
 * Counters are zeroed before the begin notice. The folder's children are then synced in line, so
 * the leaf list is built from fresh data. The total is set once that list is known, and each
 * download is followed by a progress notice. Equality and hashing add the folder to the superclass
 * fields, so two tasks for the same folder compare equal.
 */
package com.elrador.sync.files;

import com.elrador.file.VideoNode;
import com.elrador.sync.media.VideoSyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Downloads the videos directly inside a video folder node, after fetching its children again.
 * Sub-folders are skipped.
 */
public class DownloadVideoFolderTask extends DownloadCollectionTask {
    private final VideoNode mFolder;

    public DownloadVideoFolderTask(VideoNode folder, boolean useAltStorage, boolean userRequested,
            boolean uiRequested) {
        super(useAltStorage, userRequested, uiRequested);
        mFolder = folder;
    }

    @Override
    protected Collection<String> getServerIds() {
        return Arrays.asList(mFolder.getServerId());
    }

    /**
     * Every video is tried; the result is false if any of them failed.
     */
    @Override
    public boolean execute() throws Exception {
        setProcessedItems(0);
        setCompletedItems(0);
        notifyWillBegin();

        // This runs to completion before the children are read, so a failed or slow sync delays
        // every download below it.
        new VideoSyncTask(mFolder, null).execute();
        List<VideoNode> videos = new ArrayList<VideoNode>();
        // The number of children asked for is the folder's synced-children count, narrowed from
        // long to int.
        for (VideoNode child : mFolder.getSortedChildren((int) mFolder.getNumSyncedChildren(), 0)) {
            if (child.isLeaf()) {
                videos.add(child);
            }
        }
        // Only leaves are counted, so a folder with 3 videos and 2 sub-folders reports a total of
        // 3.
        setTotalItems(videos.size());

        boolean success = true;
        for (VideoNode video : videos) {
            // A failed download only clears the flag, so the loop keeps going and later videos are
            // still tried.
            if (!DownloadSyncTask.downloadItem(this, video)) {
                success = false;
            }
            notifyProgress(getCompletedItems(), getTotalItems());
        }
        return success;
    }

    @Override
    public int hashCode() {
        // A null folder adds 0, which matches equals treating two null folders as equal.
        return 31 * super.hashCode() + ((mFolder == null) ? 0 : mFolder.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        DownloadVideoFolderTask other = (DownloadVideoFolderTask) obj;
        return mFolder == null ? other.mFolder == null : mFolder.equals(other.mFolder);
    }
}
