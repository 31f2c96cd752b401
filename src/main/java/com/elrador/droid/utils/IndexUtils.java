/*
 * Supports alphabetical section indexing for lists. It maps strings to one-character index keys
 * and reads per-key counts from a database query. It also supplies the section alphabet, cached in
 * mAlphabet, with a leading blank and a trailing "#". An int array of section start positions,
 * with a negative value for an empty section, converts between sections and list positions.
 */
package com.elrador.droid.utils;

import android.content.res.Resources;
import android.database.Cursor;

import com.elrador.api.parcelable.IndexCount;
import com.elrador.db.Database;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class IndexUtils {
    private static String mAlphabet = null;

    /**
     * Returns the upper-cased first character, or "#" when the string is null or empty or its
     * first character is not a Java letter. For example, "apple" gives "A" and "9lives" gives "#".
     * Because isJavaLetter also accepts '$' and '_', "_x" gives "_".
     */
    public static String getIndexChar(String str) {
        String key;

        if (str == null || str.length() == 0) {
            key = String.valueOf('#');
        } else {
            char firstChar = str.charAt(0);
            key = StringUtils.substring(str, 0, 1);

            if (!Character.isJavaLetter(firstChar)) {
                key = String.valueOf('#');
            } else {
                key = key.toUpperCase();
            }
        }
        return key;
    }

    /**
     * The query must return the index key in column 0 and its count in column 1. The cursor is
     * closed even if reading throws.
     */
    public static List<IndexCount> getIndexCounts(Database db, String query, Object... args) {
        List<IndexCount> indexCounts = new ArrayList<IndexCount>();

        Cursor cursor = db.query(query, args);
        try {
            while (cursor.moveToNext()) {
                String idxChar = cursor.getString(0);
                int count = cursor.getInt(1);
                indexCounts.add(new IndexCount(idxChar, count));
            }
        } finally {
            cursor.close();
        }

        return indexCounts;
    }

    /**
     * Reloads from the application's resources while the cache is null or empty. Without an
     * application instance, it returns the cached value, which may be null.
     */
    public static String getAlphabet() {
        if (mAlphabet == null || mAlphabet.length() <= 0) {
            ZumoDroid zd = ZumoDroid.getInstance();
            if (zd != null)
                return getAlphabet(zd.getResources());
        }
        return mAlphabet;
    }

    /**
     * Always overwrites the cache. It falls back to A through Z when the resources are null or the
     * string resource is empty.
     */
    public static String getAlphabet(Resources r) {
        mAlphabet = null;
        if (r != null) {
            // alphabet string resource
            mAlphabet = r.getString(R.string.alphabet);
        }
        if (mAlphabet == null || mAlphabet.length() <= 0) {
            mAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        }
        return mAlphabet;
    }

    public static String getDisplayedAlphabet() {
        String alphabet = getAlphabet();
        return appendHeaderAndFooter(alphabet);
    }

    public static String getDisplayedAlphabet(Resources r) {
        String alphabet = getAlphabet(r);
        return appendHeaderAndFooter(alphabet);
    }

    /**
     * The leading space is the header section, and "#" is the footer that collects the non-letter
     * keys from getIndexChar.
     */
    private static String appendHeaderAndFooter(String alphabet) {
        return " " + alphabet + "#";
    }

    /**
     * The lookahead "(?!^)" splits between characters, giving one string per character. With the
     * default alphabet, that is " ", "A" through "Z", then "#", for 28 sections.
     */
    public static String[] lookupSections() {
        return getDisplayedAlphabet().split("(?!^)");
    }

    /**
     * The section is clamped into the array. A negative entry, meaning an empty section, falls
     * back recursively to the previous section. The first section falls back to 0 and the last to
     * defaultPosition. For example, {0, -1, 5} with section 1 reaches section 0 and returns 0. {0,
     * 3, -1} with section 2 returns defaultPosition. A null or empty array gives 0.
     */
    public static final int getPositionForSection(int section, int[] sectionPositions,
            int defaultPosition) {

        int position = 0;
        if (sectionPositions != null && sectionPositions.length > 0) {
            int index = section;
            if (section >= sectionPositions.length) {
                index = sectionPositions.length - 1;
            } else if (section < 0) {
                index = 0;
            }

            position = sectionPositions[index];
            if (position < 0) {
                if (section != (sectionPositions.length - 1)) {
                    if (section > 0) {
                        position = getPositionForSection(section - 1, sectionPositions,
                                defaultPosition);
                    } else {
                        position = 0;
                    }
                } else {
                    position = defaultPosition;
                }
            }
        }
        return position;
    }

    /**
     * Returns the last non-negative section start at or below the position, stopping at the first
     * start above it. For example, {0, -1, 5, 9} with position 6 gives section 2. A null array
     * gives 0.
     */
    public static final int getSectionForPosition(int position, int[] sectionPositions) {
        int section = 0;
        if (sectionPositions != null) {
            for (int i = 0, len = sectionPositions.length; i < len; ++i) {
                if (position < sectionPositions[i]) {
                    break;
                } else if (sectionPositions[i] >= 0) {
                    section = i;
                }
            }
        }
        return section;
    }
}
