/*
 * Looks up the pixel size for a thumbnail from integer resources, based on the requested size and
 * the file category.
 */
package com.elrador.droid.utils;

import com.elrador.api.parcelable.ThumbnailSize;
import com.elrador.constants.FileCategory;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;

public class ThumbnailHelper {
    public static int getThumbnailSizeValue(final FileCategory category, final ThumbnailSize size) {
        int intResId = R.integer.mediumThumbnailSize;
        // A size value of 0 picks the grid size for photos and the list size for any other or null
        // category; every other value uses the medium size, and size must be non-null.
        if (size.getValue() == 0) {
            if (category == null || category != FileCategory.Photo) {
                intResId = R.integer.listThumbnailSize;
            } else {
                intResId = R.integer.gridThumbnailSize;
            }
        } else {
            intResId = R.integer.mediumThumbnailSize;
        }
        return ZumoDroid.getInstance().getResources().getInteger(intResId);
    }

}
