/*
 * Plays sound from a remote desktop session over a separate tunneled channel and decodes it as
 * MP3. The constructor opens the channel through RD_STREAM on the activity side. connect() then
 * makes an HTTP tunnel request, does an RFB-style version handshake, checks the server's feature
 * mask and runs RSA password authentication. processAudioProtocol() reads messages in a blocking
 * loop: payload bytes go to an Mp3Decoder, and a separate playing thread decodes them to PCM and
 * writes it to an AudioTrack. An InputStreamWatcher thread closes the connection if input stalls,
 * and recycle() tears everything down.
 */
package com.dorlatec.iitgo.rdesktop;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import cz.msebera.android.httpclient.cookie.Cookie;

import com.dorlatec.iitgo.crypt.RSAAlgorithm;
import com.dorlatec.iitgo.crypt.RSAPublicKey;
import com.dorlatec.iitgo.util.ConnectionInfo;
import com.dorlatec.iitgo.util.RDEnv;
import com.dorlatec.iitgo.vstream.RD_STREAM;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PlaySound {

	/**
	 * Feature bit that connect() tests in the mask sent by the server; without it connect()
	 * returns false and no authentication happens.
	 */
	public static final int rfbRemoteAudioFeature = 0x20000;

	/* auth schemes */
    static final int ConnFailed = 0;
    /**
     * Scheme values read as a 4-byte int by readAuthScheme; the value 3 (VncAuthNotEnabled) is
     * also accepted there as a scheme.
     */
    static final int NoAuth = 1;
    static final int VncAuth = 2;

    /* auth values */
    static final int VncAuthOK = 0;
    /**
     * Results read after the encrypted password is sent; authenticate maps both 1 and 2 to
     * VncAuthFailed.
     */
    static final int VncAuthFailed = 1;
    static final int VncAuthTooMany = 2;
    static final int VncAuthNotEnabled = 3;

	private static final int DEBUG = 0;

	/**
	 * Stall detector for the audio channel. It polls every 3 s and closes the connection if,
	 * within CONNECTION_INTERVAL ms of startTime, more than TIMEOUT_ON_CONNECTION ms pass without
	 * stillAlive(). Example: startTime t0, last byte at t0+5 s, check at t0+16 s: 16 s < 120 s and
	 * 11 s > 10 s, so it closes. After 120 s it keeps polling but never closes.
	 */
	private class InputStreamWatcher extends Thread {
		
		private static final int TIMEOUT_ON_CONNECTION = 10000;
	
		private static final int CONNECTION_INTERVAL = 120000;
		
		/**
		 * Volatile because finish() is called from the reader thread while run() polls it on the
		 * watcher thread.
		 */
		private volatile boolean finished = false;
		
		private long startTime = 0;
		
		private volatile long aliveTime = 0;
		
		/**
		 * aliveTime starts at creation, so the first 10 s of silence are counted from here; the
		 * thread starts itself.
		 */
		public InputStreamWatcher(long startTime) {
			this.startTime = startTime;
			aliveTime = System.currentTimeMillis();
			start();
		}

		@Override
		public void run() {
			while (!finished) {
				long curTime = System.currentTimeMillis();
				if (curTime - startTime < CONNECTION_INTERVAL && curTime - aliveTime > TIMEOUT_ON_CONNECTION) {
					// we have not received the response within the timeout
					closeConnection();
					return;
				} else {
					try {
						// sleep for 3 seconds
						sleep(3000);
					} catch (InterruptedException e) {
						// exit
						return;
					}
				}
			}            
		}
		
		public void stillAlive() {
			aliveTime = System.currentTimeMillis();
		}
		
		public void finish() {
			finished = true;
		}
	}
    /**
     * Lower bound for the playing thread's PCM buffer; the decoder's output block size is used
     * when it is larger.
     */
    private final static int AUDIO_BUFFER_SIZE = 100000;

    /**
     * Control codes sent big-endian by sendAudioStreamRequest and received byte-swapped in the
     * length field of an audio message.
     */
    private final static int 
		AUDIO_START = -1,
		AUDIO_STOP  = -2,
		AUDIO_PAUSE = -3,
		AUDIO_RESUME = -4,
		AUDIO_OSCILLATOR = -5,
		AUDIO_FAILED = -6;

	String CL_COOKIE;
	RDEnv envDownStream;
	ConnectionInfo connectionInfo;
	private RD_STREAM stream;
	Options options;

    private DataInputStream is;
    private OutputStream os;

    /**
     * Set by initVersion from the server's 4-byte feature mask and tested against
     * rfbRemoteAudioFeature.
     */
    int featuresMask=0;

    /**
     * Set only once by closeConnection, so repeated calls do no further closing.
     */
    private boolean closed = false;
    /**
     * Written by the reader thread (AUDIO_PAUSE/AUDIO_RESUME) and by pausePlaying/resumePlaying.
     * It is passed to decodeData and stops playMp3Data from restarting a dead playing thread.
     */
    private boolean paused = false;

    private boolean initialized = false;
    private boolean failed = false;
    private AudioTrack audioTrack = null;
    private Thread playingThread = null;
    private boolean audioPlaying = false;
    /**
     * Becomes true on the first audio message other than AUDIO_START or an empty payload;
     * isConnected() reports it.
     */
    private boolean firstMessageReceived = false;
	private boolean enabled = true;
	private InputStreamWatcher watcher = null;

    Mp3Decoder decoder = null;
	private int serverMajor;
	private int serverMinor;
    /**
     * Reusable payload buffer; it is replaced by an exactly sized array when a message is larger
     * and keeps that size afterwards.
     */
    private byte[] data = new byte[10000];

	PipedInputStream pipeIn;
    PipedOutputStream pipeOut;

    private ActivityHolder activityHolder;

    /**
     * MEDIA_LIMIT caps undecoded MP3 bytes held by the decoder; PREBUFFER_SIZE is how much must be
     * queued before the first decode.
     */
    final int MEDIA_LIMIT = 40*1024;
    final int PREBUFFER_SIZE = 8*1024;

    /**
     * Runs init on the activity side via performActionAndWait. Single-element arrays carry the
     * outcome out of the anonymous action. IOException and RuntimeException are rethrown as they
     * are, InterruptedException is wrapped in IOException, and anything else in RuntimeException.
     */
    public PlaySound(ActivityHolder activityHolder) throws IOException {
        this.activityHolder = activityHolder;
        final boolean[] initCompleted = {false};
        final Exception[] exception = {null};
        activityHolder.performActionAndWait(new ActivityHolder.Action(activityHolder) {
            @Override
            public void perform(rdesktop rd) {
                try {
                    // No channel is opened once the activity has finished; this surfaces as an
                    // IOException from the constructor.
                    if (PlaySound.this.activityHolder.isFinished()) {
                        throw new IOException("Will not connect with audio");
                    }
                    init(rd);
                    initCompleted[0] = true;
                } catch(Exception ex) {
                    exception[0] = ex;
                }
            }
        });
        if (exception[0] != null) {
            if (exception[0] instanceof IOException) {
                throw (IOException)exception[0];
            } else if (exception[0] instanceof InterruptedException) {
                throw new IOException(exception[0].toString());
            } else if (exception[0] instanceof RuntimeException) {
                throw (RuntimeException)exception[0];
            } else {
                throw new RuntimeException(exception[0].toString());
            }
        }
        // Covers the action returning without running init and without recording an exception.
        if (!initCompleted[0]) {
            throw new IOException("Cannot initialize the sound");
        }
    }

    /**
     * Builds the downstream environment from a clone of the main connection info, so the mode and
     * reverse-connection changes below affect only the audio channel. It then initializes
     * RD_STREAM and keeps its input and output streams for all later protocol I/O.
     */
    private void init(rdesktop rd) throws Exception {
		options = rd.options;
		connectionInfo = rd.connectionInfo.clone();
		connectionInfo.mode = 1;
        connectionInfo.reverseHost = null;
        connectionInfo.reversePort = -1;
		int mode = connectionInfo.mode;

		Log.d(Config.TAG, "Proto constructor start "); 
		// The cookie is the current time in milliseconds as a decimal string.
		CL_COOKIE = Long.toString(System.currentTimeMillis()); 
		envDownStream = new RDEnv(null, mode, 1L ,CL_COOKIE, connectionInfo.baseUrl, connectionInfo.username);
		envDownStream.connectionInfo = connectionInfo; 
		envDownStream.CHANNEL_TYPE = "SOCK_CHANNEL";
		envDownStream.bNoPragmaHeader = false;
		stream = new RD_STREAM();
		envDownStream._SECURE = true;
		envDownStream.encryptionAlgorithm = 6;
        envDownStream.encryptionAlgorithm = 31;
		envDownStream._CENTRAL_CHANNEL_TYPE = -3;
        // One hour, in milliseconds.
        envDownStream.setTimeout(3600000L);
        try {
            stream.Init(rd.codeBase, envDownStream);
        } catch (Exception e1) {
            Log.w(Config.TAG, e1);
            if (e1 instanceof IOException) {
                throw (IOException)e1;
            } else {
                throw new IOException(e1.toString());
            }
        }
		is = new DataInputStream(stream.GetInputStream());
		os = stream.GetOutputStream(); 
		Log.d(Config.TAG, "Audio channel connected");
	}

    /**
     * Teardown order matters. Closing first makes blocking reads in processAudioProtocol fail. The
     * playing thread is then interrupted and given 1 s to leave its loop, because it uses
     * audioTrack and decoder, which are stopped, released and closed only afterwards.
     */
    public void recycle() {
        closeConnection();
        if (playingThread != null && playingThread.isAlive()) {
            playingThread.interrupt();
            playingThread = null;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }
		if (audioTrack != null) {
			if (audioPlaying) {
				try {
					audioTrack.stop();
				} catch (IllegalStateException ex) {
					// ignore
				}
				audioPlaying = false;
			}
			audioTrack.release();
		}
		if (decoder != null) {
			decoder.close();
		}
    }

    public boolean connect() throws IOException {
        // The current time in the path makes each tunnel request URL distinct; PROTO carries
        // _CENTRAL_CHANNEL_TYPE, which is -3 from init.
        String url = envDownStream.sBaseURL +"rdesktunnel/"+System.currentTimeMillis()+".rdsk?MACHINE=127.0.0.1,MODE=8,STATUS=5,AP_COOKIE=0,USER=1,PACKET_ID=0,PROTO=" + envDownStream._CENTRAL_CHANNEL_TYPE +"&";
        SessionManager.HttpReq resp = null;
        try {
            // The response is never read and is closed in finally; any failure here is only
            // logged, and the handshake below still runs.
            try {
                Cookie sessionCookie = SessionManager.HttpReq.SavedCookie.getHostSessionCookie(envDownStream.connectionInfo.sessionId, envDownStream.sBaseURL);
                Log.e(Config.TAG, "====SessionId from Audio: " + (sessionCookie.getValue() == null ? "null" : "***"));
                resp = new SessionManager.HttpReq(url, sessionCookie, 60000);
                Log.v("", "");
            } finally {
                if (resp != null) {
                    resp.close();
                }
            }
        } catch (Exception e) {
            Log.w(Config.TAG, e);
        }
        // Version handshake and authentication need both credentials; otherwise connect returns
        // false without reading from the channel.
        String username = connectionInfo.username;
        String passwordParam = connectionInfo.passwordParam;
        if (username != null && passwordParam != null) {
            initVersion(10, username);
            if ((featuresMask & rfbRemoteAudioFeature) == rfbRemoteAudioFeature) {
                // Any result other than VncAuthOK, including -1 and -2, is reported as bad auth.
                if (authenticate(passwordParam) != VncAuthOK) {
                    throw new IOException("Bad auth");
                }
                return true;
            } else {
                Log.d(Config.TAG, "PlaySound.connect: No Audio feature");
                return false;
            }
        } else {
            Log.d(Config.TAG, "PlaySound.connect: Invalid auth info");
            return false;
        }
    }

    /**
     * True only after the server's first meaningful audio message, not merely after the channel
     * opened.
     */
    public boolean isConnected() {
        return firstMessageReceived;
    }

	/**
	 * Does nothing if already enabled. RESUME is sent only on an open, connected channel;
	 * otherwise just the flag changes.
	 */
	public void enableAudio() {
        if (enabled) {
            return;
        }

        enabled = true;

        if (!closed && os != null && isConnected()) {
            try {
                sendAudioStreamRequest(AUDIO_RESUME);
            } catch (NullPointerException e) {
                Log.w(Config.TAG, e);
            } catch (IOException e) {
                Log.w(Config.TAG, e);
            }
        }
	}

    public void disconnectAudio() {
        disableAudio();
        closeConnection();
    }

	/**
	 * Unlike enableAudio, PAUSE is sent without checking the connection; after closeConnection the
	 * write fails with IOException and is only logged.
	 */
	public void disableAudio() {
        if (!enabled) {
            return;
        }

        enabled = false;

        try {
            sendAudioStreamRequest(AUDIO_PAUSE);
        } catch (NullPointerException e) {
            Log.w(Config.TAG, e);
        } catch (IOException e) {
            Log.w(Config.TAG, e);
        }
	}

    /**
     * Closes only once. It waits 1 s before closing the RD_STREAM. It then replaces is and os with
     * streams that always throw IOException, so a reader blocked in processAudioProtocol and any
     * later write fail with IOException rather than touching closed streams. It is called from the
     * watcher thread, recycle and authenticate.
     */
    private void closeConnection() {
        Log.d(Config.TAG, getClass().getName() + ".closeConnection()");
        if (!closed) {
            closed = true;
            if (stream != null) try {
                Thread.sleep(1000);
                stream.close();
            } catch(Exception e) {
                Log.w(Config.TAG, e);
            }
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                Log.w(Config.TAG, e);
            }
            is = new DataInputStream(new InputStream(){
                @Override
                public int read() throws IOException {
                    throw new IOException("Input stream is closed");
                }
            });
            os = new OutputStream() {
                @Override
                public void write(int i) throws IOException {
                    throw new IOException("Output stream is closed");
                }
            };
        }
    }

    /**
     * 8-byte request: type 20 in byte 0, bytes 1 to 3 zero, code big-endian in bytes 4 to 7.
     * Example: AUDIO_PAUSE (-3) gives FF FF FF FD.
     */
    private void sendAudioStreamRequest(int code) throws IOException {
		byte[] out = new byte[8];
		out[0] = 20;
		out[4] = (byte)(code>>24); out[5] = (byte)(code>>16);
		out[6] = (byte)(code>>8);  out[7] = (byte)code;
		os.write(out);
	}


	/**
	 * Changes only local decoding; nothing is sent to the server.
	 */
	public void pausePlaying() {
	    paused=true;
	}

	public void resumePlaying() {
	    paused=false;
	}

    /**
     * Every byte read marks the watcher alive. Type 0x10 carries service and disconnect notices;
     * type 0x14 carries audio; other type bytes are skipped. The loop returns on interrupt, a
     * finished activity or a disconnect notice. IOException propagates, including the one from
     * closed streams. The watcher is always stopped in finally.
     */
    public void processAudioProtocol(long startTime) throws IOException {
        try {
            watcher = new InputStreamWatcher(startTime);
            for (;;) {		
                int type = (is.readByte()&0xff); 
                // Interruption is noticed only after a byte arrives, since readByte blocks.
                if (Thread.currentThread().isInterrupted() || activityHolder.isFinished()) {
                    return;
                }
                watcher.stillAlive();
                switch (type) {
                case 0x10:
                    // Frame layout: one byte of type, a 2-byte code, a 2-byte length and one byte;
                    // all are consumed so the next read starts at a message boundary.
                    int fType = is.readByte()&0xff; 
                    int code = is.readShort()&0xffff;
                    int len = is.readShort()&0xffff;
                    int terminate = is.readByte();
                    // For type 1, codes 6 and 4 are only logged and reading continues; every other
                    // code ends the loop.
                    if (fType == 1) {
                        switch(code) {
                        case 6:
                            Log.d(Config.TAG, "rfbServerReboot");
                            break;
                        case 4:
                            Log.d(Config.TAG, "rfbServerSessionTimeoutWarning");
                            break;
                        case 3:
                            Log.d(Config.TAG, "rfbServerUserLogOff");
                            return;
                        case 2:
                            Log.d(Config.TAG, "rfbServerSessionTimeout");
                            return;
                        case 5:
                            Log.d(Config.TAG, "rfbServerReconnect");
                            return;
                        default:
                            Log.d(Config.TAG, "rfbDisconnect: "+code);
                            return;
                        }
                    } else {
                        Log.d(Config.TAG, "rfbService: "+fType);
                    }
                continue; 
                case 0x14:
                    // RESUME is sent once, on the transition from no message to the first
                    // meaningful message.
                    boolean hadFirstMessage = firstMessageReceived;
                    processAudioMessage();
                    if (!hadFirstMessage && firstMessageReceived) {
                        sendAudioStreamRequest(AUDIO_RESUME);
                    }
                    continue;
                }
            }
        } finally {
            if (watcher != null) {
                watcher.finish();
            }
        }
    }	    

	/**
	 * Header: one byte, a 2-byte size, then a 4-byte field. Read big-endian, that field is the
	 * payload length; byte-swapped, it is tested as a control code. Example: bytes FD FF FF FF
	 * swap to -3, so AUDIO_PAUSE. Bytes 00 00 03 E8 give length 1000 and swap to 0xE8030000, which
	 * is no control code, so 1000 bytes are read and played.
	 */
	private void processAudioMessage() throws IOException {
		int t  = (is.readByte() & 0xff);
		int sz = is.readShort() & 0xffff;
		int length = is.readInt();
		int audioCode = swapBytes(length);
		switch(audioCode) {
		case AUDIO_FAILED:
			// Ends processAudioProtocol with an IOException.
			throw new IOException("Audio failed");
        case AUDIO_STOP:
			Log.d(Config.TAG, "AUDIO_STOP");
			firstMessageReceived = true;    
            return;
		case AUDIO_PAUSE:
			Log.d(Config.TAG, "AUDIO_PAUSE");
			firstMessageReceived = true;    
            paused=true; 
            return;
		case AUDIO_RESUME:
            Log.d(Config.TAG, "AUDIO_RESUME");
            firstMessageReceived = true;    
			paused=false;
			return;
        case AUDIO_START:
            // START alone does not count as the first message.
            Log.d(Config.TAG, "AUDIO_START");
			return;
		case AUDIO_OSCILLATOR:
			Log.d(Config.TAG, "AUDIO_OSCILLATOR");
			firstMessageReceived = true;    
			return;
		default:
			// Zero or negative lengths are ignored, so no bytes are read for them.
			if (length > 0) {
				firstMessageReceived = true;    
				if (data.length < length) {
					data = readBytes(length);
				} else {
					is.readFully(data, 0, length);
				}
				playMp3Data(data, 0, length);
			}
		}
	}

	/**
	 * Creates the decoder and a streaming AudioTrack at 22050 Hz, stereo, 16-bit PCM, with the
	 * minimum buffer size. Either failure sets failed, so later calls never retry; success sets
	 * initialized.
	 */
	private void initAudio() {
		try {
			decoder = new Mp3Decoder();
		} catch (AudioException e) {
			Log.w(Config.TAG, e);
			failed = true;
			return;
		}

		int buffer_size = AudioTrack.getMinBufferSize(22050, 
			AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
	
		audioTrack = null;
		try {
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
				22050,
				AudioFormat.CHANNEL_OUT_STEREO, 
				AudioFormat.ENCODING_PCM_16BIT, buffer_size,
				AudioTrack.MODE_STREAM
				);  
			Log.d(Config.TAG, "initAudio: buffer_size=" + buffer_size);
		} catch (Exception e) {
			Log.w(Config.TAG, e);
		}
		if (audioTrack == null) {
			failed = true;    
		} else {
			initialized = true;    
		}
	}

	/**
	 * Starts a playing thread when there is none, or when the old one died and playback is not
	 * paused. It then queues the bytes on the decoder, or calls feedData(null, 0, 0) once
	 * MEDIA_LIMIT bytes are already queued.
	 */
	private void playMp3Data(final byte[] data, int offset, int length) throws IOException {
		if (playingThread == null || !paused && !playingThread.isAlive()) {
			if (!initialized && !failed) {
				initAudio();
			}
			// After a failed initialization every payload is dropped here.
			if (!initialized) {
				return;
			}
			playingThread = new Thread() { 
				public void run() {
					byte[] pcm = new byte[AUDIO_BUFFER_SIZE < decoder.getOutBlockSize()? decoder.getOutBlockSize(): AUDIO_BUFFER_SIZE];
					try {
						for ( ; ;) {
							if (Thread.currentThread().isInterrupted()) {
								break;
							}
							// Before playback starts, decoding waits for 8 KiB of queued input;
							// after that it decodes continuously. Example: 5 KiB queued means a
							// 500 ms sleep, 9 KiB means decode.
							if (audioPlaying || decoder.getFeedSize() >= PREBUFFER_SIZE) {
								int size = decoder.decodeData(pcm, paused);
								audioTrack.write(pcm, 0, size);
							} else {
								// just wait until some data is received or we were interrupted
								Thread.sleep(500);
								continue;
							}
							
							// play() is called only after the first block has been written; the
							// decoder's input format is then read and logged once.
							if (!audioPlaying) {
								audioTrack.play();
								decoder.readFormat();
								Log.d(Config.TAG, "Input format: rate=" + decoder.getRate() + " channels=" + decoder.getChannels() + " encoding=" + Integer.toHexString(decoder.getEncoding()));
								audioPlaying = true;
							}
						}
					} catch (IOException e) {
						Log.w(Config.TAG, e);
					} catch (InterruptedException e) {
						Log.w(Config.TAG, e);
					}
				}
			};
			playingThread.start();
		}
		if (decoder.getFeedSize() < MEDIA_LIMIT) {
			decoder.feedData(data, offset, length);
		} else {
			decoder.feedData(null, 0, 0);
		}
	}

	/**
	 * Handshake: a 4-byte int that must be 0, then a 12-byte "RFB xxx.yyy\n" version. The same
	 * string is echoed with the minor part replaced by serProtoVersion % 1000. A byte of 10 or 20
	 * asks for the username, sent with a one-byte length prefix. Finally come a reason byte, a
	 * release byte and the 4-byte feature mask.
	 */
	private void initVersion(int serProtoVersion, String username) throws IOException { 
		byte[] client_version = new byte[12];
		byte[] unameByte = null;
		
		int  serProtoVersLen = is.readInt();
		
		if ( serProtoVersLen != 0 ) {
			byte[] errorBytes = new byte[ is.available() ];
			is.readFully(errorBytes);
			throw new IOException("Read error: Host is not an RFB server");
		}

		is.readFully(client_version);
		if ( client_version[0] != 'R' || client_version[1] != 'F' || client_version[2] != 'B' || client_version[3] != ' ' ||
				client_version[4] < '0' || client_version[4] > '9' ||
				client_version[5] < '0' || client_version[5] > '9' ||
				client_version[6] < '0' || client_version[6] > '9' ||
				client_version[7] != '.' ||
				client_version[8] < '0' || client_version[8] > '9' ||
				client_version[9] < '0' || client_version[9] > '9' ||
				client_version[10]< '0' || client_version[10]> '9' ||
				client_version[11]!= '\n' ) 
			throw new IOException("Host is not an RFB server");

			// Example: "RFB 003.008\n" gives serverMajor 3 and serverMinor 8.
			serverMajor = (client_version[4]-'0')*100+(client_version[5]-'0')*10+(client_version[6]-'0');
			serverMinor = (client_version[8]-'0')*100+(client_version[9]-'0')*10+(client_version[10]-'0');

			// Example: 10 becomes the digits "010", so the reply is "RFB xxx.010\n".
			int v = serProtoVersion % 1000;
			client_version[8] = (byte)(v/100 + '0');
			client_version[9] = (byte)(v/10 %10 + '0');
			client_version[10]= (byte)(v %10 + '0');
			os.write(client_version);
			int fSecurityOrError = (is.readByte() & 0xff);
			if ( fSecurityOrError == 10 || fSecurityOrError == 20 ) {
				unameByte = username.getBytes();
				byte[] unameArr = new byte[ unameByte.length+1 ];
				unameArr[0] = (byte)unameByte.length;
				System.arraycopy(unameByte, 0, unameArr, 1, unameByte.length); 
				os.write(unameArr);
			} else {
				throw new IOException("Init failed");
			}

			int clientReason  = (is.readByte() & 0xff);
			int relaseVersion = (is.readByte() & 0xff);
			int featureMask=is.readInt();
			this.featuresMask = featureMask;
			
			// Reasons 3, 5, 6 and 7 abort; 0, 1, 2, 4 and any other value continue.
			switch(clientReason) { 
				case 0x00:
					break; 
				case 0x01:
					break; 
				case 0x02:
					break; 
				case 0x03:
				
				throw new IOException("Bad init code received");
				case 0x04:
					break;
				case 0x05:
					throw new IOException("Bad init code received");
				case 0x06:
					throw new IOException("Bad init code received");
				case 0x07://rfbFeatureInSharedUse
					
					throw new IOException("rfbFeatureInSharedUse received");
				default:
			}


	        Log.d(Config.TAG, "PlaySound.initVersion: USER " + username + " serverMask=0x" + Integer.toHexString(featureMask));
		}

		/**
		 * Reads a 4-byte scheme. ConnFailed is followed by a 4-byte length and reason text, thrown
		 * as IOException; schemes 1, 2 and 3 are returned; any other value throws.
		 */
		private int readAuthScheme() throws IOException {
			int result = is.readInt() ;
			switch (result) {
				case ConnFailed:
					byte[] reason = readBytes(is.readInt());
					throw new IOException(new String(reason));
				case NoAuth:
					return result;
				case VncAuth:
					return result;
				case VncAuthNotEnabled:
					return result;
				default :
					throw new IOException("Unknown authentication scheme from RFB server "+result);
			}
	    }


	/**
	 * Returns VncAuthOK for NoAuth or an accepted password, VncAuthFailed for failed or too-many
	 * results, -2 when auth is not enabled and -1 for unknown values.
	 */
	private int authenticate(String password) throws IOException {
		int authScheme = readAuthScheme();
		switch (authScheme) {
		case NoAuth : 
			Log.d(Config.TAG, "No authentication needed");
			return VncAuthOK;
		case VncAuth : 
			// Two fields, each with a one-byte length prefix, form the RSAPublicKey; the password
			// bytes are encrypted with it, using an MD5 digest.
			int firstKeyLen = is.readUnsignedByte();
			byte[] firstKeyMod = new byte[ firstKeyLen ];
			is.readFully(firstKeyMod);
			int secondKeyLen = is.readUnsignedByte();
			byte[] secondKeyMod = new byte[ secondKeyLen ];
			is.readFully(secondKeyMod);
			RSAPublicKey rsaKey= new RSAPublicKey(firstKeyMod, secondKeyMod);
		    MessageDigest md = null;
			try { 
				md=MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException ex) {
		        Log.w(Config.TAG, ex);
			}
			byte [] encryptedPassword= RSAAlgorithm.publicKeyEncrypt(password.getBytes(),rsaKey, md);
			byte[] arr = {(byte)encryptedPassword.length};

			// length prefix followed by the encrypted password
			os.write(arr);
			os.write(encryptedPassword);

			// Defaults to 1 so that a failed read, after closing the connection, is reported as
			// VncAuthFailed.
			int res = 1;
			try {
				res = is.readInt();
			} catch (IOException e) {
				closeConnection();
				Log.d(Config.TAG, "BAD auth");
			}

			switch (res) {
			case VncAuthOK:
				Log.d(Config.TAG, "RD authentication succeeded");
				return VncAuthOK;
			case VncAuthFailed: 
		        Log.d(Config.TAG, "RD authentication failed");
				return VncAuthFailed;
			case VncAuthTooMany:
		        Log.d(Config.TAG, "RD authentication failed - too many tries");
				return VncAuthFailed;
			default :
		        Log.d(Config.TAG, "Unknown RD authentication result "+res);
				return -1;
			}
		case VncAuthNotEnabled:
			return -2;
		default :
	        Log.d(Config.TAG, "Unknown RD authentication scheme "+authScheme);
			return -1;
		}
	}

	/**
	 * Reads exactly len bytes in chunks of up to 8192, throwing EOFException if the stream ends
	 * first. A negative len is rejected, and the initial capacity is capped at 8192, so a large
	 * declared length is not allocated up front.
	 */
	private byte[] readBytes(int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid length " + len);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] buf = new byte[8192];
		int remaining = len;
		while (remaining > 0) {
			int n = is.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Reverses the byte order: 0x000003E8 becomes 0xE8030000, and 0xFDFFFFFF becomes 0xFFFFFFFD
	 * (-3).
	 */
	private static int swapBytes(int i) { 
		return ((i & 0xff) << 24)  | ((i & 0xff00) << 8) | ((i & 0xff0000) >>> 8) |
			((i & 0xff000000) >>> 24);
	} 

}
