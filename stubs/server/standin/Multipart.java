// Stand-in (not the real thing): part of a small replacement for the central sign-in service and the user's desktop media server; see StandInServer and README.md.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StandInServer): streams one part of a multipart/form-data
 * body into an OutputStream as it arrives, so an interrupted upload keeps what was received.
 */
final class Multipart {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    private Multipart() {
    }

    static String boundary(String contentType) {
        Matcher m = BOUNDARY.matcher(contentType == null ? "" : contentType);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Copies the content of the part named partName to out. Returns the part's file name ("" if
     * it has none), or null when the body holds no such part.
     */
    static String copyPart(InputStream body, String boundary, String partName, OutputStream out)
            throws IOException {
        // With a CRLF in front, the opening "--boundary" looks like every other delimiter.
        InputStream in = new BufferedInputStream(new SequenceInputStream(
                new ByteArrayInputStream(new byte[] {'\r', '\n'}), body));
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        if (!copyUntil(in, delimiter, null)) {
            return null;
        }
        String fileName = null;
        while (!line(in).startsWith("--")) {
            String disposition = "";
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    disposition = header;
                }
            }
            boolean wanted = fileName == null && disposition.contains("name=\"" + partName + "\"");
            if (wanted) {
                Matcher m = FILE_NAME.matcher(disposition);
                fileName = m.find() ? m.group(1) : "";
            }
            if (!copyUntil(in, delimiter, wanted ? out : null)) {
                throw new IOException("Multipart body ended inside a part");
            }
        }
        return fileName;
    }

    /**
     * Reads through the next delimiter, writing the bytes before it to out (when non-null).
     * Returns false at end of stream; the last few bytes, which might start a delimiter, are then
     * dropped.
     */
    private static boolean copyUntil(InputStream in, byte[] delimiter, OutputStream out) throws IOException {
        int n = delimiter.length;
        byte[] ring = new byte[n];
        int start = 0;
        int count = 0;
        OutputStream sink = out == null ? null : new BufferedOutputStream(out);
        try {
            for (int b = in.read(); b >= 0; b = in.read()) {
                if (count == n) {
                    if (sink != null) {
                        sink.write(ring[start]);
                    }
                    start = (start + 1) % n;
                    count--;
                }
                ring[(start + count++) % n] = (byte) b;
                if (count == n && b == (delimiter[n - 1] & 0xff) && matches(ring, start, delimiter)) {
                    return true;
                }
            }
            return false;
        } finally {
            if (sink != null) {
                sink.flush();
            }
        }
    }

    private static boolean matches(byte[] ring, int start, byte[] delimiter) {
        for (int i = 0; i < delimiter.length; i++) {
            if (ring[(start + i) % ring.length] != delimiter[i]) {
                return false;
            }
        }
        return true;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                buf.write(b);
            }
        }
        return buf.toString("UTF-8");
    }
}
