/*
 * The public method makes one builder, and the private overload appends each value to it by type,
 * recursing into maps and collections. Nested values are written depth first in the iteration
 * order of each container, so map key order follows the map's own order.
 */
package com.elrador.utils;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes Maps, Collections, Strings, Numbers, Booleans and null as JSON text. Doubles keep their
 * decimal point, so they read back as Double.
 */
public class JSONWriter {

    /**
     * @throws IllegalArgumentException for other types and for NaN or infinite numbers
     */
    public String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private void write(StringBuilder out, Object value) {
        // JSONObject.NULL is written as null too, the same value JSONReader turns back into null.
        if (value == null || value == JSONObject.NULL) {
            out.append("null");
        } else if (value instanceof String) {
            out.append(JSONObject.quote((String) value));
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number) {
            // The range check goes through doubleValue, but the text comes from the Number's own
            // toString. A large Long therefore passes the check and is written exactly.
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new IllegalArgumentException("JSON cannot hold " + value);
            }
            // A Double of 1 appends "1.0", and a Long of 1 appends "1".
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            // The separator is empty before the first entry and a comma after it, so a map of a=1
            // and b=2 gives {"a":1,"b":2}.
            String sep = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf. An Integer key 7 becomes "7", and a null key
                // becomes "null".
                out.append(sep).append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':');
                write(out, entry.getValue());
                sep = ",";
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            for (Iterator<?> it = ((Collection<?>) value).iterator(); it.hasNext();) {
                write(out, it.next());
                // A comma is written only while more elements follow, so an empty collection gives
                // [].
                if (it.hasNext()) {
                    out.append(',');
                }
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("Cannot write " + value.getClass().getName() + " as JSON");
        }
    }
}
