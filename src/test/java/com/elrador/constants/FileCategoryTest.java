/*
 * Checks that FileCategory.getFileType turns each stored integer 0 to 4 into the category with
 * that ordinal, and that out-of-range values such as 5 and -1 fall back to Other.
 */
package com.elrador.constants;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileCategoryTest {

    @Test
    public void storedOrdinalsMapToCategoriesAndUnknownToOther() {
        FileCategory[] expected = { FileCategory.Music, FileCategory.Photo, FileCategory.Video,
                FileCategory.Document, FileCategory.Other };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], FileCategory.getFileType(i));
            assertEquals(i, expected[i].ordinal());
        }
        assertEquals(FileCategory.Other, FileCategory.getFileType(5));
        assertEquals(FileCategory.Other, FileCategory.getFileType(-1));
    }
}
