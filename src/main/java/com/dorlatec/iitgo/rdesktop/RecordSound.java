/*
 * Opens a separate microphone channel to the remote session and streams recorded audio over it.
 * The constructor runs init through ActivityHolder to build an RD_STREAM and its data streams.
 * connect then makes a tunnel HTTP request, runs the version handshake and RSA password
 * authentication, and returns false or throws when the channel can't be used. enableMicrophone
 * starts a SoundRecorder whose callbacks write framed audio and control messages to the shared
 * output stream, while processMicrophoneProtocol reads server messages on the calling thread.
 * closeConnection swaps in failing streams, so calls made after a disconnect raise IOException.
 */
package com.dorlatec.iitgo.rdesktop;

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
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RecordSound {
    /**
     * Control ids carried in the last four bytes of a remote-mic message; they are negative,
     * whereas sendAudioData puts the non-negative payload length in the same field.
     */
    public static final int AUDIO_FAILED = -6;
    public static final int AUDIO_MONO = -7;
    public static final int AUDIO_OSCILLATOR = -5;
    public static final int AUDIO_PAUSE = -3;
    public static final int AUDIO_RESUME = -4;
    public static final int AUDIO_START = -1;
    public static final int AUDIO_STOP = -2;
    /**
     * ConnFailed, NoAuth, VncAuth and VncAuthNotEnabled are scheme codes read by readAuthScheme,
     * while the VncAuth* results are codes returned by authenticate, so NoAuth and VncAuthFailed
     * share the value 1 in different contexts.
     */
    static final int ConnFailed = 0;
    static final int NoAuth = 1;
    static final int RDESKTOP_PROTOCOL_APPLICATION_TYPE_REMOTE_MIC = 14;
    static final int VncAuth = 2;
    static final int VncAuthFailed = 1;
    static final int VncAuthNotEnabled = 3;
    static final int VncAuthOK = 0;
    static final int VncAuthTooMany = 2;
    /**
     * Bit 17 of the server's feature mask; connect and RecordThread both require it before using
     * the microphone channel.
     */
    public static final int rfbRemoteAudioFeature = 131072;

    /**
     * Set by init to the current time in milliseconds and passed to RDEnv.
     */
    String CL_COOKIE;
    private RD_STREAM stream;
    /**
     * Filled by initVersion from the server's handshake reply; zero until then.
     */
    int featuresMask = 0;
    Options options;
    ConnectionInfo connectionInfo;
    RDEnv envDownStream;

    /**
     * Data streams of the RD_STREAM, set at the end of init and replaced by always-failing streams
     * in closeConnection; the recorder callbacks and the protocol reader share them.
     */
    private DataInputStream is;
    private OutputStream os;
    /**
     * Lets closeConnection run its shutdown only once.
     */
    private boolean closed = false;
    private boolean paused = false;
    private int serverMajor;
    private int serverMinor;
    private SoundRecorder soundRecorder = null;
    /**
     * Created for each processMicrophoneProtocol call; sendAudioData and sendRemoteMicMsg refresh
     * it.
     */
    private InputStreamWatcher watcher = null;
    private ActivityHolder activityHolder;

    /**
     * init touches the rdesktop object, so it runs inside performActionAndWait; the outcome is
     * passed out through one-element arrays because the lambda can neither assign local variables
     * nor throw checked exceptions.
     */
    public RecordSound(ActivityHolder activityHolder) throws IOException {
        super();
        this.activityHolder = activityHolder;
        final boolean[] initialized = new boolean[]{false};
        final Exception[] failure = new Exception[]{null};
        this.activityHolder.performActionAndWait(rdesktop -> {
            try {
                if (activityHolder.isFinished()) {
                    throw new IOException("Will not connect with microphone");
                }
                init(rdesktop);
                initialized[0] = true;
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        // Callers only ever see IOException or a RuntimeException; an InterruptedException becomes
        // an IOException carrying its text.
        if (failure[0] != null) {
            if (failure[0] instanceof IOException) {
                throw (IOException) failure[0];
            } else if (failure[0] instanceof InterruptedException) {
                throw new IOException(failure[0].toString());
            } else if (failure[0] instanceof RuntimeException) {
                throw (RuntimeException) failure[0];
            } else {
                throw new RuntimeException(failure[0].toString());
            }
        }
        // Reached when the lambda neither set the flag nor recorded a failure.
        if (!initialized[0]) {
            throw new IOException("Cannot initialize the sound");
        }
    }

    /**
     * Needs a successful construction first, since it uses envDownStream, connectionInfo and the
     * streams set by init. Returns false when credentials are missing or the server lacks the
     * microphone feature, and throws IOException for protocol or authentication failures;
     * RecordThread stops on false but retries after an exception.
     */
    public boolean connect() throws IOException {


        // The tunnel URL carries the current time in milliseconds and the central channel type set
        // in init (-3).
        String url = envDownStream.sBaseURL + "rdesktunnel/" + System.currentTimeMillis() + ".rdsk?MACHINE="
                + "127.0.0.1" + ",MODE=" + "8" + ",STATUS=5,AP_COOKIE=" + "0"
                + ",USER=1,PACKET_ID=0,PROTO=" + envDownStream._CENTRAL_CHANNEL_TYPE  + "&";
        SessionManager.HttpReq sessionReq = null;
        // The session request is opened with the host session cookie and closed at once in
        // finally; any failure here is only logged, and the handshake still proceeds.
        try {
            Cookie microphoneSessionCookie = SessionManager.HttpReq.SavedCookie.getHostSessionCookie(
                    envDownStream.connectionInfo.sessionId, envDownStream.sBaseURL);
            Log.e(Config.TAG, "====SessionId from Microphone: "
                    + (microphoneSessionCookie.getValue() != null ? "<set>" : "<null>"));
            sessionReq = new SessionManager.HttpReq(url, microphoneSessionCookie, 60000);
        } catch (Exception x) {
            Log.w(Config.TAG, x);
        } finally {
            if (sessionReq != null) {
                try {
                    sessionReq.close();
                } catch (Exception x) {
                    Log.w(Config.TAG, x);
                }
            }
        }

        String userName = connectionInfo.username;
        String password = connectionInfo.passwordParam;
        if (userName == null || password == null) {
            Log.d(Config.TAG, "RecordSound.connect: Invalid auth info");
            return false;
        }

        // Sends application type 14 as the client minor version; featuresMask is read during this
        // call.
        initVersion(RDESKTOP_PROTOCOL_APPLICATION_TYPE_REMOTE_MIC, userName);
        // The handshake can succeed while the server lacks the feature; that case returns false
        // rather than throwing.
        if ((featuresMask & rfbRemoteAudioFeature) != rfbRemoteAudioFeature) {
            Log.d(Config.TAG, "RecordSound.connect: No Microphone feature");
            return false;
        }

        // Any result other than VncAuthOK, including -1 and -2, aborts with an exception.
        if (authenticate(password) != VncAuthOK) {
            throw new IOException("Bad auth");
        }

        return true;
    }

    /**
     * Handshake in a fixed order: a zero int, the 12-byte server version, the echoed client
     * version, a one-byte init result, the username, then a status byte, one skipped byte and the
     * feature mask. Example: the server sends "RFB 003.008\n", giving serverMajor 3 and
     * serverMinor 8, and the client sends back "RFB 003.014\n".
     */
    private void initVersion(int rdesktop_protocol_application_type, String username) throws IOException {
        final int rfbInitVersionFormat = 0;
        final int rfbInitVersionSucceed = 10;
        final int rfbInitVersionSucceedBpp = 20;

        // Any first int other than 0 fails; the bytes already available are read off before
        // throwing.
        if (is.readInt() != rfbInitVersionFormat) {
            // drain the pending data before failing
            byte[] msg = new byte[is.available()];
            is.readFully(msg);
            throw new IOException("Read error: Host is not an RFB server");
        }

        byte[] buffer = new byte[12];
        is.readFully(buffer);
        //Check that the message is an "RFB xxx.yyy\n" version string
        if (buffer[0] != 'R' || buffer[1] != 'F' || buffer[2] != 'B' || buffer[3] != ' '
                || buffer[4] < '0' || buffer[4] > '9' || buffer[5] < '0' || buffer[5] > '9'
                || buffer[6] < '0' || buffer[6] > '9' || buffer[7] != '.'
                || buffer[8] < '0' || buffer[8] > '9' || buffer[9] < '0' || buffer[9] > '9'
                || buffer[10] < '0' || buffer[10] > '9' || buffer[11] != 0x0a)
            throw new IOException("Host is not an RFB server");

        // Each version part is three digits already checked to be '0'..'9', so both values fall in
        // 0..999.
        serverMajor = 100 * (buffer[4] - '0') + 10 * (buffer[5] - '0') + (buffer[6] - '0');
        serverMinor = 100 * (buffer[8] - '0') + 10 * (buffer[9] - '0') + (buffer[10] - '0');

        //now send the client version
        int rfsProtocolVersion = rdesktop_protocol_application_type % 1000;
        // Reuses the server's buffer, so the major version is echoed and only the three minor
        // digits change; the value % 1000 keeps it to three digits, e.g. 14 gives '0','1','4'.
        buffer[8] = (byte)((rfsProtocolVersion / 100) + '0');
        buffer[9] = (byte)((rfsProtocolVersion / 10) % 10 + '0');
        buffer[10] = (byte)(rfsProtocolVersion % 10 + '0');
        os.write(buffer);

        // Only 10 and 20 are accepted as success.
        int initResult = is.readByte();

        if (initResult != rfbInitVersionSucceed && initResult != rfbInitVersionSucceedBpp) {
            throw new IOException("Init failed");
        }

        // The username goes out as one length byte followed by its bytes in the platform default
        // charset; the cast keeps only the low 8 bits of the length.
        byte[] name = username.getBytes();
        byte[] message = new byte[1 + name.length];
        message[0] = (byte)name.length;
        System.arraycopy(name, 0, message, 1, name.length);
        os.write(message);

        // Read unsigned; statuses 3, 5, 6 and 7 fail and every other value is accepted. The mask
        // is read before the switch, so featuresMask is set even when the status then throws.
        int rfbInitStatus = is.readByte() & 0xff;

        is.readByte(); // skip one byte

        featuresMask = is.readInt();
        switch (rfbInitStatus) {
            case 3:
            case 5:
            case 6:
                throw new IOException("Bad init code received");
            case 7:
                throw new IOException("rfbFeatureInSharedUse received");
            default:
                break;
        }

        // featuresMask is checked by the caller

        Log.d(Config.TAG, "RecordSound.initVersion: USER " + username
                    + " serverMask=0x" + Integer.toHexString(featuresMask));

        return;
    }


    /**
     * Returns NoAuth, VncAuth or VncAuthNotEnabled; scheme 0 carries a length-prefixed server
     * message that becomes the IOException text, and any other value throws.
     */
    private int readAuthScheme() throws IOException {
        int authScheme = is.readInt();

        switch (authScheme) {
            case ConnFailed:
                byte[] msg = readMessageBytes(is.readInt());
                throw new IOException(new String(msg));
            case NoAuth:
            case VncAuth:
            case VncAuthNotEnabled:
                break;
            default:
                throw new IOException("Unknown authentication scheme from RFB server " + authScheme);
        }

        return authScheme;
    }

    /**
     * Reads exactly length bytes in chunks of at most 1024, so a large announced length grows the
     * output as data arrives instead of being allocated up front. Zero returns an empty array; a
     * negative length or an early end of stream throws.
     */
    private byte[] readMessageBytes(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid message length " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024));
        byte[] chunk = new byte[1024];
        int remaining = length;
        while (remaining > 0) {
            // read may return fewer bytes than asked, hence the loop over remaining.
            int n = is.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Returns VncAuthOK (0) for no authentication or an accepted password, VncAuthFailed (1) for
     * rejection, too many tries or no reply, -1 for an unknown scheme or result, and -2 when the
     * server reports authentication as not enabled.
     */
    private int authenticate(String password) throws IOException {
        int authScheme = readAuthScheme();

        switch (authScheme) {
            case NoAuth:
                Log.d(Config.TAG, "No authentication needed");
                return VncAuthOK;

            case VncAuth:
                MessageDigest md5 = null;
                try {
                    md5 = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException e) {
                    Log.w(Config.TAG, e);
                }
                // The server sends the RSA modulus and exponent, each prefixed by an unsigned
                // length byte (0..255); the password is encrypted with that key and sent back as
                // one length byte plus the ciphertext.
                int mod_len = is.readUnsignedByte();
                byte[] modulus = new byte[mod_len];
                is.readFully(modulus);
                int exp_len = is.readUnsignedByte();
                byte[] exponent = new byte[exp_len];
                is.readFully(exponent);
                RSAPublicKey pk = new RSAPublicKey(modulus, exponent);
                byte[] encr_challenge = RSAAlgorithm.publicKeyEncrypt(password.getBytes(), pk, md5);
                byte[] header = new byte[1];
                header[0] = (byte) (encr_challenge.length);
                os.write(header);
                os.write(encr_challenge);
                int auth_result;
                try {
                    auth_result = is.readInt();
                } catch (IOException e) {
                    //no response to bad challenge
                    closeConnection();
                    Log.d(Config.TAG, "BAD auth");
                    // After closeConnection every later read or write on this object throws, and
                    // connect then raises "Bad auth".
                    auth_result = VncAuthFailed;
                }

                // VncAuthTooMany is reported as VncAuthFailed, so this path yields only 0, 1 or
                // -1.
                switch (auth_result) {
                    case VncAuthOK:
                        Log.d(Config.TAG, "RD authentication succeeded");
                        return VncAuthOK;
                    case VncAuthFailed:
                        Log.d(Config.TAG, "RD authentication failed");
                        return VncAuthFailed;
                    case VncAuthTooMany:
                        Log.d(Config.TAG, "RD authentication failed - too many tries");
                        return VncAuthFailed;
                    default:
                        Log.d(Config.TAG, "Unknown RD authentication result " + auth_result);
                        return -1;
                }

            case VncAuthNotEnabled:
                return -2;

            default:
                Log.d(Config.TAG, "Unknown RD authentication scheme " + authScheme);
                return -1;
        }
    }

    /**
     * Builds the 8-byte remote-mic header: byte 34, three zero bytes, then msgId big-endian.
     * Example: AUDIO_PAUSE (-3) gives 34 0 0 0 FF FF FF FD, and a 4096-byte audio payload gives 34
     * 0 0 0 00 00 10 00. The same layout is parsed on input, since 34 equals the 0x22 opcode
     * handled in processMicrophoneProtocol.
     */
    private static byte[] newRemoteMicMsg(int msgId) {
        byte[] output = new byte[8];
        int n = 0;
        output[n++] = 34;
        output[n++] = 0;
        output[n++] = 0;
        output[n++] = 0;
        output[n++] = (byte) (msgId >> 24);
        output[n++] = (byte) (msgId >> 16);
        output[n++] = (byte) (msgId >> 8);
        output[n++] = (byte) msgId;
        return output;
    }

    /**
     * Used by the SoundRecorder for control ids; it refreshes the watcher before writing, while
     * sendAudioData refreshes it after its write returns.
     */
    private void sendRemoteMicMsg(int msgId) throws IOException {
        byte[] output = newRemoteMicMsg(msgId);
        if (watcher != null) {
            watcher.stillAlive();
        }
        os.write(output);
    }

    /**
     * Sends a header whose id field is the payload length, then the remaining bytes of the
     * buffer's backing array; the buffer must expose an array, and its position is left unchanged.
     */
    private void sendAudioData(ByteBuffer buffer) throws IOException {
        byte[] output = newRemoteMicMsg(buffer.remaining());

        os.write(output);
        os.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
        if (watcher != null) {
            watcher.stillAlive();
        }
    }

    /**
     * Blocks on the calling thread, reading one opcode at a time, until the server reports logoff,
     * timeout, reconnect or an unknown disconnect status, or until the thread is interrupted or
     * the activity finishes; stream errors propagate as IOException. The watcher is started here
     * and finished on every exit.
     */
    public void processMicrophoneProtocol(long connectionStartTimestamp) throws IOException {
        try {
            watcher = new InputStreamWatcher(connectionStartTimestamp);
            int mcs_opcode;
            while (true) {
                mcs_opcode = is.readByte() & 0xff;
                // These checks run only after a byte arrives, so a blocked read must return first;
                // the opcode just read is then dropped.
                if (Thread.currentThread().isInterrupted() || activityHolder.isFinished()) {
                    break;
                }
                watcher.stillAlive();

                // Opcodes 0x22 and 0x14 both carry a 7-byte remote-mic body; any opcode other than
                // these and 0x10 consumes just its opcode byte.
                switch (mcs_opcode) {
                    case 0x22:
                        processRemoteMicMessage();
                        break;
                    case 0x14:
                        processRemoteMicMessage();
                        break;
                    case 0x10:
                        // The 0x10 body is six bytes: service, a 16-bit status, then three skipped
                        // bytes.
                        int rfbService = is.readByte() & 0xff;
                        int rfbStatus = is.readShort() & 0xffff;
                        is.readShort();
                        is.readByte();

                        switch (rfbService) {
                            case 0x01:
                                // Statuses 4 and 6 are only logged and reading continues; 2, 3, 5
                                // and any unknown status end the loop by returning.
                                switch (rfbStatus) {
                                    case 3:
                                        Log.d(Config.TAG, "rfbServerUserLogOff");
                                        return;
                                    case 2:
                                        Log.d(Config.TAG, "rfbServerSessionTimeout");
                                        return;
                                    case 5:
                                        Log.d(Config.TAG, "rfbServerReconnect");
                                        return;
                                    case 4:
                                        Log.d(Config.TAG, "rfbServerSessionTimeoutWarning");
                                        break;
                                    case 6:
                                        Log.d(Config.TAG, "rfbServerReboot");
                                        break;
                                    default:
                                        Log.d(Config.TAG, "rfbDisconnect: " + rfbStatus);
                                        return;
                                }
                                break;

                            default:
                                Log.d(Config.TAG, "rfbService: " + rfbService);
                                break;
                        }
                }

            }
        } finally {
            if (watcher != null) {
                watcher.finish();
            }
        }
    }

    /**
     * Bytes 0..2 of the body are ignored and bytes 3..6 form a big-endian id, matching the last
     * four bytes of newRemoteMicMsg; known ids need no action here and others are logged. Example:
     * FF FF FF FB gives -5, AUDIO_OSCILLATOR.
     */
    private void processRemoteMicMessage() throws IOException {
        final byte[] buffer = new byte[7];
        is.readFully(buffer);
        int msgId = (buffer[3] & 0xff) << 24 | (buffer[4] & 0xff) << 16 |
                (buffer[5] & 0xff) << 8 |
                (buffer[6] & 0xff);
        switch (msgId) {
            case AUDIO_OSCILLATOR:
            case AUDIO_RESUME:
            case AUDIO_PAUSE:
            case AUDIO_STOP:
            case AUDIO_START:
                break;
            default:
                Log.w(Config.TAG, "Unexpected audio message: " + msgId);
                break;
        }
    }

    /**
     * Runs inside performActionAndWait; copies options and a clone of the connection info, then
     * forces mode 1 and clears the reverse host and port on that clone.
     */
    private void init(rdesktop rd) throws Exception
    {
        options = rd.options;
        connectionInfo = rd.connectionInfo.clone();
        connectionInfo.mode = 1;
        connectionInfo.reverseHost = null;
        connectionInfo.reversePort = -1;
        int mode = connectionInfo.mode;

        Log.d(Config.TAG, "Proto constructor start ");
        CL_COOKIE = Long.toString(System.currentTimeMillis());


        envDownStream = new RDEnv(null, mode, 1L, CL_COOKIE, connectionInfo.baseUrl , connectionInfo.username);
        envDownStream.connectionInfo = connectionInfo;
        envDownStream.CHANNEL_TYPE = "SOCK_CHANNEL";
        envDownStream.bNoPragmaHeader = false;

        stream = new RD_STREAM();
        envDownStream._SECURE = true;
        envDownStream.encryptionAlgorithm = 0x1f;
        envDownStream._CENTRAL_CHANNEL_TYPE = -3;
        envDownStream.setTimeout(3600000L);
        // The env is fully configured before stream.Init receives it; any non-IO failure there is
        // logged and rethrown as IOException.
        try {
            stream.Init(rd.codeBase, envDownStream);
        } catch (Exception x) {
            Log.w(Config.TAG, x);
            if (x instanceof IOException) {
                throw (IOException) x;
            } else {
                throw new IOException(x.toString());
            }
        }
        is = new DataInputStream(stream.GetInputStream());
        // Both streams are taken only after Init succeeded; connect and the recorder callbacks
        // rely on them.
        os = stream.GetOutputStream();
        Log.d(Config.TAG, "Mic channel connected");
    }


    /**
     * The closed flag lets only the first call act: it waits one second, closes the RD_STREAM and
     * both data streams while logging any error, then installs streams whose every read and write
     * throws IOException, so the protocol loop and recorder callbacks fail with an exception
     * instead of reaching the closed stream.
     */
    private void closeConnection() {
        Log.d(Config.TAG, getClass().getSimpleName() + ".closeConnection()");
        printStack();
        if (!closed) {
            closed = true;
            if (stream != null) {
                try {
                    Thread.sleep(1000);
                    stream.close();
                } catch (Exception x) {
                    Log.w(Config.TAG, x);
                }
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

            is = new DataInputStream(new InputStream() {
                public int read() throws IOException { throw new IOException("Input stream is closed"); }
            });
            os = new OutputStream() {
                public void write(int b) throws IOException {
                    throw new IOException("Output stream is closed");
                }
            };

        }
    }

    /**
     * Stops the recorder before closing the connection.
     */
    public void disconnectMicrophone() {
        disableMicrophone();
        closeConnection();
    }

    /**
     * Replaces any running recorder with a new one at 44100 whose callbacks send audio through
     * sendAudioData and control ids through sendRemoteMicMsg; a second call restarts recording
     * rather than adding a recorder.
     */
    public void enableMicrophone() {
        if (soundRecorder != null) {
            soundRecorder.stop();
        }
        soundRecorder = new SoundRecorder(44100,
                buffer -> sendAudioData(buffer),
                msgId -> sendRemoteMicMsg(msgId));
    }

    /**
     * With no recorder, it only clears the field.
     */
    public void disableMicrophone() {
        if (soundRecorder != null) {
            soundRecorder.stop();
        }
        soundRecorder = null;
    }


    /**
     * Forwarded only when a recorder exists; otherwise ignored, as in resumeRecording.
     */
    public void pauseRecording() {
        if (soundRecorder != null) {
            soundRecorder.pause();
        }
    }

    public void resumeRecording() {
        if (soundRecorder != null) {
            soundRecorder.resume();
        }
    }

    public static void printStack() {
    }

    /**
     * Reverses the byte order of n, e.g. 0x11223344 becomes 0x44332211; >>> keeps the top byte
     * from sign-extending.
     */
    private static int swapBytes(int n) {
        return (n >>> 24) | ((n & 0xff) << 24) |
                ((n & 0xff00) << 8) | ((n & 0xff0000) >>> 8);
    }

    /**
     * Thread started by its constructor that checks every 3 seconds. During the first 120 s after
     * the given start time it ends itself if stillAlive was not called for over 10 s; after that
     * window it runs until finish or an interrupt. aliveTime is volatile because other threads
     * call stillAlive.
     */
    private class InputStreamWatcher extends Thread {
        private static final int CONNECTION_INTERVAL = 120000;
        private static final int TIMEOUT_ON_CONNECTION = 10000;
        private volatile boolean finished = false;
        private long startTime = 0;
        private volatile long aliveTime = 0;

        public InputStreamWatcher(long startTime) {
            this.startTime = startTime;
            this.aliveTime = System.currentTimeMillis();
            start();
        }

        @Override
        public void run() {
            while (!finished) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - startTime < CONNECTION_INTERVAL) {
                    if (currentTime - aliveTime > TIMEOUT_ON_CONNECTION) {
                        return;
                    }
                }
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    return;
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
     * RecordThread drops instances through this; it does the same as disconnectMicrophone.
     */
    public void recycle() {
        disconnectMicrophone();
    }

}
