/*
 * Copies an exact number of bytes between streams through 8192-byte buffers borrowed from a shared
 * pool of ten, so at most ten copies run at once and any further caller blocks until a buffer is
 * returned.
 */
package com.motorola.httpserver.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Streams {

	private static Cache<byte [ ]> mBufferCache = null;
	
	static {
		/* pool of shared copy buffers */
		mBufferCache = new Cache<byte[]>();
		for (int i = 0; i < 10; i++) mBufferCache.addCacheEntry(new byte[8192]);
	}

	public static long copy(InputStream in, OutputStream out, long len) throws IOException {
		long tot     = 0;
		long maxread = (len > 8192) ? 8192:len;
		byte[] buffer = null;
		
	    try {
	    	int br = 0;
	    	buffer = mBufferCache.getEntry();
	        while (tot < len) {
		        br = in.read(buffer, 0, (int)maxread);
		        if (br == -1) {
		        	Log.w("Streams", "copyStream: End of stream reached before done copying!");
		        	throw new IOException("End of stream reached before done copying");
		        }
	        	tot += br;
		        out.write(buffer, 0, br);
		        // Each read asks only for what is still owed, capped at the buffer size: copying
		        // 20000 bytes requests 8192, 8192, then 3616 when every read is full, and a stream
		        // that ends early raises IOException.
		        maxread = ((len - tot) > 8192) ? 8192:(len - tot);
	        }
	    }
	    catch (IOException ioe) {
		    Log.e("Streams", "copyStream exception: " + ioe.toString());
	    	throw ioe;
	    }
	    finally {
	    	mBufferCache.releaseEntry(buffer);
	    }
	    
	    return tot;
	}

}
