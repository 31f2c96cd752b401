/*
 * Copies an input stream into an output stream or a RandomAccessFile in 40 KB chunks, optionally
 * stopping after maxLength bytes, and returns the count written. An optional OperationControl
 * receives the running total through continueOperation at most once per getInterval milliseconds.
 * The shorter overloads pass null for the callback and limit and false for flushing.
 */
package com.elrador.utils;

import com.elrador.api.interfaces.OperationControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class StreamUtils {
	public static long copyStream(InputStream input, OutputStream output) throws IOException {
		return copyStream(input, output, null, false, null);
	}
	
	public static long copyStream(InputStream input, OutputStream output, OperationControl operationCallback) throws IOException {
		return copyStream(input, output, operationCallback, false);
	}
	
	public static long copyStream(InputStream input, OutputStream output, OperationControl operationCallback, boolean flush) throws IOException {
		return copyStream(input, output, operationCallback, flush, null);
	}

	public static long copyStream(InputStream input, OutputStream output, OperationControl operationCallback, boolean flush, Long maxLength) throws IOException {
		long totalRead = 0;

	    byte[] bytes = new byte[40960];
	    int read;
	    
	    // Starting at 0 makes the first chunk always report to the callback.
	    long startTime = 0;
	    while ((read = input.read(bytes)) != -1) {
	    	// The limit trims the last chunk, but a full buffer is still read first, so input
	    	// bytes past maxLength are consumed and dropped; once the limit is met, read becomes 0
	    	// and the loop ends.
	    	if (maxLength != null && (maxLength - totalRead < read)) {
	    		read = (int) (maxLength - totalRead);
	    	}

	    	if (read > 0) {
	    		output.write(bytes, 0, read);
		    	if (flush) output.flush();
	    	} else break;
	    	totalRead += read;
			
			if (operationCallback != null && System.currentTimeMillis() - startTime > operationCallback.getInterval()) {
				operationCallback.continueOperation(totalRead);
				startTime = System.currentTimeMillis();
			}
	    }

		return totalRead;
	}	
	
	public static long copyToRandomAccessFile(InputStream input, RandomAccessFile randomAccessFile) throws IOException {
		return copyToRandomAccessFile(input, randomAccessFile, null, null);
	}
	
	public static long copyToRandomAccessFile(InputStream input, RandomAccessFile randomAccessFile, OperationControl operationCallback) throws IOException {
		return copyToRandomAccessFile(input, randomAccessFile, operationCallback, null);
	}
	
	public static long copyToRandomAccessFile(InputStream input, RandomAccessFile randomAccessFile, OperationControl operationCallback, Long maxLength) throws IOException {
		long totalWritten = 0;

	    byte[] buffer = new byte[40960];
	    int read;
	    int toRead = buffer.length;
	    
	    long startTime = 0;
	    
	    // Here the read size itself is capped by what is left, so no input past maxLength is read;
	    // for example, a limit of 50000 reads up to 40960 and then at most 9040.
	    if (maxLength != null && toRead > maxLength) {
	    	toRead = maxLength.intValue();
    	}
	    
	    while ((read = input.read(buffer, 0, toRead)) != -1 && read >= 0) {
	    	// Bytes land at the file's current pointer, which advances with each write.
	    	randomAccessFile.write(buffer, 0, read);
	    	totalWritten += read;
			
			if (maxLength != null) {
				maxLength -= read;
				if (toRead > maxLength) toRead = maxLength.intValue();
	    	}
			
			// When the limit is used up, toRead reaches 0 and the loop stops, skipping the
			// callback for the final chunk.
			if (toRead > 0) {
				if (operationCallback != null && System.currentTimeMillis() - startTime > operationCallback.getInterval()) {
					operationCallback.continueOperation(totalWritten);
					startTime = System.currentTimeMillis();
				}
			} else break;
	    }

		return totalWritten;
	}	
	
}
