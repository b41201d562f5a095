package com.dorlatec.iitgo.vstream;

import java.io.IOException;
import java.io.OutputStream;

/** The OutputStream face of a channel: passes every write and flush to it. */
class SimOutputStream extends OutputStream {
	private final CHANNEL channel;

	SimOutputStream(CHANNEL channel) {
		this.channel = channel;
	}

	@Override
	public void write(int b) throws IOException {
		channel.write(b);
	}

	@Override
	public void write(byte[] buf, int offset, int length) throws IOException {
		channel.write(buf, offset, length);
	}

	@Override
	public void flush() throws IOException {
		channel.flush();
	}
}
