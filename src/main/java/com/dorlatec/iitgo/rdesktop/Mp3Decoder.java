/*
 * Wraps a native MP3 decoder used in feed mode, where one thread pushes compressed bytes and
 * another pulls decoded output. Both paths hold feedSync: feedData notifies after each feed, and
 * decodeData waits on it whenever the decoder returns nothing, so feeding or closing wakes a
 * blocked decoder. Every decoder that opens successfully is kept in a static list. recycle()
 * empties that list by closing each decoder, then releases the native library. The format getters
 * return 0 until readFormat() succeeds.
 */
package com.dorlatec.iitgo.rdesktop;

import java.util.ArrayList;
import java.util.List;

class Mp3Decoder {
	/**
	 * Live decoders, added at the end of init() and removed by close(), guarded by the list's own
	 * monitor.
	 */
	private static List<Mp3Decoder> list = new ArrayList<Mp3Decoder>();
	
    /**
     * Native handle passed to every native call; 0 means not opened or already closed.
     */
    private long nativeHandle = 0;
    /**
     * Instance field checked only from the constructor's init(), so each new decoder calls
     * initLibrary0.
     */
    private boolean initialized = false;
    private Object feedSync = new Object();

    private int formatRate;
    private int formatChannels;
    private int formatEncoding;

    private static final int DEBUG = 0;

    public Mp3Decoder() throws AudioException {
        init();
    }

    private synchronized void init() throws AudioException {
		if (!initialized) {
			initLibrary0();
			initialized = true;
		}

        nativeHandle = newHandle0();
        if (nativeHandle == 0) {
            throw new AudioException("New handle: " + getErrorString());
        }

        // A handle that fails to open the feed is closed and zeroed. The error text is read before
        // closing because it comes from that handle.
        boolean result = openFeed1(nativeHandle);
        if (!result) {
            String error = getErrorString();
            closeHandle1(nativeHandle);
            nativeHandle = 0;
            throw new AudioException("Open feed: " + error);
        }
        synchronized (list) {
        	list.add(this);
        }
    }

    public synchronized void close() {
        if(nativeHandle != 0) {
        	// Taking feedSync still succeeds while decodeData() waits, since wait() releases that
        	// monitor. notifyAll then wakes the waiter, which sees the zero handle and throws.
        	synchronized (feedSync) {
        		closeFeed1(nativeHandle);
        		closeHandle1(nativeHandle);
        		nativeHandle = 0;
        		feedSync.notifyAll();
			}
        }
        synchronized (list) {
        	list.remove(this);
        }
    }

    public void feedData(byte[] data, int off, int len) throws AudioException {
    	synchronized (feedSync) {
	        // An empty feed only wakes waiting decoders, even on a closed decoder.
	        if(len == 0) {
	        	feedSync.notifyAll();
	            return;
	        }
	        
	        if(nativeHandle == 0) {
	        	throw new AudioException("feed1");
	        }
	        int result = feed4(nativeHandle, data, off, len);
	
	        // Zero or a negative count from feed4 counts as a failure.
	        if (result <= 0) {
	            throw new AudioException("feed2: " + getErrorString());
	        }
	        feedSync.notifyAll();
    	}
    }

    /**
     * @return decoded data length; waits for more fed data while the decoder produces nothing
     */
    public int decodeData(byte[] data, boolean throwIfNeedData) throws AudioException {
    	synchronized (feedSync) {
    		for(;;) {
		    	if (nativeHandle == 0) {
		    		throw new AudioException("decode: closed handle");
		    	}
		        int len = decode5(nativeHandle, data, 0, data.length, throwIfNeedData);
		
		        if (len < 0) {
		            throw new AudioException("decode: " + getErrorString());
		        }
		        // 0 means nothing was decoded yet, so the loop waits for the next feedData or
		        // close and then retries.
		        if (len != 0) {
		            return len;
		        }
		        try {
					feedSync.wait();
				} catch (InterruptedException e) {
		            throw new AudioException("" + e);
				}
    		}
    	}
    }

    public int getRate() {
        return formatRate;
    }

    public int getChannels() {
        return formatChannels;
    }

    public int getEncoding() {
        return formatEncoding;
    }

    /**
     * Fills rate, channels and encoding, in that order, from the native format array. On failure
     * the previous values stay.
     */
    public boolean readFormat() {
        final int[] format = new int[3];
        boolean result = getFormat2(nativeHandle, format);

        if (result) {
            formatRate = format[0];
            formatChannels = format[1];
            formatEncoding = format[2];
            return true;
        } else {
            return false;
        }
    }

    public String getErrorString() {
        return getErrorString1(nativeHandle);
    }

    public String getLogString() {
        return getLogString1(nativeHandle);
    }

    public int getOutBlockSize() {
        return getOutBlockSize1(nativeHandle);
    }

    public int getFeedSize() {
        return getFeedSize1(nativeHandle);
    }

    public static void recycle() {
    	Mp3Decoder[] decoders;
		// The list is copied and cleared under its lock and the decoders are closed outside it.
		// Each close() then finds itself already gone from the cleared list.
		synchronized (list) {
			int size = list.size();
			if(size > 0) {
				decoders = new Mp3Decoder[size];
				list.toArray(decoders);
				list.clear();
			} else {
				decoders = null;
			}
		}
		if (decoders != null) {
			for (Mp3Decoder dec : decoders) {
				dec.close();
			}
        }
		// Runs even when no decoder was open.
		freeLibrary0();
    }

    private static synchronized native boolean initLibrary0();
    private static synchronized native void freeLibrary0();

    private native long newHandle0();
    private native boolean openFeed1(long handle);

    private native int feed4(long handle, byte[] buf, int off, int len);
    private native void closeFeed1(long handle);

    private native int decode5(long handle, byte[] buf, int off, int len, boolean throwIfNeedData);

    private native String getErrorString1(long handle);
    private native String getLogString1(long handle);
    private native boolean getFormat2(long handle, int[] format);
    private native int getOutBlockSize1(long handle);
    private native int getFeedSize1(long handle);

    private native void closeHandle1(long handle);
}
