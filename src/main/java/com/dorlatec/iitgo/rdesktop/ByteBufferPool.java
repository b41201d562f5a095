package com.dorlatec.iitgo.rdesktop;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/** Thread-safe pool of array-backed byte buffers; get hands them out cleared. */
class ByteBufferPool {
	private final ArrayList<ByteBuffer> free = new ArrayList<ByteBuffer>();

	synchronized ByteBuffer get(int minCapacity) {
		for (int i = 0; i < free.size(); i++) {
			if (free.get(i).capacity() >= minCapacity) {
				ByteBuffer b = free.remove(i);
				b.clear();
				return b;
			}
		}
		return ByteBuffer.allocate(minCapacity);
	}

	synchronized void put(ByteBuffer buffer) {
		free.add(buffer);
	}
}
