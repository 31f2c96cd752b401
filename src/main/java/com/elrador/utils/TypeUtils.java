/*
 * Static helpers that turn an int into a boolean and join lists or arrays into comma-separated
 * strings, with the reverse split from such a string back to a list. The List overloads go through
 * toArray and hand off to the Object[] joiner, and the long[] joiner runs the same loop for
 * primitives. Null input gives null, not an empty string.
 */
package com.elrador.utils;

import java.util.Arrays;
import java.util.List;

public class TypeUtils {

    /**
     * Any nonzero value counts as true, negatives included.
     */
    public static boolean getBooleanValue(int val) {
        return val != 0;
    }

    public static String joinStrings(List<?> list) {
        return joinStrings(list, false);
    }

    public static String joinStrings(List<?> list, boolean includeQuotes) {
        return list == null ? null : joinStrings(list.toArray(), includeQuotes);
    }

    public static String joinStrings(Object[] list, boolean includeQuotes) {
        if (list == null) {
            return null;
        } else {
            // sep stays empty for the first element and becomes a comma after it, so [a, b] joins
            // to a,b, or "a","b" with quotes; null elements print as null, and an empty array
            // gives an empty string.
            String sep = "";
            StringBuilder result = new StringBuilder();
            for (Object o : list) {
                result.append(sep);
                if (includeQuotes) {
                    result.append('\"').append(o).append('\"');
                } else {
                    result.append(o);
                }
                sep = ",";
            }
            return result.toString();
        }
    }

    public static String joinStrings(long[] list) {
        return joinStrings(list, false);
    }

    public static String joinStrings(long[] list, boolean includeQuotes) {
        if (list == null) {
            return null;
        } else {
            String sep = "";
            StringBuilder result = new StringBuilder();
            for (long o : list) {
                result.append(sep);
                if (includeQuotes) {
                    result.append('\"').append(o).append('\"');
                } else {
                    result.append(o);
                }
                sep = ",";
            }
            return result.toString();
        }
    }

    /**
     * String.split drops trailing empty strings, so "a,b," yields [a, b], and the returned
     * Arrays.asList view is fixed-size.
     */
    public static List<String> toStringList(String flatList) {
        return flatList == null ? null : Arrays.asList(flatList.split(","));
    }
}
