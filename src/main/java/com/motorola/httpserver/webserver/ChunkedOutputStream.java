/*
 * Wraps an output stream in HTTP/1.1 chunked transfer coding: each write becomes one chunk framed
 * by its length in uppercase hex and CRLF pairs, and close emits the zero-length chunk that ends
 * the body.
 */
package com.motorola.httpserver.webserver;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ChunkedOutputStream extends FilterOutputStream {

  static final byte[] CHUNK_SEP = {'\r', '\n'};
  static final byte[] CHUNK_TERMINATOR = { '0', '\r', '\n', '\r', '\n' };

  public ChunkedOutputStream(OutputStream out) {
    super(out);
  }

  public void write(int b) throws IOException {
      String chunk = String.format("%X", 1);
      out.write(chunk.getBytes());
      out.write(CHUNK_SEP);
      out.write(b);
      out.write(CHUNK_SEP);
  }

  public void write(byte[] b) throws IOException {
      // a zero-length chunk would end the chunked body
      if (b.length == 0)
          return;
      // For example, a 300-byte array goes out as 12C, CRLF, the 300 bytes, then CRLF.
      String chunk = String.format("%X", b.length);
      out.write(chunk.getBytes());
      out.write(CHUNK_SEP);
      out.write(b);
      out.write(CHUNK_SEP);
  }

  public void write(byte[] b, int off, int len) throws IOException {
      // a zero-length chunk would end the chunked body
      if (len == 0)
          return;
      String chunk = String.format("%X", len);
      out.write(chunk.getBytes());
      out.write(CHUNK_SEP);
      out.write(b, off, len);
      out.write(CHUNK_SEP);
  }

  /**
   * Writes the terminator and flushes, but leaves the wrapped stream open.
   */
  public void close() throws IOException {
    out.write(CHUNK_TERMINATOR);
    out.flush();
  }

}
