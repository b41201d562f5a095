/*
 * Turns raw pixel arrays into Bitmaps, reusing bitmaps handed back through recycleBitmap. A caller
 * first gets an array from getArray16 or getArray32, which also sets the target size, and fills
 * it. It then calls createBitmap, which takes a cached bitmap of that size if its weak reference
 * is still live, or otherwise allocates one, and copies the buffer into it.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

class animatedMemoryImageSource {
	private Bitmap currentBitmap;
	private int bytesPerPixel;
	Bitmap.Config config;
	private int width;
	private int height;
	IntBuffer intBuf;
	ShortBuffer shortBuf;
	private int[] palette = null;
	/**
	 * The key holds width in the upper 16 bits and height in the lower 16, so 800x600 gives
	 * 800*65536+600 = 52429400.
	 */
	private Map<Integer, WeakReference<Bitmap>> bitmapCache = new HashMap<Integer, WeakReference<Bitmap>>();
	private int stat_total = 0;
	private int stat_hits = 0;

	animatedMemoryImageSource(int bytesPerPixel) {
		super();
		this.bytesPerPixel = bytesPerPixel;
		// 2 bytes per pixel maps to RGB_565 and 3 or 4 map to ARGB_8888; any other value is
		// rejected here.
		if (2 == this.bytesPerPixel) {
			config = Bitmap.Config.RGB_565;
		} else if (3 == this.bytesPerPixel || 4 == this.bytesPerPixel) {
			config = Bitmap.Config.ARGB_8888;
		} else
			throw new RuntimeException("Unsupported bytesPerPixel="
					+ this.bytesPerPixel);
	}

	Bitmap createBitmap() {
		stat_total++;
		if (2 == bytesPerPixel) {
			// The buffer is rewound because copyPixelsFromBuffer reads from its current position.
			if (null != shortBuf)
				shortBuf.position(0);

			Integer key = new Integer(((width << 16) | height));
			WeakReference<Bitmap> cachedBitmapRef = bitmapCache.get(key);
			if (null != cachedBitmapRef
					&& null != (currentBitmap = cachedBitmapRef.get())) {
				stat_hits++;
			} else {
				// Do cleanup if the hashmap size exceeds 2000
				if (bitmapCache.size() > 2000) {
					bitmapCache.clear();
				}
				currentBitmap = Bitmap.createBitmap(width, height, config);
				// Drops any cleared weak reference left under this key.
				bitmapCache.remove(key);
			}

			if (null != shortBuf)
				currentBitmap.copyPixelsFromBuffer(shortBuf);
		}

		else if (3 == bytesPerPixel || 4 == bytesPerPixel) {
			if (null != intBuf)
				intBuf.position(0);

			Integer key = new Integer(((width << 16) | height));
			WeakReference<Bitmap> cachedBitmapRef = bitmapCache.get(key);
			if (null != cachedBitmapRef
					&& null != (currentBitmap = cachedBitmapRef.get())) {
				stat_hits++;

			} else {
				// Do cleanup if the hashmap size exceeds 2000
				if (bitmapCache.size() > 2000) {
					bitmapCache.clear();
				}
				currentBitmap = Bitmap.createBitmap(width, height, config);
			}
			if (null != intBuf)
				currentBitmap.copyPixelsFromBuffer(intBuf);

		} else
			throw new RuntimeException("Unsupported bytesPerPixel="
					+ bytesPerPixel);

		return currentBitmap;
	}

	void recycleBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Integer key = new Integer(((width << 16) | height));
		WeakReference<Bitmap> cachedBitmapRef = bitmapCache.get(key);
		Bitmap cachedBitmap = (null == cachedBitmapRef ? null : cachedBitmapRef
				.get());
		// Only one bitmap is kept per size: handing in a different one recycles the previously
		// cached bitmap, if it is still alive, and replaces the entry.
		if (cachedBitmap != bitmap) {
			if (null != cachedBitmap)
				cachedBitmap.recycle();
			bitmapCache.put(key, new WeakReference<Bitmap>(bitmap));
		}
	}

	int[] getPalette() {
		return palette;
	}

	Bitmap.Config getConfig() {
		return config;
	}

	short[] getArray16(int width, int height) {
		this.width = width;
		this.height = height;
		// The buffer is reallocated only when it is too small, so a smaller frame reuses a larger
		// array and only its first width*height entries are meaningful.
		if (null == shortBuf || width * height > shortBuf.capacity()) {
			shortBuf = ShortBuffer.allocate(width * height);
		}
		return shortBuf.array();
	}

	int[] getArray32(int width, int height) {
		this.width = width;
		this.height = height;
		if (null == intBuf || width * height > intBuf.capacity()) {
			intBuf = IntBuffer.allocate(width * height);
		}
		return intBuf.array();
	}
}
