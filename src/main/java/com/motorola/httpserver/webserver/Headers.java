package com.motorola.httpserver.webserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * Container for HTTP headers.
 *
 */
public class Headers {
    /**
     * Names are stored upper-cased, so every lookup is case-insensitive. Each name maps to all of
     * its values in the order they were added.
     */
    private Hashtable<String, String[]>mHeaderMap = new Hashtable<String, String[]>();


    Headers() {

    }

    /**
     * Add a new header name:value pair to the headers; header names
     * are converted to upper-case, but values are case sensitive; value will be
     * appended to current header if it exists.
     *
     * @param header
     * @param value
     * @throws IllegalArgumentException if either header or value are null, or header is zero-length
     */
    public void addHeader(String header, String value) throws IllegalArgumentException {
        // An empty value is accepted; only a null value is rejected.
        if (header == null || header.length() == 0 || value == null) {
            throw new IllegalArgumentException("arg(s) contain null, or zero length header");
        }
        // convert the header name to upper case, but leave the value alone
        String UCHeader = header.toUpperCase(Locale.ENGLISH);
        String [] vals = mHeaderMap.get(UCHeader);
        String [] newvals;
        if (vals != null) {
            // A repeated name grows its array: adding Cache-Control twice keeps two values, and
            // they are written as two header lines.
            newvals = new String[vals.length + 1];
            System.arraycopy(vals, 0, newvals, 0, vals.length);
            newvals[vals.length] = value;
        } else{
            newvals = new String[]{value};
        }
        mHeaderMap.remove(UCHeader);
        mHeaderMap.put(UCHeader, newvals);
    }

    /**
     * Remove the named header
     *
     * @param header
     */
    public void removeHeader(String header) {
        // A null name throws NullPointerException, as in the other public lookups.
        mHeaderMap.remove(header.toUpperCase(Locale.ENGLISH));
    }

    /**
     * Test for presence of header name in map of headers
     *
     * @param header
     * @return true if name is present, else false
     */
    public boolean hasHeader(String header) {
        return mHeaderMap.containsKey(header.toUpperCase(Locale.ENGLISH));
    }

    /**
     * @return enumerator showing available header names
     */
    public Enumeration<String> getHeaderNames() {
        return mHeaderMap.keys();
    }

    /**
     * Non-public; Testing whether a header key is present;
     *
     * Caller must ensure that the header name is in upper case !!!
     *
     * @param header
     * @return true if the header key is present
     */
    private boolean hasHeaderPriv(String header) {
        return mHeaderMap.containsKey(header);
    }

    /**
     * @return string array for all values for the given header
     */
    public String[] getHeaderValues(String header) {
        return mHeaderMap.get(header.toUpperCase(Locale.ENGLISH));
    }

    /**
     * @return string value for named header (first entry);
     * returns null if header name is not found
     */
    public String getHeaderValue(String header) {
        String [] headVal = mHeaderMap.get(header.toUpperCase(Locale.ENGLISH));
        // Only the first of several values is returned.
        return (headVal != null)?headVal[0]:null;
    }

    /**
     * NON-PUBLIC <p>
     * Caller must ensure that the header name is in upper case.
     * @return all values for the given header
     */
    private String[] getHeaderValuePriv(String header) {
        return mHeaderMap.get(header);
    }


    /**
     * Remove all headers
     */
    public void clear() {
        mHeaderMap.clear();
    }

    /**
     * Test if a header is present that contains
     * a value which matches the supplied value; case-insensitive.
     *
     * @param header
     * @param value
     * @return true if the value matches any in the header
     */
    public boolean testNoCaseHeaderValue(String header, String value) {
        String UCHeader = header.toUpperCase(Locale.ENGLISH);
        boolean found = false;
        if (!hasHeaderPriv(UCHeader)) {
            found = false;
        } else {
            String [] vals = getHeaderValuePriv(UCHeader);
            if (vals != null) {
                for (int i=0; i<vals.length && !found; i++) {
                    // a comparison result of zero indicates a match
                    if (value.compareToIgnoreCase(vals[i]) == 0) {
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Format the headers appropriately according to the HTTP spec.
     *
     * @param out the output stream where the headers will be sent
     * @throws IOException if some problem arises writing data to output stream
     */
    public void writeHeaders(DataOutputStream out) throws IOException {
        // Hashtable iteration order is not defined, so header names go out in no fixed order.
        // Values of a single name keep their insertion order.
        for (Map.Entry<String, String[]>entry: mHeaderMap.entrySet()) {
            String [] vals = entry.getValue();
            for (String v:vals) {
                out.writeBytes(entry.getKey());
                out.writeBytes(": ");
                // writeBytes keeps only the low byte of each char, so names and values must be
                // single-byte text.
                out.writeBytes(v);
                out.writeBytes("\r\n");
            }
        }
    }
}
