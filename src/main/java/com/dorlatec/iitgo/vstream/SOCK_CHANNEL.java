/*
 * Opens a socket channel to a remote host and serves it as a blocking input stream plus a wrapped
 * output stream. Connect picks the socket: directly in forward mode, or in reverse mode through a
 * central server while a verified direct socket is tried in parallel and preferred. RunPumps then
 * sets up both directions. Writes go into a NativePipe that OUT_SSOCK_STREAM drains to the socket,
 * and reads come from SocketStream, which parses framed packets and decrypts the encrypted ones.
 * Secure sessions run DoCryptHandshake to key both directions; plain sessions send one open byte.
 * GetInputStream and GetOutputStream throw until Connect has run RunPumps.
 */
package com.dorlatec.iitgo.vstream;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import cz.msebera.android.httpclient.cookie.Cookie;

import com.dorlatec.iitgo.crypt.Cipher;
import com.dorlatec.iitgo.crypt.NativeAES;
import com.dorlatec.iitgo.rdesktop.Config;
import com.dorlatec.iitgo.rdesktop.SessionManager;
import com.dorlatec.iitgo.rdesktop.rdesktop;
import com.dorlatec.iitgo.util.ConnectionInfo;
import com.dorlatec.iitgo.util.NativePipe;
import com.dorlatec.iitgo.util.RDCOMMMutex;
import com.dorlatec.iitgo.util.RDEnv;
import com.dorlatec.iitgo.util.auth;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Random;

/**
 * Acts as the InputStream it hands out: its multi-byte read blocks until every requested byte has
 * arrived from SocketStream, and all writes go straight into the pipe's writer.
 */
public class SOCK_CHANNEL extends CHANNEL {
        private static final int DEBUG = 0;

	private Socket sock;
	private InputStream is;
	private OutputStream os;
	private byte _cipher_key[];

	/**
	 * Written by the background direct-connect thread only after checkMac accepts the peer;
	 * Connect swaps it in for the reverse socket and clears it again.
	 */
	Socket directSock = null;

	private RDEnv env;
	
	private auth secur;

	private OUT_SSOCK_STREAM OUT_STREAM;

	private SimOutputStream _sim_os;
	private InputStream _out_stream_is;
	private SocketStream socketStream;

	private RDEnv IN_ENV;
	private RDEnv OUT_ENV;

	/**
	 * Scratch buffer for read(), also used as its lock so concurrent single-byte reads do not
	 * overwrite each other's byte.
	 */
	private byte[] oneByteArray = new byte[1];

	/**
	 * These flags let close() run more than once without closing either stream twice.
	 */
	private boolean is_Closed = false;
	private boolean os_Closed = false;

	private NativePipe pipe;

	/**
	 * A nonzero m_locked means the direction may keep running; close() sets both to 0, which makes
	 * CheckDataAvailability throw and stops whatever watches OUT_ENV's thread_stopper.
	 */
	private RDCOMMMutex ctrl_IN = new RDCOMMMutex();
	private RDCOMMMutex ctrl_OUT = new RDCOMMMutex();

	/**
	 * IN_PIPE_SYNC serialises available() and read() on the socket stream; OUT_PIPE_SYNC is only
	 * handed to OUT_ENV.
	 */
	private RDCOMMMutex IN_PIPE_SYNC = new RDCOMMMutex();
	private RDCOMMMutex OUT_PIPE_SYNC = new RDCOMMMutex();

	/**
	 * Single command bytes the client writes into the output pipe during channel setup.
	 */
	static final byte C2S_CHANNEL_OPEN_PLAIN = 1;
	static final byte C2S_CHANNEL_OPEN_ENCRYPTED = 2;
	static final byte C2S_CHANNEL_CLOSE = 3;
	static final byte C2S_CHANNEL_CIPHER = 5;
	static final byte C2S_CHANNEL_CIPHER_SESSION_KEY = 6;
	static final byte C2S_CHANNEL_CIPHER_TEST = 7;

	/**
	 * Reply bytes read back by DoCryptHandshake; any other value there aborts the handshake.
	 */
	static final byte S2C_CHANNEL_OPENED = 1;
	static final byte S2C_CHANNEL_CLOSED = 2;
	static final byte S2C_CHANNEL_CIPHER_INIT_OK = 3;
	static final byte S2C_CHANNEL_CIPHER_PUBLIC_KEY = 4;
	static final byte S2C_CHANNEL_CIPHER_TEST_RESP = 5;
	
	/**
	 * Static, so all channels share them; they are reloaded only when the saved proxy_status is 1,
	 * and otherwise keep whatever an earlier instance set.
	 */
	public static String proxyHost = "";
	public static int proxyPort = 0;
	public static String proxyUsername = "";
	public static String proxyPassword = "";

	/**
	 * Shared by every instance and guarded by the class lock in its accessors.
	 */
	private static boolean fakeInterrupt = false;
	
	//********************************************************
	//	Constructors
	//********************************************************

	SOCK_CHANNEL() {

		// Cleared on each new channel so a flag raised for an earlier one does not carry over.
		fakeInterrupt = false;
		
		//retrieve proxy settings
		SharedPreferences prefs = SessionManager.WebLogin.ctx.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
		// -1 is returned when no status was saved, which leaves the proxy fields untouched.
		int status = prefs.getInt("proxy_status",-1);
		if(status == 1)
		{
			proxyHost = prefs.getString("phost","default");
			proxyPort = prefs.getInt("pport",0);
			proxyUsername = prefs.getString("pusername","default");
			proxyPassword = prefs.getString("ppassword","default");
		}

	}

	private static Random random = new Random();

	/**
	 * Returns false, without touching state, when env or its connection info is missing or
	 * invalid, and also when opening any socket fails. Once a socket exists, handshake failures
	 * propagate as exceptions. On success it returns true after either handshake path and sets
	 * CHANNEL_STATUS.m_locked to 3.
	 */
	@Override
	public boolean Connect(RDEnv env) throws IOException, Exception {

		if (env == null || env.connectionInfo == null || !env.connectionInfo.isValid()) {
			return false;
		}

		this.env = env;

		boolean ret = true;
		
		// A one-element array lets the anonymous thread report that its TCP connect succeeded even
		// while checkMac is still running.
		final boolean[] directConnected = new boolean[] { false };

		try {

			if (env.connectionInfo.isReverse()) {

				if (env.connectionInfo.tryDirect) {
					directSock = null;
					final RDEnv directEnv = this.env;

					// The direct attempt runs alongside the info request and the reverse connect;
					// any IOException, including a MAC mismatch, turns tryDirect off and leaves
					// directSock null.
					new Thread() {
						@Override
						public void run() {
						    try {
						        Socket tmpSock = new DirectSocket(directEnv).GetSocket();
						        directConnected[0] = true;
						        checkMac(tmpSock, directEnv.connectionInfo.userMacAddress);
						        directSock = tmpSock;
						    } catch (IOException e) {
						        directEnv.connectionInfo.tryDirect = false;
						    }
						}
					}.start();
				}

				// RequestConnectionInfo throws after two failed attempts, which the outer catch
				// turns into a false return.
				if (!env.connectionInfo.hasEnoughInfo()) {
					RequestConnectionInfo();
				}

				
				sock = new ReverseSocket(env).GetSocket();

				// If the direct socket connected but its MAC check has not yet set directSock,
				// wait once for 3 seconds; whatever directSock then holds decides the route.
				if (directSock == null && directConnected[0]) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						throw e;
					}
				}

				// A verified direct socket replaces the reverse one, and the chosen route is
				// recorded both in env and in the global rdesktop.IS_DIRECT.
				if (directSock != null) {
					sock = directSock;
					directSock = null;
					env.connectionInfo.typeOfConnection = ConnectionInfo.TypeOfConnection.DIRECT;
					rdesktop.IS_DIRECT = true;
				} else {
					env.connectionInfo.typeOfConnection = ConnectionInfo.TypeOfConnection.CENTRAL;
					rdesktop.IS_DIRECT = false;
				}
			} else { // forward connection (from client to host)
				sock = new DirectSocket(env).GetSocket();
			}

		} catch (Exception e) {
			Log.w(Config.TAG, e);
			return false;
		}

		try {
			// Tuning failures are only logged and the connection proceeds with default socket
			// options.
			sock.setTcpNoDelay(false);
			sock.setReceiveBufferSize(128000);
			sock.setSendBufferSize(128000);
		} catch (Exception e) {
			Log.w(Config.TAG, e);
		}

		// Pumps must exist before either branch below, because the handshake reads through this
		// object and both branches write through os.
		RunPumps();		
		if (this.env._SECURE) {
			ret = DoCryptHandshake();
		} else {
			// With a one-byte buffer the open byte is flushed at once, telling the server to use
			// unencrypted framing.
			DataOutputStream dataOut = new DataOutputStream( 
					new BufferedOutputStream(os, 1) );
					dataOut.writeByte(C2S_CHANNEL_OPEN_PLAIN);
					dataOut.flush();
		}

		// Set to 3 under its own lock after setup, whichever handshake branch ran.
		if ( this.env.CHANNEL_STATUS != null ) {
			synchronized (this.env.CHANNEL_STATUS) {
				this.env.CHANNEL_STATUS.m_locked = 3;
			}
		}

		return ret;
	}

	/**
	 * Returns this rather than socketStream, so callers get the read loop below, which fills the
	 * whole requested length.
	 */
	@Override
	public InputStream GetInputStream() throws IOException {
		if (is == null) throw new IOException("SOCK_CHANNEL error: InputStream was not initialized");
		return this;
	}

	/**
	 * Callers receive the SimOutputStream wrapper built on this object, never the raw pipe writer.
	 */
	@Override
	public OutputStream GetOutputStream() throws IOException {
		if (os == null) throw new IOException("SOCK_CHANNEL error: OutputStream was not initialized");
		return _sim_os;
	}

	private void RunPumps() throws Exception {

		int in_sz = 256000;
		int out_sz = 256000;

		// The pipe has room for out_sz bytes; os is its writing end and the pipe's reading end
		// feeds OUT_STREAM.
		pipe = new NativePipe(out_sz);		
		os = pipe.getOutputStream(3000);

		//**************************
		//* Input data from channel
		//**************************
		IN_ENV = this.env.Clone( ); 
		// Each direction gets its own clone of env with a separate stopper and lock, so close()
		// can halt them independently.
		IN_ENV.thread_stopper = ctrl_IN;
		IN_ENV.PIPE_SYNC = IN_PIPE_SYNC;

		// INMAX is static, so these assignments affect every RDEnv, not just the clones.
		RDEnv.INMAX = 32768; 

		//**************************
		//* Output data to channel
		//**************************
		OUT_ENV = this.env.Clone( );           
		OUT_ENV.thread_stopper = ctrl_OUT;
		OUT_ENV.PIPE_SYNC = OUT_PIPE_SYNC;

		RDEnv.INMAX = in_sz;
		RDEnv.INMAX = out_sz;

		//**************************

		socketStream = new SocketStream(sock.getInputStream());
		// A negative env timeout keeps SocketStream's 60-second default; 0 disables its idle
		// watchdog.
		if (env.getTimeout() >= 0) {
		    socketStream.setTimeout(env.getTimeout());
		}
		is = socketStream;
		// OUT_STREAM copies what is written into the pipe out to the socket, so it is started
		// here, before any handshake byte is written.
		OUT_STREAM = new OUT_SSOCK_STREAM(os, pipe.getInputStream(), sock.getOutputStream(), OUT_ENV);
		_out_stream_is = OUT_STREAM.is;
		OUT_STREAM.start();

		// Built last, after is and os are both set, since it wraps this channel.
		_sim_os = new SimOutputStream( this );

	}
	
	/**
	 * Rejects a null mac outright. Otherwise it sends a two-byte request, expects exactly
	 * mac.length() bytes back in a single read, and compares them as UTF-8 text; a 17-character
	 * mac expects 17 bytes. Any failure, including a short read, closes the socket and becomes the
	 * same IOException.
	 */
	static void checkMac(Socket s, String mac) throws IOException {
		if (mac == null) {
			s.close();
			throw new IOException("Connected to a wrong system");
		}
		try {
			int len = mac.length();
			DataInputStream dis = new DataInputStream(s.getInputStream());
			OutputStream os = s.getOutputStream();
			os.write(new byte[] {4, 0});
			byte bytes[] = new byte[len];
			if (dis.read(bytes) != len) {
				throw new Exception();
			}
			String recievedMac = null;
			try {
			    recievedMac = new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			    throw new Exception();
			}
			if (!mac.equals(recievedMac)) {
				throw new Exception();
			}
		} catch (Throwable t) {
			s.close();
			throw new IOException("Connected to a wrong system");
		}
	}

	/**
	 * Polls every 20 ms until at least size bytes are available. It throws once close() has
	 * cleared ctrl_IN, and an interrupt simply stops the wait without error.
	 */
	private void CheckDataAvailability(int size) throws IOException {

		while (true) {
		    
			if ( ! Check_ctrl_IN() ) {
				throw new IOException("IN_SSOCK_STREAM error: terminated");
			}
			if (size <= available()) {
				break;
			}
			try {
				Thread.sleep(20);	//sleep for 20ms
			} catch (InterruptedException ex) {
				Log.w(Config.TAG, ex);
				break;
			}
		}
	}

	@Override
	public int available() throws IOException {
		
	    // Holding IN_PIPE_SYNC keeps this from interleaving with a read that is in progress on the
	    // same stream.
	    synchronized(IN_PIPE_SYNC) {
			return is.available();
		}
	}

	@Override
	public int read() throws IOException {
		synchronized (oneByteArray) {
			// The array read below either fills the byte or throws, so the result is masked to the
			// 0 to 255 range.
			int cnt = read( oneByteArray, 0, 1 );
			if ( cnt == 1 ) {
				return oneByteArray[0] & 0x000000FF;
			}
			if ( cnt != -1 ) {
				throw new IOException("read() got " + cnt);
			}
		}
		return -1;
	}

	@Override
	public int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	/**
	 * Static: it raises the flag for all channels until the next constructor clears it.
	 */
	public static void setFakeInterrupt() {
		synchronized (SOCK_CHANNEL.class) {
			fakeInterrupt = true;
		}
	}
	
	private static boolean isFakeInterrupt() {
		synchronized (SOCK_CHANNEL.class) {
			return fakeInterrupt;
		}
	}

	/**
	 * Never returns a short count: it loops until all length bytes are copied, and a length of 0
	 * returns 0 at once. A read of 0 bytes just loops again. End of stream closes the whole
	 * channel and throws.
	 */
	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {

		int readBytes = 0;
		int sz = length;
		int read = 0;

		while (sz > 0) {
			try {
				synchronized (IN_PIPE_SYNC) {

					read = is.read(buf, offset, sz);

					// SocketStream signals end of input with -1, so the channel is torn down
					// before the error reaches the caller.
					if (read < 0) {
						close();
						throw new IOException("IN_SSOCK_STREAM error: terminated");
					}
				}
			} catch (IOException ioe) {
				Log.w(Config.TAG, ioe);
				throw ioe;
			}

			if (read > 0) {
				sz -= read;
				offset += read;
				readBytes += read;
			}
		}

		return readBytes;
	}

	@Override
	public void close() {

	    rdesktop.printStack();
		
		try {
			if (!is_Closed) {
				is_Closed = true;
				is.close();
			}
		} catch (IOException ioe) {
			Log.w(Config.TAG, ioe);
		}

		try {
			if (!os_Closed) {
				os_Closed = true;
				os.close();
			}
		} catch (IOException ioe) {
			Log.w(Config.TAG, ioe);
		}

		synchronized (ctrl_IN) {
			ctrl_IN.m_locked = 0;
		}
		synchronized (ctrl_OUT) {
			ctrl_OUT.m_locked = 0;
		}

		try {
			if (sock != null) {
				Log.d(Config.TAG, "Socket closed");
				sock.close();
				sock = null;
			}
		} catch (IOException ioe) {
			Log.w(Config.TAG, ioe);
		}

	}

	@Override
	public void write(byte[] buf) throws IOException {
		// Bytes go straight into the pipe; OUT_STREAM carries them to the socket with whatever
		// cipher the handshake has given it.
		os.write(buf, 0, buf.length);
	}
	
	@Override
	public void write(byte[] buf, int offset, int length) throws IOException {
		os.write(buf, offset, length);
	}

	@Override
	public void write(int b) throws IOException {
		os.write(b);
	}
	
	@Override
	public void flush() throws IOException {
		os.flush();
	}

	/* -------------------------------*
	 *     Control   IN  channel      *
	 *                                *
	 * 1 	- 	locked  		      */
	private boolean Check_ctrl_IN( ) {
		// True while the channel runs; close() zeroes m_locked.
		synchronized ( ctrl_IN ) {
			return ( ctrl_IN.m_locked != 0 ); 
		}
	}

	/* -------------------------------*
	 *     Control   OUT channel      *
	 *                                *
	 * 1 	- 	locked  		      */
	private boolean Check_ctrl_OUT( ) {
		synchronized ( ctrl_OUT ) {
			return ( ctrl_OUT.m_locked != 0 );
		}
	}

	/* --- secur handshake functions --- */
	private boolean DoCryptHandshake( ) throws Exception {

		// auth reads through this channel and writes through the pipe, so its key exchange uses
		// the same framing and decryption as ordinary traffic.
		secur = new auth(this, os);
		os.write(C2S_CHANNEL_OPEN_ENCRYPTED);

		boolean next_answer = true;
		// Loops on one reply byte at a time. OPENED is ignored; PUBLIC_KEY sets up the cipher,
		// keys the incoming side at once and runs the key exchange; INIT_OK keys the outgoing side
		// and ends the loop. So the server's replies can be decrypted before the client starts
		// encrypting its own output.
		while (next_answer) {
			//get pending answer
			int intServerAnswer = read();
			if (intServerAnswer < 0) {
				throw new IOException();
			}
			byte type = (byte) intServerAnswer;
			switch (type) {

			case S2C_CHANNEL_OPENED:
				break;

			case S2C_CHANNEL_CIPHER_PUBLIC_KEY:
				if ( ! secur.GetRSAPublicKey( ) ) {
					throw new Exception("SOCK_CHANNEL:DoCryptHandshake :: RSAPublicKey fail");
				}
				try {
					secur.InitCipher( env.encryptionAlgorithm );
				} catch ( Exception ex ) {
					Log.d(Config.TAG, "cannot create cipher=" + env.encryptionAlgorithm);
					if ( env.encryptionAlgorithm == 6 ) {
						throw ex;
					}
					// fall back to cipher 6
					secur.InitCipher( (byte) 6 );
					env.encryptionAlgorithm = 6;
				}
				Cipher IN_CIPHER = Cipher.getInstance( env.encryptionAlgorithm );
				if (IN_CIPHER == null) {
					throw new Exception("SOCK_CHANNEL:DoCryptHandshake (IN): unsupported cipher:" + env.encryptionAlgorithm);
				}
				IN_CIPHER.setKey(secur.GetCipherKey());
				socketStream.setCipher(IN_CIPHER);
				os.write(C2S_CHANNEL_CIPHER);
				secur.DoCipherKeyExchange();
				break;

			case S2C_CHANNEL_CIPHER_INIT_OK:
				Cipher curr_cipher = Cipher.getInstance( env.encryptionAlgorithm );
				if (curr_cipher == null) {
					throw new Exception("SOCK_CHANNEL:DoCryptHandshake (OUT): unsupported cipher:" + env.encryptionAlgorithm);
				}
				curr_cipher.setKey(secur.GetCipherKey());
				OUT_STREAM.SetCipher(curr_cipher);
				next_answer = false;
				break;

			default:
				throw new Exception("SOCK_CHANNEL:DoCryptHandshake :: unknown response from server");
			}
		}
		return true;
	}

	/**
	 * Parses server framing: one type byte, a 4-byte big-endian length, then the payload.
	 * Decrypted or plain payload bytes are served from out_buffer between head and head plus
	 * bufferSize.
	 */
	class SocketStream extends InputStream {

	    /**
	     * Upper bound on a packet's length field, and so the size of both packet buffers.
	     */
	    private static final int BUFSIZE = 140000;
	    
        private static final int S2C_PLAIN_PACKET = 1;
        private static final int S2C_ENCRYPTED_PACKET = 2;
	    
        private InputStream is;
        private boolean closed = false;
        private NativeAES aes = null;
        private byte[] oneByte = new byte[1];
        
        /**
         * lastReceived is advanced by successful reads, and the watchdog compares it against the
         * clock; now is the watchdog's once-per-second clock sample.
         */
        private volatile long lastReceived = 0;
        private volatile long now = 0;
        private volatile boolean interrupted = false;
        private long timeout = 60 * 1000;
        
        private byte[] in_buffer = new byte[BUFSIZE];
        private byte[] out_buffer = new byte[BUFSIZE];
        private int head = 0;
        private int bufferSize = 0;
        /**
         * Once set, the socket is never read again, and reads return -1 as soon as the buffered
         * bytes run out.
         */
        private boolean eof = false;

        private byte[] readBuf = new byte[4];
        
        public SocketStream(InputStream is) {
            this.is = is;
            
            now = SystemClock.uptimeMillis();
            lastReceived = now;
            
            new Thread() {
                public void run() {
                    try {
                        // Idle watchdog: if no read advances lastReceived within timeout ms, it sets
                        // interrupted, and the next checkClosed() closes the stream. A timeout of
                        // 0 disables it. It wakes once per second, so `now` lags real time by up
                        // to one second.
                        while (!closed && !SocketStream.this.interrupted) {
                            long newTime = SystemClock.uptimeMillis();
                            if (timeout > 0 && (newTime - lastReceived) > timeout) {
                                SocketStream.this.interrupted = true;
                                return;
                            }
                            
                            now = newTime;
                            sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        SocketStream.this.interrupted = true;
                    }
                }
            }.start();
        }
        
        /**
         * The watchdog only raises interrupted; the actual close happens here on the reading
         * thread.
         */
        private void checkClosed() throws IOException {
            if (interrupted) {
                close();
            }
            
            if (closed) throw new IOException("closed");
        }
        
        /**
         * Only the key is taken from the cipher, and it is always set up as a 256-bit decrypt key,
         * whatever algorithm id produced it.
         */
        public void setCipher(Cipher cipher) {
            aes = new NativeAES();
            aes.setDecryptKey(cipher.getKey(), 256);
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

        public int read() throws IOException {
            checkClosed();
            
            int res = readAndDecrypt(oneByte, 0, 1);
            int ret;
            
            if (res > 0) {
                lastReceived = SystemClock.uptimeMillis();
                ret = oneByte[0] & 0xff;
            }
            else
                ret = -1;
            
            return ret;
        }
        
        public int available() throws IOException {
            checkClosed();
            
            // Buffered decrypted bytes are reported first. Otherwise 5 header bytes are subtracted
            // from the raw socket count: 105 raw bytes report 100, and 5 or fewer report 0.
            if (bufferSize > 0) return bufferSize;
            
            int avail = is.available();
            avail = avail > 5 ? avail - 5 : 0;
            if (avail != 0)
                lastReceived = now;

            return avail;
        }
        
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                is.close();
            }
        }
        
        public int read(byte[] buf) throws IOException {
            checkClosed();
            
            int res = readAndDecrypt(buf, 0, buf.length);
            int ret = -1;
            
            if (res > 0) {
                ret = res;
                lastReceived = now;
            }

            return ret;
        }

        public int read(byte[] buf, int offset, int size) throws IOException {
            checkClosed();
            
            int res = readAndDecrypt(buf, offset, size);
            int ret = -1;
            
            if (res > 0) {
                ret = res;
                lastReceived = now;
            }

            return ret;
        }
        
        /**
         * Serves at most one packet's worth per call. When bytes are buffered it copies
         * min(bufferSize, size) and returns; when nothing is buffered it loads one packet and
         * loops to copy from it. With 10 bytes buffered and size 30, it returns 10.
         */
        private int readAndDecrypt(byte[] buf, int offset, int size) throws IOException {
            
            int ret = 0;
            
            while (size > 0) {
                int sz = 0;
                
                if (bufferSize > 0) {
                    sz = bufferSize < size ? bufferSize : size;
                    System.arraycopy(out_buffer, head, buf, offset, sz);
                    
                    bufferSize -= sz;
                    size -= sz;
                    ret += sz;
                    
                    head += sz;

                    // hand out what is buffered without waiting for the next packet
                    break;
                } else if (!eof) {

                    int packetType = -1;
                    
                    // A type byte of 0 counts as no data: up to 100 zero reads with 10 ms sleeps,
                    // about a second, before the stream is treated as ended.
                    int c = 100;
                    
                    try {
                        while ((packetType = is.read()) == 0 && --c > 0) {
                            Thread.sleep(10);
                        }
                        if (packetType == 0) {
                            eof = true;
                            Log.d(Config.TAG, "*** packetType == 0");
                            break;
                        }
                    } catch (InterruptedException e) {
                        packetType = -1;
                    }
                    
                    if (packetType < 0) {
                        eof = true;
                        Log.d(Config.TAG, "*** packetType < 0");
                        break;
                    }
                    
                    if (packetType == S2C_PLAIN_PACKET || packetType == S2C_ENCRYPTED_PACKET) {

                        // The length must lie between 0 and BUFSIZE so the payload fits in
                        // in_buffer.
                        final int packetLength = readInt(is);
                        if (packetLength < 0 || packetLength > BUFSIZE) {
                            throw new IOException("bad packet length");
                        }

                        int readBytes = 0;
                        while (readBytes < packetLength) {
                            int rb = 0;
                            c = 100;
                            try {
                                // Same tolerance as for the type byte: about a second of zero-byte
                                // reads before giving up on the packet.
                                while ((rb = is.read(in_buffer, readBytes, packetLength - readBytes)) == 0 && --c > 0) {
                                    Thread.sleep(10);
                                }
                                if (rb == 0) {
                                    eof = true;
                                    Log.d(Config.TAG, "*** readBytes == 0");
                                    return -1;
                                }

                            } catch (InterruptedException e) {
                                rb = -1;
                            }

                            // an interrupted or closed stream ends the input
                            if (rb < 0) {
                                Log.d(Config.TAG, "*** readBytes == " + rb);
                                eof = true;
                                return -1;
                            }

                            readBytes += rb;
                        }

                        if (packetType == S2C_ENCRYPTED_PACKET) {
                            if (aes == null) {
                                throw new IOException("aes is not set");
                            }

                            if (packetLength == 0) {
                                throw new IOException("bad packet length");
                            }

                            // After decryption, the last byte gives the padding count, which must
                            // be between 1 and packetLength minus 1. A 32-byte packet ending in 5
                            // yields 27 payload bytes.
                            if (!aes.decrypt(in_buffer, 0, out_buffer, 0, packetLength)) {
                                throw new IOException("decrypting failed");
                            }
                            byte padding = out_buffer[packetLength - 1];

                            if (padding <= 0 || padding >= packetLength) {
                                throw new IOException("bad padding");
                            }

                            readBytes = packetLength - padding;

                        } else {
                            // Plain payloads are copied too, so both packet types are served from
                            // out_buffer.
                            System.arraycopy(in_buffer, 0, out_buffer, 0, packetLength);
                        }

                        head = 0;
                        bufferSize = readBytes;
                    } 
                    else {
                        throw new IOException("bad packet type");
                    }
                    
                } else {
                    break;
                }
            }
            
            // A call that copied nothing, including a request for 0 bytes, reports -1.
            if (ret == 0) ret = -1;
            
            return ret;
        }
        
        /**
         * Assembles four bytes big-endian, tolerating up to 100 zero-length reads with 10 ms
         * sleeps; bytes 00 00 01 00 give 256. End of stream, too many empty reads or an interrupt
         * all throw.
         */
        private int readInt(InputStream is) throws IOException {
            int len = 0;
            int c = 100;
            
            while (len < 4) {
                int rd = is.read(readBuf, len, 4 - len);
                if (rd < 0) {
                    throw new EOFException("EOF reading int");
                }
                
                if (rd == 0) {
                    if (--c == 0) {
                        throw new EOFException("connection closed reading int");
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Log.w(Config.TAG, e);
                        throw new IOException("interrupted reading int");
                    }
                } else {
                    len += rd;
                }
            }
            
            return ((readBuf[0] & 0xff) << 24) | ((readBuf[1] & 0xff) << 16)
                    | ((readBuf[2] & 0xff) << 8) | (readBuf[3] & 0xff);
        }
        
    }
	
	private void RequestConnectionInfo() throws IOException {
		// Makes two attempts. Each one is a single HTTP request carrying the host's session
		// cookie, with 60000 passed as the request's time limit.
		for (int i = 0; i < 2; i++) {
			String request_params_call = this.env.sBaseURL + "rdesktunnel/"
					+ System.currentTimeMillis() + ".rdsk?"
					+ "MACHINE=127.0.0.1," + "MODE=8,"
					+ "STATUS=5," + "AP_COOKIE=0," + "USER=1,"
					+ "PACKET_ID=0," + "PROTO="
					+ this.env._CENTRAL_CHANNEL_TYPE + "&";

			SessionManager.HttpReq http_req = null;
			Exception error = null;
			boolean received = false;
			try {

				Cookie session_cookie = SessionManager.HttpReq.SavedCookie.getHostSessionCookie(this.env.connectionInfo.sessionId, env.sBaseURL);
				Log.e(Config.TAG, "====SessionId received: " + (session_cookie.getValue() != null));
				http_req = new SessionManager.HttpReq(request_params_call, session_cookie, 60000);

				// A body of 4 bytes or less is not parsed, and that attempt counts as failed.
				if (http_req.getContentLength() > 4) {
					this.env.connectionInfo.readReverseInfo(http_req.getAsInputStream());
					received = true;
				}

			} catch (Exception e) {
				error = e;
			} finally {
				// A failure while closing replaces any earlier error and marks the attempt as
				// failed, even if the info was already read.
				try {
					if (http_req != null) {
						http_req.close();
					}
				} catch (Exception e) {
					error = e;
				}
			}

			// It returns early only when the request succeeded and hasEnoughInfo now holds;
			// otherwise it retries, and after both attempts it throws.
			if (error != null) {
				Log.w(Config.TAG, error);
			} else if (received && this.env.connectionInfo.hasEnoughInfo()) {
				return;
			}

		}

		throw new IOException("Cannot request connection info");
	}
}
