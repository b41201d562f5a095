package com.dorlatec.iitgo.util;

import java.io.PipedInputStream;

/** A PipedInputStream with the given pipe size. */
public class RDPipedInputStream extends PipedInputStream {

	public RDPipedInputStream(int pipeSize) {
		super(pipeSize);
	}
}
