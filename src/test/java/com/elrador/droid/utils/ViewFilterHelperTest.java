/*
 * Checks the SQL condition that ViewFilterHelper builds for the two built-in filters.
 */
package com.elrador.droid.utils;

import static org.junit.Assert.assertEquals;

import com.elrador.api.parcelable.ViewFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conditions view filters put on remote content (no server hidden). */
@RunWith(RobolectricTestRunner.class)
public class ViewFilterHelperTest {
    @Test
    public void unfilteredKeepsEveryServerLocalKeepsThePhoneAndDownloads() {
        // The unfiltered view adds no condition, giving an empty string rather than null.
        assertEquals("", condition(ViewFilter.getUnfilteredViewFilter()));
        // The local view keeps rows of the on-device server id or rows the user downloaded.
        assertEquals("(server_id IN (\"FFFFFFFFFFFFFFFFFFFFFF\") OR user_downloaded = 1)",
                condition(ViewFilter.getLocalViewFilter()));
    }

    private static String condition(ViewFilter filter) {
        return new ViewFilterHelper(filter).getRemoteFilterCondition();
    }
}
