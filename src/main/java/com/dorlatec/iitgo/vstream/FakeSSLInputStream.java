/*
 * Reads a byte stream that arrives wrapped in records with a 5-byte TLS-style header (type,
 * version, 16-bit length), then a padding-count byte and that count minus one padding bytes, and
 * hands back only the payload. recv_padded keeps its position within the current record in fields
 * across calls, so a read can stop mid-record and the next one resumes there. The typed readers
 * first call read with a null buffer, which only advances that record bookkeeping, and then take
 * the real bytes from the underlying DataInputStream.
 */
package com.dorlatec.iitgo.vstream;

import android.util.Log;

import com.dorlatec.iitgo.rdesktop.Config;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Random;

public class FakeSSLInputStream extends InputStream
{
	// yields non-negative values below MODULO
	private static Random random = new Random() {
		private static final int MODULO = 10000;

		public int nextInt() {
			int value = super.nextInt();
			return (value < 0 ? -value : value) % MODULO;
		}
	};

	private Socket _sock;
	private DataInputStream _ch;

	/**
	 * Payload bytes left in the current record, including padding until it is skipped; -1 while
	 * the next header is still unread.
	 */
	private int _bytes_to_receive = -1;
	private boolean _recv_header = false;
	private int _padding_to_receive = 0;
	/**
	 * Eight bytes, the largest padding a record may carry.
	 */
	private byte[] _padding;

	public FakeSSLInputStream(Socket socket, InputStream raw_sock) {
		_sock = socket;
		_ch = new DataInputStream(raw_sock);
		_padding = new byte[8];
	}

	public void close() throws IOException {
		_ch.close();
	}

	public int readUnsignedByte() throws IOException {
		read(null, 0, 1);
		return _ch.readUnsignedByte();
	}

	public byte readByte() throws IOException {
		read(null, 0, 1);
		return _ch.readByte();
	}
	
	public int read() throws IOException {
		byte[] buf = new byte[1];
		if (this.read(buf, 0, 1) < 0) {
			return -1;
		}
		else {
			return buf[0] & 0xff;
		}
	}

	public short readShort() throws IOException {
		read(null, 0, 2);
		return _ch.readShort();
	}

	public int readUnsignedShort() throws IOException {
		read(null, 0, 2);
		return _ch.readUnsignedShort();
	}

	public int readInt() throws IOException {
		read(null, 0, 4);
		return _ch.readInt();
	}

	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	/**
	 * Retries recv_padded up to 100 times with 50 ms sleeps (about 5 s in total) while it returns
	 * 0, which happens when padding is still partly unread; gives -1 after that or when
	 * interrupted.
	 */
	public int read(byte[] buf, int offset, int length) throws IOException {
		// retry while no data is available yet
		int i = 100;
		while (i > 0)
		{
			int len;
			try {
				len = recv_padded(buf, offset, length);
				if (len != 0) {
					return len;
				}
				i--;
				if (i > 0) {
					Thread.sleep(50);
				}
			} catch (InterruptedException e) {
				return -1;
			}
		}
		return -1;
	}

    /**
     * Closes the stream and throws when the wrapped socket is closed or not connected, so polling
     * callers see the drop as an error. The count is of raw buffered bytes, headers and padding
     * included.
     */
    public int available() throws IOException
    {
        if (_sock != null && (!_sock.isConnected() || _sock.isClosed()))
        {
            close();
            throw new IOException("socket closed");
        }
        if (_ch != null)
            return _ch.available();
        else
            return 0;
    }

    /////////////////////////////
	// Private
	/////////////////////////////

	private int recv_padded(byte[] buf, int offset, int length) throws IOException {
		if (!_recv_header) {
			_ch.readUnsignedByte(); // record type
			_ch.readUnsignedShort(); // version
			_bytes_to_receive = _ch.readUnsignedShort();
			_recv_header = true;

			// The length field also counts the padding-count byte, so it is removed here; e.g. a
			// 13-byte payload sent with padding 3 gives length 16, leaving 15, then 2 padding
			// bytes to skip and 13 payload bytes.
			_bytes_to_receive--;
			_padding_to_receive = _ch.readUnsignedByte();
			_padding_to_receive--;

			// A padding count outside 1..8 means the stream is out of step with the record
			// framing.
			if (_padding_to_receive < 0 ||
					_padding_to_receive > _padding.length) {
				Log.d(Config.TAG, "Error in fake SSL!!");
				throw new IOException("Error in fake SSL!!");
			}
		}

		if (_padding_to_receive > 0) {
			int received = _ch.read(_padding, 0, _padding_to_receive);
			if (received <= 0) {
				Log.d(Config.TAG, "*** read(padding) returned " + received);
				return received;
			}
			_padding_to_receive -= received;
			_bytes_to_receive -= received;
		}
			
		if (_padding_to_receive == 0) {
			int bytes_read = 0;

			while (length > 0) {
				int read_now = Math.min(length, _bytes_to_receive);
				// At record end a counting-only call (null buffer) cannot span records and fails,
				// while a real read returns what it has so far.
				if (read_now == 0) {
					if (buf == null) {
						throw new IOException("Buffer underflow!");
					}
					break;
				}
				// handle x.readFully(i) type calls
				if (buf != null) {
					int received = _ch.read(buf, offset + bytes_read, read_now);
					if (received <= 0) {
						Log.d(Config.TAG, "*** read(data) returned " + received);
						if (_bytes_to_receive == 0) {
							_recv_header = false;
							_bytes_to_receive = -1;
						}
						// return bytes read so far now - or the return code if
						// nothing was read
						return bytes_read==0?received:bytes_read;
					}
					read_now = received;
				}
				bytes_read += read_now;
				_bytes_to_receive -= read_now;
				length -= read_now;
			}
			// Record fully consumed, so the next call parses a fresh header.
			if (_bytes_to_receive == 0) {
				_recv_header = false;
				_bytes_to_receive = -1;
			}
			return bytes_read;
		} else {
			Log.d(Config.TAG, "*** end of read_padded. return -1");
			return 0;
		}
	}
}
