/*
 * Provides a bounded byte pipe between a writing thread and a reading thread. The native
 * readFromPipe and writeToPipe move the bytes, while the Java streams wait on the shared sync
 * monitor whenever a call moves nothing. Each successful read or write calls notifyAll so the
 * other side tries again, and closing either stream sets the single closed flag, which wakes and
 * ends both sides. The native init runs once when the class loads.
 */
package com.dorlatec.iitgo.util;

import android.os.SystemClock;
import android.util.Log;

import com.dorlatec.iitgo.rdesktop.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NativePipe {

	static {
		init();
	}

	/**
	 * Sized once by the constructor; Java code here only reads circularBufferSize, in available
	 * and flush.
	 */
	private volatile byte[] circularBuffer;
	private volatile int circularBufferHead;
	private volatile int circularBufferSize;
	private boolean closed = false;
	private Object sync = new Object();

	public NativePipe(int size) {
		this.circularBuffer = new byte[size];
		this.circularBufferHead = 0;
		this.circularBufferSize = 0;
	}

	public InputStream getInputStream() {
		return new InputStream() {
			private byte[] oneByte = new byte[1];

			@Override
			public int read() throws IOException {
				int count = read(oneByte, 0, 1);
				if (count != 1)
					return -1;
				return oneByte[0] & 0xff;
			}

			@Override
			public int available() throws IOException {
				if (closed)
					throw new IOException("closed");
				synchronized (sync) {
					return circularBufferSize;
				}
			}

			@Override
			public void close() throws IOException {
				synchronized (sync) {
					NativePipe.this.closed = true;
					sync.notifyAll();
				}
			}

			@Override
			public int read(byte[] b) throws IOException {
				return read(b, 0, b.length);
			}

			// Returns as soon as at least one byte is read, possibly fewer than len. A close
			// during the wait with nothing read throws "closed". An interrupt closes the pipe for
			// both sides and then throws "read", so the end of data shows as an exception rather
			// than -1.
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (closed)
					throw new IOException("closed");
				int count = 0;
				try {
					synchronized (sync) {
						while (true) {
							count = readFromPipe(b, off, len);
							if (count != 0)
								break;
							if (closed)
								break;
							//noinspection ConstantConditions
							sync.wait();
						}
						sync.notifyAll();
					}
					if (closed && count == 0)
						throw new IOException("closed");
				} catch (InterruptedException ie) {
					Log.d(Config.TAG, "read", ie);
					close();
				}

				if (count <= 0)
					throw new IOException("read");
				return count;
			}
		};
	}

	public OutputStream getOutputStream() {
		return getOutputStream(0);
	}

	/**
	 * A timeout of zero or less makes write and flush wait without limit.
	 */
	public OutputStream getOutputStream(int _timeout) {

		final int timeout = _timeout <= 0 ? 0 : _timeout;

		return new OutputStream() {
			private byte[] oneByte = new byte[1];


			@Override
			public void write(int b) throws IOException {
				this.oneByte[0] = (byte) b;
				write(this.oneByte, 0, 1);
			}

			@Override
			public void write(byte[] b) throws IOException {
				write(b, 0, b.length);
			}

			// The timeout counts from the start of the call, not from each wait: with 500 ms,
			// wakeups at 200 and 520 ms throw "timeout" at the second. An interrupt closes the
			// pipe before it is rethrown as IOException.
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (closed)
					throw new IOException("closed");
				int count = 0;
				try {
					synchronized (sync) {
						long startTime = SystemClock.uptimeMillis();
						while (true) {
							count = writeToPipe(b, off, len);
							if (count != 0)
								break;
							if (closed)
								break;
							if (timeout > 0) {
								sync.wait(timeout);
								long time = (int) (SystemClock.uptimeMillis() - startTime);
								if (time >= timeout)
									throw new IOException("timeout");
							} else
								sync.wait();
						}
						sync.notifyAll();
					}
					if (closed)
						throw new IOException("closed");
				} catch (InterruptedException ie) {
					Log.d(Config.TAG, "write", ie);
					close();
					throw new IOException("write " + ie);
				}
				if (count <= 0)
					throw new IOException("write");
			}

			@Override
			public void close() throws IOException {
				synchronized (sync) {
					NativePipe.this.closed = true;
					sync.notifyAll();
				}
			}

			// Waits for circularBufferSize to reach 0 under the same timeout rules as write; a
			// close during the wait throws "closed".
			@Override
			public void flush() throws IOException {
				if (closed)
					throw new IOException("closed");
				try {
					synchronized (sync) {
						long startTime = SystemClock.uptimeMillis();
						while (true) {
							if (circularBufferSize == 0)
								break;
							if (closed)
								break;
							if (timeout > 0) {
								sync.wait(timeout);
								long time = (int) (SystemClock.uptimeMillis() - startTime);
								if (time >= timeout)
									throw new IOException("timeout");
							} else
								sync.wait();
						}
						sync.notifyAll();
					}
					if (closed)
						throw new IOException("closed");
				} catch (InterruptedException ie) {
					Log.d(Config.TAG, "flush", ie);
					close();
					throw new IOException("flush " + ie);
				}
			}
		};
	}

	private native static void init();

	/**
	 * readFromPipe and writeToPipe are only called while holding sync, which serializes them
	 * against each other.
	 */
	private native int readFromPipe(byte[] b, int off, int len);

	private native int writeToPipe(byte[] b, int off, int len);

}
