package com.dorlatec.iitgo.vstream;

import com.dorlatec.iitgo.util.RDEnv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A connection to the host: read as an InputStream, written through the write/flush members. */
public abstract class CHANNEL extends InputStream {

	/** The channel named by type ("SOCK_CHANNEL"), or null for an unknown name. */
	public static CHANNEL getInstance(String type) {
		return "SOCK_CHANNEL".equals(type) ? new SOCK_CHANNEL() : null;
	}

	public abstract boolean Connect(RDEnv env) throws Exception;

	public abstract InputStream GetInputStream() throws IOException;

	public abstract OutputStream GetOutputStream() throws IOException;

	public abstract void write(byte[] buf) throws IOException;

	public abstract void write(byte[] buf, int offset, int length) throws IOException;

	public abstract void write(int b) throws IOException;

	public abstract void flush() throws IOException;
}
