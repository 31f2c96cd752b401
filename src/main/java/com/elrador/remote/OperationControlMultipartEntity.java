/*
 * Wraps the output stream that a multipart body is written to, so that every write counts bytes.
 * At intervals set by the OperationControl, it reports the running total plus a starting offset to
 * that control, which may throw RequestCancelled to stop the upload. setOffset must be called
 * before writeTo, because each write picks up the offset at that moment.
 */
package com.elrador.remote;

import com.elrador.api.interfaces.OperationControl;
import com.elrador.exceptions.RequestCancelled;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class OperationControlMultipartEntity extends MultipartEntity {

  private OperationControl control;
  private long offset;

  public OperationControlMultipartEntity(HttpMultipartMode mode, OperationControl control) {
    super(mode);
    this.control = control;
  }

  @Override
  public void writeTo(OutputStream outstream) throws IOException {
    // A fresh counting stream is made on each write, starting from zero bytes plus the current
    // offset.
    super.writeTo(new OperationControlOutputStream(outstream, control, offset));
  }

  public void setOffset(long offset) {
    this.offset = offset;

  }

  public static class OperationControlOutputStream extends FilterOutputStream {
    /**
     * Counts every byte written, including multipart boundaries and headers as well as file data.
     */
    private long totalWritten;
    private long lastCheck;
    private OperationControl operationCallback;
    private long startOffset;

    public OperationControlOutputStream(OutputStream out, OperationControl control, long startOffset) {
      super(out);
      this.operationCallback = control;
      this.startOffset = startOffset;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
      this.totalWritten += len;
      notifyProgress();
    }

    @Override
    public void write(int b) throws IOException {
      out.write(b);
      this.totalWritten++;
      notifyProgress();
    }

    private void notifyProgress() throws RequestCancelled {
      if (operationCallback == null) {
        return;
      }
      // Reports at most once per interval. For example, with an interval of 500 ms and a
      // startOffset of 4096, a write bringing the total to 1000 bytes reports 5096 if more than
      // 500 ms have passed since the last report.
      if (System.currentTimeMillis() - lastCheck > operationCallback.getInterval()) {
        operationCallback.continueOperation(totalWritten + startOffset);
        lastCheck = System.currentTimeMillis();
      }
    }
  }
}
