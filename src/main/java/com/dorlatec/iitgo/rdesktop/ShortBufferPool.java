package com.dorlatec.iitgo.rdesktop;

import java.nio.ShortBuffer;
import java.util.ArrayList;

/** Thread-safe pool of array-backed sample buffers; get hands them out cleared. */
class ShortBufferPool {
	private final ArrayList<ShortBuffer> free = new ArrayList<ShortBuffer>();

	synchronized ShortBuffer get(int size) {
		for (int i = 0; i < free.size(); i++) {
			if (free.get(i).capacity() >= size) {
				ShortBuffer b = free.remove(i);
				b.clear();
				return b;
			}
		}
		return ShortBuffer.allocate(size);
	}

	synchronized void put(ShortBuffer buffer) {
		free.add(buffer);
	}
}
