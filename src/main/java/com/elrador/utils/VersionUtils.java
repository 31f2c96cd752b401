/*
 * Orders dotted version strings by numeric parts, returning -1, 0 or 1; null sorts before any
 * non-null version, and two nulls are equal.
 */
package com.elrador.utils;

import org.apache.commons.lang.StringUtils;

public class VersionUtils {

    public static int versionCompare(String version1, String version2) {
        if (version1 == null && version2 != null) {
            return -1;
        } else if (version1 == null) {
            return 0;
        }
        if (version2 == null) {
            return 1;
        }

        // StringUtils.split skips empty tokens, so "1..2" gives [1, 2]; a non-numeric part makes
        // parseInt throw NumberFormatException.
        String[] comp1 = StringUtils.split(version1, ".");
        String[] comp2 = StringUtils.split(version2, ".");

        // Compares up to major.minor.patch; a missing component sorts lower
        for (int i = 0; i < 3; i++) {
            Integer part1 = null;
            Integer part2 = null;
            if (i < comp1.length) {
                part1 = Integer.parseInt(comp1[i]);
            }
            if (i < comp2.length) {
                part2 = Integer.parseInt(comp2[i]);
            }
            // Parts after the third are ignored, and "1.2" against "1.2.0" returns -1 because the
            // missing part is null.
            if (part1 == null ? part2 != null : !part1.equals(part2)) {
                if (part1 == null) {
                    return -1;
                } else {
                    if (part2 == null || part1 > part2) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        }
        return 0;
    }

}
