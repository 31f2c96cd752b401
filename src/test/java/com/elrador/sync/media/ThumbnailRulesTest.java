/*
 * Builds photo and video items from bare content values and checks two thumbnail rules. The first
 * is the width and height ThumbnailSyncTask requests for each media kind and size. The second is
 * ZumoManager's fail-fast list: after one photo is marked as failed, a separate photo object with
 * the same file id is expected to be skipped, and one with another file id is not.
 */
package com.elrador.sync.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.elrador.api.parcelable.ThumbnailSize;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.droid.managers.ZumoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sizes thumbnail tasks ask the server for, and the fail-fast rule they check first. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailRulesTest {
    @Test
    public void photosGetGridThumbnailsOthersListThumbnailsAllGetOnePreviewSize() {
        ZumoPhoto photo = new ZumoPhoto(file(1));
        ZumoVideo video = new ZumoVideo(file(2));
        // With the thumbnail size, a photo is expected to get width 160 and a video height 96;
        // with the preview size, both kinds get 320.
        assertEquals(160, new ThumbnailSyncTask(photo, ThumbnailSize.thumbnail()).getWidth());
        assertEquals(96, new ThumbnailSyncTask(video, ThumbnailSize.thumbnail()).getHeight());
        assertEquals(320, new ThumbnailSyncTask(photo, ThumbnailSize.preview()).getHeight());
        assertEquals(320, new ThumbnailSyncTask(video, ThumbnailSize.preview()).getWidth());
    }

    @Test
    public void failedThumbnailIsSkippedByFileEvenForAnAlbumCoverWithoutMediaId() {
        ZumoManager.getInstance().putThumbnailFailFast(new ZumoPhoto(file(3)));
        assertTrue(ZumoManager.getInstance().shouldThumbnailFailFast(new ZumoPhoto(file(3))));
        assertFalse(ZumoManager.getInstance().shouldThumbnailFailFast(new ZumoPhoto(file(4))));
    }

    /** A file as the service builds an album's cover: file and server id only. */
    private static ContentValues file(long fileId) {
        ContentValues values = new ContentValues();
        values.put("file_id", fileId);
        values.put("server_id", "3F2A9C41D07E5B86A1C4E2");
        values.put("length", -1);
        return values;
    }
}
