/*
 * Client side of a framebuffer remote-desktop session on Android. It opens a byte stream through
 * RD_STREAM and then offers readers and writers for each protocol step: version string, feature
 * mask, authentication scheme, client and server init, monitor list, update headers, cut text and
 * cursor shapes. Every read method takes its fields straight from the shared input stream, so the
 * caller must call them in the order the server sends them. Outgoing messages are built as
 * big-endian byte arrays and sent through synchronized write methods. Pointer and keyboard input
 * is first assembled in the shared eventBuf, where key events become keysyms wrapped in modifier
 * presses and releases.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.dorlatec.iitgo.util.ConnectionInfo;
import com.dorlatec.iitgo.util.RDEnv;
import com.dorlatec.iitgo.vstream.RD_STREAM;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * RFB-based remote desktop protocol client.
 */
public class comctrl {
    /**
     * Message type codes written as the first byte of each outgoing message. KeyEventCtrlAltDel is
     * sent on its own, as a single byte, by writeCtrlAltDel.
     */
    final int SetPixelFormat = 0;
    final int FixColourMapEntries = 1;
    final int SetEncodings = 2;
    final int FramebufferUpdateRequest = 3;
    final int KeyboardEvent = 4;
    final int PointerEvent = 5;
    final int ClientCutText = 6;
    final int KeyEventCtrlAltDel = 7;

    /**
     * Encoding numbers passed to writeSetEncodings as 32-bit values. The high pseudo-encodings
     * such as 0xFFFFFF21 are negative as Java ints, but readFramebufferUpdateRectHdr compares them
     * as exact int values, so the sign does not matter.
     */
    static final int EncodingRaw = 0; // is not used
    static final int EncodingCopyRect = 1;
    static final int EncodingRRE = 2; // is not used
    static final int EncodingCoRRE = 4; // is not used
    static final int EncodingHextile = 5; // is not used
    static final int EncodingZlib = 6;
    static final int EncodingTight = 7;
    static final int EncodingCompressLevel0 = 0xFFFFFF00;
    static final int EncodingQualityLevel0 = 0xFFFFFFE0;
    static final int EncodingXCursor = 0xFFFFFF10;
    static final int EncodingRichCursor = 0xFFFFFF11;
    static final int rfbEncodingPointerPos = 0xFFFFFF18;
    static final int EncodingLastRect = 0xFFFFFF20;
    static final int EncodingNewFBSize = 0xFFFFFF21;

    static final int TightExplicitFilter = 0x04;
    static final int TightFill = 0x08;
    static final int TightJpeg = 0x09;
    static final int TightMaxSubencoding = 0x09;
    static final int TightFilterCopy = 0x00;
    static final int TightFilterPalette = 0x01;
    static final int TightFilterGradient = 0x02;
    static final int TightMinToCompress = 12;

    private static final int DEBUG = 0;

    final int HextileRaw = 1;
    final int HextileBackgroundSpecified = 2;
    final int HextileForegroundSpecified = 4;
    final int HextileAnySubrects = 8;
    final int HextileSubrectsColoured = 16;

    static final int rfbServerReboot = 6;

    final String versionMsgOrig = "RFB 009.000\n";
    final String versionMsg01 = "RFB 009.002\n";

    static final int ConnFailed = 0;
    static final int NoAuth = 1;
    static final int VncAuth = 2;

    static final int VncAuthOK = 0;
    static final int VncAuthFailed = 1;
    static final int VncAuthTooMany = 2;
    static final int VncAuthNotEnabled = 3;

    /**
     * Used to run work against the rdesktop activity and wait for it, both during construction and
     * when the monitor list arrives.
     */
    ActivityHolder activityHolder;
    /**
     * Renderer that receives input-enable changes, monitor selection and the time of the last
     * update request; each use outside init checks it for null.
     */
    render vc;
    boolean bThrdStart = false;

    /**
     * Raw 32-bit feature mask last read by readServerMask. The rfbInputEnabledFeature and
     * rfbViewHostCursorFeature bits are tested in it.
     */
    int featuresMask=0;

    /**
     * Pixel format fields. They are filled only by readServerInit, in the order the server sends
     * them.
     */
    boolean bigEndian;
    int bitsPerPixel;
    int depth;
    boolean trueColour;

    int redMax;
    int greenMax;
    int blueMax;
    int redShift;
    int greenShift;
    int blueShift;

    int serverMajor;
    int serverMinor;

    String desktopName;

    /**
     * Header values of the rectangle currently being read. Each call to
     * readFramebufferUpdateRectHdr overwrites them, so a caller must use them before it reads the
     * next header.
     */
    int updateNRects;
    int updateRectW;
    int updateRectH;
    int updateRectX;
    int updateRectY;
    int updateRectEncoding;
    int copyRectSrcX;
    int copyRectSrcY;

    /**
     * Set to true by readServerInit once the init message has been read.
     */
    boolean inNormalProtocol=false;
    /**
     * Modifier state as KEY_MOD_* bits, or -1 for unknown. With -1,
     * prepareModifierKeyEvents(KeyEvent, int) adds no modifier key events, and
     * writeMouseClickEvent skips the modifier wrapping.
     */
    int metaState;
    /**
     * Set by readServerInit and setFramebufferSize. readFramebufferUpdateRectHdr uses them as the
     * bounds for every update rectangle.
     */
    public int framebufferHeight;
    public int framebufferWidth;
    boolean SpecMouseEvents=false;
    RDEnv envDownStream = null;
    DataInputStream is;
    OutputStream os;
    String CL_COOKIE;
    Socket sock;
    int iInit=0;
    /**
     * Becomes true once any rectangle header names the Zlib or Tight encoding. Nothing in this
     * class sets it back to false.
     */
    boolean wereZlibUpdates;
    boolean userSwitched;

    RD_STREAM stream;
    ConnectionInfo connectionInfo;

    static final int ServerCutText = 3;
    static final int FramebufferUpdate = 0;
    static final int SetColourMapEntries = 1;
    static final int Bell = 2;

    static final int rfbNoSuchUser = 3;
    static final short rfbKeepSessionAlways = 2;
    static final int rfbAuth = 2;
    static final int rfbService = 16;
    static final int rfbServerSessionTimeout = 2;
    static final int rfbServerUserLogOff = 3;
    static final int rfbServerSessionTimeoutWarning = 4;
    static final int rfbServerReconnect = 5;
    static final int rfbFeatureDisabled = 5;
    static final int rfbFeatureInExclusiveUse = 6;
    static final int rfbFeatureInSharedUse = 7;
    static final byte rfbProtocolOscillator = 3;
    static final int rfbNoAuth = 1;
    static final int rfbVersionNotSupported = 4;
    static final int rfbOK = 0;
    static final int rfbDisconnect = 1;
    static final int rfbUserSwitch = 21;
    static final int rfbRemoteMic = 0x0022;
    static final int rfbAudioStreaming = 20;
    static final int rfbResizeFrameBuffer = 4;
    /**
     * Bits tested in featuresMask by readServerMask. When a bit is missing, the matching option is
     * switched off.
     */
    static final short rfbInputEnabledFeature = 0x800;
    static final short rfbViewHostCursorFeature = 2;
    Options options;

    /**
     * Number of bytes prepared so far in eventBuf. Each sender resets it to 0 before preparing,
     * and the prepare methods append at this index.
     */
    private int eventBufLen;
    /**
     * Hands init to activityHolder and waits for performActionAndWait to return. Any exception
     * init throws is held in a one-element array, because the anonymous Action cannot throw
     * checked exceptions. It is then rethrown here: IOException and RuntimeException as they are,
     * anything else wrapped in a RuntimeException carrying its text.
     */
    public comctrl(ActivityHolder activityHolder, render vc) throws IOException {
        this.activityHolder = activityHolder;
        this.vc = vc;
        final Exception[] exception = {null};
        activityHolder.performActionAndWait(new ActivityHolder.Action(activityHolder) {
            @Override
            public void perform(rdesktop activity) {
                try {
                    init(activity);
                } catch (Exception e) {
                    exception[0] = e;
                }
            }
        });
        if (exception[0] != null) {
            if (exception[0] instanceof IOException) {
                throw (IOException) exception[0];
            } else if (exception[0] instanceof RuntimeException) {
                throw (RuntimeException) exception[0];
            } else {
                throw new RuntimeException(exception[0].toString());
            }
        }
    }

    /**
     * Copies the options and connection info from the activity, builds the RDEnv for the
     * connection, and starts RD_STREAM with the activity's code base. The input and output streams
     * are taken only after stream.Init succeeds, so if Init fails, is and os are never assigned.
     */
    private void init(rdesktop activity) throws Exception {
        this.options = activity.options;
        this.connectionInfo = activity.connectionInfo;
        int rdpMode = connectionInfo.mode;
        Log.d(Config.TAG,"Proto constructor start ");
        // The session cookie is the current time in milliseconds as a decimal string, for example
        // "1700000000000".
        CL_COOKIE = Long.toString(System.currentTimeMillis());
        envDownStream = new RDEnv(null, rdpMode, (long) 1, CL_COOKIE,
                connectionInfo.baseUrl, connectionInfo.username);
        envDownStream.connectionInfo = connectionInfo;
        envDownStream.CHANNEL_TYPE = "SOCK_CHANNEL";
        envDownStream.bNoPragmaHeader = false;
        stream = new RD_STREAM();
        envDownStream._SECURE = true;
        envDownStream.encryptionAlgorithm = 0x1f;
        envDownStream._CENTRAL_CHANNEL_TYPE = -2;
        try {
            stream.Init(activity.codeBase, envDownStream);
        } catch (Exception e) {
            Log.w(Config.TAG, e);
            if (e instanceof IOException) {
                throw (IOException) e; // just passthrough if it's IOException
            } else {
                // Init failures other than IOException are wrapped, so callers only have to handle
                // IOException from the stream setup.
                throw new IOException(e.toString());
            }
        }
        is = new DataInputStream(stream.GetInputStream());
        os = stream.GetOutputStream();
    }

    /**
     * Sends one byte, pauses for a second and closes the stream; a failure in any of these is only
     * logged. It then closes the Java streams, which were obtained in init from RD_STREAM. Finally
     * it swaps in streams that throw IOException on every read or write, so any later protocol
     * call fails with an IOException instead of touching the closed stream.
     */
    void close() {
        Log.d( Config.TAG, getClass().getName() + ".close()");
        try {
            os.write(200);
            Thread.sleep(1000);
            stream.close();
        } catch (Exception e) {
            Log.w(Config.TAG, e);
        }
        try {
            if (is != null) {
                is.close();
            }
            if (os != null)
                os.close();
        } catch (IOException e) {
            Log.w(Config.TAG, e);
        }
        is = new DataInputStream(new InputStream() {
            public int read() throws IOException {
                throw new IOException("Input stream is closed");
            }
        });
        os = new OutputStream() {
            public void write(int oneByte) throws IOException {
                throw new IOException("Output stream is closed");
            }
        };
    }

    /**
     * All three write overloads synchronize on this object, so messages from different threads are
     * not interleaved. Any exception, runtime ones included, is logged and turned into
     * IOException("write").
     */
    synchronized void write(byte[] buf, int off, int len) throws IOException {
        try {
           os.write(buf,off,len);
        } catch (Exception e) {
            Log.w(Config.TAG, e);
            throw new IOException("write");
        }
    }

    synchronized void write(byte[] buf) throws IOException {
        try {
            os.write(buf);
        } catch (Exception e) {
            Log.w(Config.TAG, e);
            throw new IOException("write");
        }
    }

    synchronized void write(int b) throws IOException {
        try {
            os.write(b);
        } catch (Exception e) {
            Log.w(Config.TAG, e);
            throw new IOException("write");
        }
    }



    /**
     * Flushing first keeps earlier buffered output ahead of the one-byte KeyEventCtrlAltDel
     * message, and the second flush sends that byte at once.
     */
    void writeCtrlAltDel() throws IOException {
        os.flush();
        os.write(KeyEventCtrlAltDel);
        os.flush();
    }

    /**
     * Reads a 32-bit status first. A nonzero status drains whatever bytes are available at that
     * moment, drops them and returns the status. Zero means a 12-byte version string follows,
     * which is checked and parsed into serverMajor and serverMinor, and 0 is returned.
     */
    int readVersionMsg() throws IOException {
        int msgType = is.readInt();
        if (msgType != 0) {
            byte[] reason = new byte[is.available()];
            is.readFully(reason);
            return msgType;
        }
        byte[] b = new byte[12];
        is.read(b);

        // The string must have the shape of versionMsgOrig: four fixed bytes, three digits, a dot,
        // three digits and a newline. Anything else ends the connection attempt.
        if (b[0] != 0x52 || b[1] != 0x46 || b[2] != 0x42 || b[3] != 0x20
                || b[4] < '0' || b[4] > '9' || b[5] < '0' || b[5] > '9'
                || b[6] < '0' || b[6] > '9' || b[7] != '.' || b[8] < '0'
                || b[8] > '9' || b[9] < '0' || b[9] > '9' || b[10] < '0'
                || b[10] > '9' || b[11] != 0x0a) {
            Log.d(Config.TAG, "Received version string: " + ConnectionInfo.array2String(b));
            throw new IOException("Host is not an RFB server");
        }

        // Each group of three ASCII digits is turned into a number; "RFB 009.002\n" gives
        // serverMajor 9 and serverMinor 2.
        serverMajor = (b[4] - '0') * 100 + (b[5] - '0') * 10 + (b[6] - '0');
        serverMinor = (b[8] - '0') * 100 + (b[9] - '0') * 10 + (b[10] - '0');
        return 0;
    }

    void writeVersionMsg(int msgType) throws IOException {
        // A msgType of 1 picks versionMsg01; every other value sends versionMsgOrig.
        String writeString = msgType == 1 ? versionMsg01 : versionMsgOrig;

        write(writeString.getBytes());
    }

    /**
     * Reads a type byte, skips one byte and reads the 32-bit mask into featuresMask. This method
     * only ever turns options off. With mask 0x802 both options are left alone. With mask 0x2 the
     * input-enabled bit 0x800 is missing, so input is disabled in options and, when present, in
     * vc. Since readByte is signed, type bytes of 0x80 and above come back negative.
     */
    int readServerMask() throws IOException {
        int msgType = is.readByte();
        is.readByte();
        featuresMask = is.readInt();

        int bitmask = featuresMask;

        if( (bitmask & rfbInputEnabledFeature) != rfbInputEnabledFeature) {
            options.inputEnabled=false;
            if (vc!=null) {
                vc.enableInput(false);
            }
        }

        if( (bitmask & rfbViewHostCursorFeature) != rfbViewHostCursorFeature) {
            options.hostCursorIsShowing=false;
        }

        return msgType;
    }

    /**
     * Scheme 0 means failure: a length-prefixed reason is read and thrown as the IOException
     * message. Schemes 1, 2 and 3 are returned for the caller to handle, and any other value ends
     * the handshake with an IOException.
     */
    int readAuthScheme() throws IOException {
        int authScheme = is.readInt();
        switch (authScheme) {
            case ConnFailed: // Connection failed, reason follows
                byte[] reason = readBytes(is.readInt());
                throw new IOException("" + stringFromBytes(reason));
            case NoAuth:
            case VncAuth:
            case 3:
                return authScheme;
            default:
                throw new IOException("Unknown authentication scheme from RFB server " + authScheme);
        }
    }

    /**
     * Builds an 8-byte message: rfbService, msgType, then the ticket big-endian in bytes 2 and 3;
     * bytes 4 to 7 stay zero. A ticket of 0x0102 gives bytes 01 02. For a negative short, the &
     * 0xff masks drop the sign extension.
     */
    void writeServiceMsg(byte msgType, short ticket) throws IOException {
        byte[] msg = new byte[8];
        msg[0] = (byte) rfbService;
        msg[1] = msgType;
        msg[2] = (byte) ((ticket >> 8) & 0xff);
        msg[3] = (byte) (ticket & 0xff);
        write(msg);
    }

    /**
     * The single client-init byte is 1 when the desktop is shared and 0 otherwise.
     */
    void writeClientInit() throws IOException {
        if (options.shareDesktop) {
            write(1);
        } else {
            write(0);
        }
    }

    /**
     * Reads the init fields in wire order: size, pixel format, three padding bytes and the
     * length-prefixed desktop name. The monitor list follows straight after in the stream, so
     * readMonitorInfo must run before any other read.
     */
    void readServerInit() throws IOException {
        framebufferWidth = is.readUnsignedShort();
        framebufferHeight = is.readUnsignedShort();
        bitsPerPixel = is.readUnsignedByte();
        depth = is.readUnsignedByte();
        bigEndian = (is.readUnsignedByte() != 0);
        trueColour = (is.readUnsignedByte() != 0);

        redMax = is.readUnsignedShort();
        greenMax = is.readUnsignedShort();
        blueMax = is.readUnsignedShort();
        redShift = is.readUnsignedByte();
        greenShift = is.readUnsignedByte();
        blueShift = is.readUnsignedByte();

        byte[] pad = new byte[3];
        is.read(pad);

        byte[] nameBytes = readBytes(is.readInt());
        desktopName = stringFromBytes(nameBytes);
        inNormalProtocol=true;
        readMonitorInfo();
    }

    /**
     * The monitor count is the high byte of a 16-bit field: bytes 02 00 read as 0x0200, and
     * shifting right by 8 gives 2 monitors. Each monitor is four 16-bit values for left, top,
     * right and bottom, each byte-swapped by swap16IfLE. The list is then handed to the activity
     * and the selected monitor applied to vc.
     */
    void readMonitorInfo() throws IOException {
        int len = is.readUnsignedShort();
        len >>= 8;
        final RectF[] monitors = new RectF[len];
        for (int i = 0; i < len; i++) {
            int l = is.readUnsignedShort(), t = is.readUnsignedShort(),
                    r = is.readUnsignedShort(), b = is.readUnsignedShort();
            monitors[i] = new RectF(swap16IfLE(l), swap16IfLE(t), swap16IfLE(r), swap16IfLE(b));
        }
        activityHolder.performActionAndWait(new ActivityHolder.Action(activityHolder) {
            @Override
            public void perform(rdesktop activity) {
                SharedPreferences preferences = PreferenceManager.
                        getDefaultSharedPreferences(activity);
                if (preferences != null) {
                    // The selected monitor and the list are published together under
                    // monitorInfoLock, so a reader holding that lock sees a matching pair.
                    synchronized (options.monitorInfoLock) {
                        int selectedMonitor = OptionsActivity.readIntPreference(
                                preferences, "monitor", 1);
                        options.selectedMonitor = selectedMonitor;
                        options.monitorList = monitors;
                    }
                }
                // This runs even when no preferences are available, so vc is then set to the
                // monitor already stored in options.
                options.setMonitor(vc, options.selectedMonitor);
            }
        });
    }

    /**
     * readMonitorList must match whether the server sends a monitor list at this point, since
     * readMonitorInfo takes those bytes from the stream.
     */
    void setFramebufferSize(int w, int h, boolean readMonitorList) throws IOException {
        framebufferWidth = w;
        framebufferHeight = h;
        if (readMonitorList) {
            readMonitorInfo();
        }
    }
    /**
     * Polls for up to 100 rounds, sleeping 1 ms, then 2 ms and so on up to 50 ms between checks.
     * Rounds 1 to 49 sleep 1225 ms in total and the remaining 51 rounds sleep 50 ms each, so about
     * 3.8 seconds pass before -2 is returned to mean no message arrived. An interrupt is turned
     * into an IOException.
     */
    int readServerMessageType() throws IOException {
        int sleep = 1;
        int iters = 100;
        while (iters-- > 0) {
            if (is.available() > 0) {
                return is.read();
            } else {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    Log.w(Config.TAG, e);
                    throw new IOException(e.toString());
                }
                if (sleep < 50)
                    sleep++;
            }
        }
        return -2;
    }

    /**
     * Skips the padding byte and stores the number of rectangles the caller has to read with
     * readFramebufferUpdateRectHdr.
     */
    void readFramebufferUpdate() throws IOException {
        is.readByte();
        updateNRects = is.readUnsignedShort();
    }

    /**
     * Reads one 12-byte rectangle header into the updateRect fields.
     */
    void readFramebufferUpdateRectHdr() throws IOException {
        updateRectX = is.readUnsignedShort();
        updateRectY = is.readUnsignedShort();
        updateRectW = is.readUnsignedShort();
        updateRectH = is.readUnsignedShort();
        updateRectEncoding = is.readInt();
        if (updateRectEncoding == EncodingZlib ||
                updateRectEncoding == EncodingTight) {
            wereZlibUpdates = true;
        }
        // These two pseudo-encodings return before the bounds check, so their width and height are
        // not tested against the current framebuffer size.
        if (updateRectEncoding == EncodingLastRect ||
                updateRectEncoding == EncodingNewFBSize) {
            return;
        }
        // With a framebuffer 1024 pixels wide, x = 1000 and w = 30 give 1030 > 1024, and an
        // IOException is thrown before any pixel data is read.
        if (updateRectX + updateRectW > framebufferWidth ||
                updateRectY + updateRectH > framebufferHeight) {
            throw new IOException("Framebuffer update rectangle too large: " +
                    updateRectW + "x" + updateRectH + " at (" +
                    updateRectX + "," + updateRectY + ")");
        }
    }

    /**
     * Source position for a CopyRect rectangle; it is read right after that rectangle's header.
     */
    void readCopyRect() throws IOException {
        copyRectSrcX = is.readUnsignedShort();
        copyRectSrcY = is.readUnsignedShort();
    }

    /**
     * Skips three padding bytes, then reads a length-prefixed text decoded as UTF-8.
     */
    String readServerCutText() throws IOException {
        byte[] pad = new byte[3];
        is.read(pad);
        byte[] textBytes = readBytes(is.readInt());
        return stringFromBytes(textBytes);
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192, so the buffer grows only as data really
     * arrives. A length of 0 returns an empty array, a negative length throws, and an early end of
     * stream throws EOFException.
     */
    private byte[] readBytes(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        byte[] chunk = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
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
     * Decodes a length of 1 to 3 bytes. The first two bytes each give 7 bits, and their high bit
     * says another byte follows; a third byte gives 8 more bits, for up to 22 bits in all. Bytes
     * 0x90 0x01 give 0x10 | (1 << 7) = 144.
     */
    int readCompactLen() throws IOException {
        int[] portion = new int[3];
        portion[0] = is.readUnsignedByte();
        int len = portion[0] & 0x7F;
        if ((portion[0] & 0x80) != 0) {
            portion[1] = is.readUnsignedByte();
            len |= (portion[1] & 0x7F) << 7;
            if ((portion[1] & 0x80) != 0) {
                portion[2] = is.readUnsignedByte();
                len |= (portion[2] & 0xFF) << 14;
            }
        }
        return len;
    }

    /**
     * Builds two RGB_565 bitmaps in shapes[0] and shapes[1] from a two-colour cursor. The first
     * bit plane picks between the two colours that were read, with a set bit choosing the second
     * colour. The second plane gives the (255, 0, 255) colour where a bit is set and 0 elsewhere.
     * It always returns true, and an IOException from the stream is thrown on.
     */
    boolean _readCursorShape(int w, int h, Bitmap[] shapes) throws IOException {
        int arraySize = w * h;
        short[] shape = new short[arraySize];

        byte[] bufColors = new byte[6]; // 2-pixel cursor
        is.readFully(bufColors);
        short[] colors = {render.makeRGB16(bufColors[0], bufColors[1], bufColors[2]),
                render.makeRGB16(bufColors[3], bufColors[4], bufColors[5])};

        // Each row is padded to whole bytes: w = 10 gives bytesPerRow 2, one full byte of 8 pixels
        // and rightBit 2 for the last 2 pixels.
        int bytesPerRow = (w + 7) / 8;
        int bytesMaskData = bytesPerRow * h;

        byte mask;
        byte[] mbuf = new byte[bytesMaskData];
        is.readFully(mbuf);

        int x, y, b;

        int offset = 0;

        int rightBit = w % 8;

        for (y = 0; y < h; y++) {
            for (x = 0; x < w / 8; x++) {
                mask = mbuf[y * bytesPerRow + x];
                for (b = 7; b >= 0; b--) {
                    shape[offset++] = colors[(mask >>> b) & 1];
                }
            }
            // After the inner loop x equals w / 8, so this loop reads the high rightBit bits of
            // the row's last byte. When w is a multiple of 8, rightBit is 0 and the loop does not
            // run.
            for (b = 7; b >= 8 - rightBit; b--) {
                shape[offset++] = colors[(mbuf[y * bytesPerRow + x] >>> b) & 1];
            }
        }

        // The second plane has the same size and layout, so mbuf is reused for it.
        is.readFully(mbuf);

        short[] mask_shape = new short[arraySize];
        short transparentColor = render.makeRGB16(255, 0, 255);
        int maskOffset = 0;
        byte maskByte;
        for (y = 0; y < h; y++) {
            for (x = 0; x < w / 8; x++) {
                maskByte = mbuf[y * bytesPerRow + x];
                for (b = 7; b >= 0; b--) {
                    mask_shape[maskOffset++] = (maskByte >>> b & 1) != 0 ? transparentColor : 0;
                }
            }
            for (b = 7; b >= 8 - rightBit; b--) {
                mask_shape[maskOffset++] = ((mbuf[y * bytesPerRow + x] >>> b) & 1) != 0 ? transparentColor : 0;
            }
        }

        ShortBuffer shortbuffer = ShortBuffer.wrap(shape);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        bm.copyPixelsFromBuffer(shortbuffer);

        shapes[0] = bm;

        ShortBuffer mask_shortbuffer = ShortBuffer.wrap(mask_shape);
        Bitmap mask_bm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mask_bm.copyPixelsFromBuffer(mask_shortbuffer);

        shapes[1] = mask_bm;

        return true;
    }
    /**
     * Reused between rich cursor reads and replaced only when a larger size is needed, so its
     * length can be bigger than the current size.
     */
    private byte[] cursorShapeBuffer = null;
    /**
     * Reads w*h*bpp pixel bytes plus a 1-bit-per-pixel mask padded per row. For 32x32 at bpp 4
     * that is 4096 + 4*32 = 4224 bytes. The native converter then fills an ARGB_8888 bitmap; if it
     * reports failure, the bitmap is recycled and null is returned. Zero or negative sizes return
     * null before anything is read from the stream.
     */
    Bitmap readRichCursorShape(int w, int h, int bpp) throws IOException {
        if (w <= 0 || h <= 0) {
            return null;
        }
        int size = w * h * bpp
                + (((w + 7) / 8) * h);
        if (cursorShapeBuffer == null ||
                cursorShapeBuffer.length < size) {
            cursorShapeBuffer = new byte[size];
        }
        is.readFully(cursorShapeBuffer, 0, size);

        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (convertRichCursorShape(cursorShapeBuffer, w, h, bpp, bm)) {
            return bm;
        } else {
            bm.recycle();
            return null;
        }
    }

    private static native boolean convertRichCursorShape(
            byte[] cursorShapeBuffer, int w, int h, int bpp, Bitmap bm);

    /**
     * Builds an ARGB_8888 cursor from two colours and two bit planes. The first colour read
     * becomes colors[1], which is used where the first plane has a set bit; the second colour is
     * used elsewhere. The second plane then sets each pixel's alpha to 0xFF where its bit is set
     * and to 0 where it is clear, whatever alpha makeRGB produced. Zero or negative sizes return
     * null without reading.
     */
    Bitmap readXCursorShape(int w, int h) throws IOException {
        if (w <= 0 || h <= 0) {
            return null;
        }
        int[] colors = new int[] {0x00000000, 0xFF000000};
        int[] buffer = new int[w * h];
        byte[] bufColors = new byte[6]; // 2-pixels cursor
        is.readFully(bufColors);

        colors[1] = render.makeRGB(bufColors[0], bufColors[1], bufColors[2]);
        colors[0] = render.makeRGB(bufColors[3], bufColors[4], bufColors[5]);

        int bytesPerRow = (w + 7) / 8;
        int bytesMaskData = bytesPerRow * h;

        byte mask;
        byte[] mbuf = new byte[bytesMaskData];
        is.readFully(mbuf);

        int x, y, b;
        int rightBit = w % 8;
        int offset = 0;
        for (y = 0; y < h; y++) {
            for (x = 0; x < w / 8; x++) {
                mask = mbuf[y * bytesPerRow + x];
                for (b = 7; b >= 0; b--) {
                    buffer[offset++] = colors[(mask >>> b) & 1];
                }
            }
            for (b = 7; b >= 8 - rightBit; b--) {
                buffer[offset++] = colors[(mbuf[y * bytesPerRow + x] >>> b) & 1];
            }
        }

        is.readFully(mbuf);

        // The bit walk is the same as in the first pass, so offset restarts at 0 to visit the same
        // pixels in the same order.
        offset = 0;
        for (y = 0; y < h; y++) {
            for (x = 0; x < w / 8; x++) {
                mask = mbuf[y * bytesPerRow + x];
                for (b = 7; b >= 0; b--) {
                    if ((mask >>> b & 1) != 0) {
                        buffer[offset++] |= 0xFF000000; // opaque
                    } else {
                        buffer[offset++] &= 0x00FFFFFF; // transparent
                    }
                }
            }
            for (b = 7; b >= 8 - rightBit; b--) {
                if (((mbuf[y * bytesPerRow + x] >>> b) & 1) != 0) {
                    buffer[offset++] |= 0xFF000000; // opaque
                } else {
                    buffer[offset++] &= 0x00FFFFFF; // transparent
                }
            }
        }

        IntBuffer intbuffer = IntBuffer.wrap(buffer);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bm.copyPixelsFromBuffer(intbuffer);

        return bm;
    }

    /**
     * The last area sent by an incremental request that was turned into a full one. Only
     * incremental requests compare against these fields or update them.
     */
    private int prevUpdateRequestX = 0;
    private int prevUpdateRequestY = 0;
    private int prevUpdateRequestWidth = 0;
    private int prevUpdateRequestHeight = 0;

    /**
     * Records the request time on vc when it is present, then encodes the area as big-endian
     * 16-bit values in bytes 2 to 9 after the type and incremental flag; bytes 10 and 11 stay
     * zero. An incremental request for a new area, for example moving from (0,0,800,600) to
     * (0,0,1024,768), is stored and sent as full. Repeating the same area keeps it incremental.
     */
    public void writeFramebufferUpdateRequest(int x, int y, int w, int h,
                                              boolean incremental) throws IOException {
        if (vc != null) {
            vc.lastRequestTime = SystemClock.uptimeMillis();
        }
        // A changed request area is requested in full
        if (incremental && (x != prevUpdateRequestX || y != prevUpdateRequestY ||
                w != prevUpdateRequestWidth || h != prevUpdateRequestHeight)) {
            prevUpdateRequestX = x;
            prevUpdateRequestY = y;
            prevUpdateRequestWidth = w;
            prevUpdateRequestHeight = h;
            incremental = false;
        }
        byte[] output = new byte[12];
        output[0] = (byte) FramebufferUpdateRequest;
        output[1] = (byte) (incremental ? 1 : 0);
        output[2] = (byte) ((x >> 8) & 0xff);
        output[3] = (byte) (x & 0xff);
        output[4] = (byte) ((y >> 8) & 0xff);
        output[5] = (byte) (y & 0xff);
        output[6] = (byte) ((w >> 8) & 0xff);
        output[7] = (byte) (w & 0xff);
        output[8] = (byte) ((h >> 8) & 0xff);
        output[9] = (byte) (h & 0xff);
        write(output);
    }

    /**
     * The float rectangle is cut to ints by cast, so fractions are dropped: a left of 10.9 is sent
     * as 10.
     */
    public void writeFramebufferUpdateRequest(RectF r, boolean incremental) throws IOException {
        writeFramebufferUpdateRequest((int)r.left, (int)r.top, (int)r.width(),
                (int)r.height(), incremental);
    }

    void writeSetPixelFormat(int bitsPerPixel, int depth, boolean bigEndian,
                             boolean trueColour, int redMax, int greenMax, int blueMax,
                             int redShift, int greenShift, int blueShift)
            throws IOException {
        // The 20-byte message puts the 16-bit colour maxima big-endian in bytes 8 to 13 and the
        // shifts in bytes 14 to 16. Bytes 3 and 17 to 19 stay zero.
        byte[] output = new byte[20];
        output[0] = (byte) SetPixelFormat;
        output[4] = (byte) bitsPerPixel;
        output[5] = (byte) depth;
        output[6] = (byte) (bigEndian ? 1 : 0);
        output[7] = (byte) (trueColour ? 1 : 0);
        output[8] = (byte) ((redMax >> 8) & 0xff);
        output[9] = (byte) (redMax & 0xff);
        output[10] = (byte) ((greenMax >> 8) & 0xff);
        output[11] = (byte) (greenMax & 0xff);
        output[12] = (byte) ((blueMax >> 8) & 0xff);
        output[13] = (byte) (blueMax & 0xff);
        output[14] = (byte) redShift;
        output[15] = (byte) greenShift;
        output[16] = (byte) blueShift;
        output[1] = (byte) 7;
        output[2] = (byte) 0x51; // "Q"
        write(output);
    }

    void writeFixColourMapEntries(int firstColour,
                                  int nColours,
                                  int[] red,
                                  int[] green,
                                  int[] blue) throws IOException {
        // Each colour takes 6 bytes, as big-endian 16-bit red, green and blue, after a 6-byte
        // header holding the first index and the count. nColours = 2 gives an 18-byte message, and
        // each array must hold at least nColours entries.
        byte[] output = new byte[nColours * 6 + 6];
        output[0] = (byte) FixColourMapEntries;
        output[2] = (byte) ((firstColour >> 8) & 0xff);
        output[3] = (byte) (firstColour & 0xff);
        output[4] = (byte) ((nColours >> 8) & 0xff);
        output[5] = (byte) (nColours & 0xff);
        for (int i = 0; i < nColours; i++) {
            output[i * 6 + 6] = (byte) ((red[i] >> 8) & 0xff);
            output[i * 6 + 7] = (byte) (red[i] & 0xff);
            output[i * 6 + 8] = (byte) ((green[i] >> 8) & 0xff);
            output[i * 6 + 9] = (byte) (green[i] & 0xff);
            output[i * 6 + 10] = (byte) ((blue[i] >> 8) & 0xff);
            output[i * 6 + 11] = (byte) (blue[i] & 0xff);
        }
        write(output);
    }

    /**
     * Only the first len entries of encs are sent, each as 4 big-endian bytes. EncodingTight
     * becomes 00 00 00 07 and EncodingCompressLevel0 becomes FF FF FF 00.
     */
    void writeSetEncodings(int[] encs, int len) throws IOException {
        byte[] output = new byte[4 * len + 4];
        output[0] = (byte) SetEncodings;
        output[2] = (byte) ((len >> 8) & 0xff);
        output[3] = (byte) (len & 0xff);
        for (int i = 0; i < len; i++) {
            output[4 + 4 * i] = (byte) ((encs[i] >> 24) & 0xff);
            output[5 + 4 * i] = (byte) ((encs[i] >> 16) & 0xff);
            output[6 + 4 * i] = (byte) ((encs[i] >> 8) & 0xff);
            output[7 + 4 * i] = (byte) (encs[i] & 0xff);
        }
        write(output);
    }

    void writeClientCutText(String text) throws IOException {
        // The length field counts encoded bytes, not characters, so a text with multi-byte
        // characters has a length larger than text.length(). getBytes uses the platform default
        // charset.
        byte[] b = text.getBytes();
        int len = b.length;
        byte[] output = new byte[8 + len];
        output[0] = (byte) ClientCutText;
        output[4] = (byte) ((len >> 24) & 0xff);
        output[5] = (byte) ((len >> 16) & 0xff);
        output[6] = (byte) ((len >> 8) & 0xff);
        output[7] = (byte) (len & 0xff);
        System.arraycopy(b, 0, output, 8, len);
        write(output);
    }

    /**
     * A pressed button is always sent as the left button; false sends a mask of 0, meaning no
     * button held.
     */
    private void preparePointerEvent(int x, int y, boolean btn) {
        preparePointerEvent(x, y, btn ? LEFT_MOUSE_BUTTON : (byte) 0);
    }
    /**
     * Appends a 6-byte pointer message at eventBufLen: type, button mask, then x and y as
     * big-endian 16-bit values.
     */
    private void preparePointerEvent(int x, int y, byte mask) {
        eventBuf[eventBufLen++] = PointerEvent;
        eventBuf[eventBufLen++] = mask;
        eventBuf[eventBufLen++] = (byte) ((x >> 8) & 0xff);
        eventBuf[eventBufLen++] = (byte) (x & 0xff);
        eventBuf[eventBufLen++] = (byte) ((y >> 8) & 0xff);
        eventBuf[eventBufLen++] = (byte) (y & 0xff);
    }

    /**
     * Shared build buffer for pointer and key messages. The pointer writers lock on it while they
     * reset eventBufLen, prepare the message and send it.
     */
    private byte[] eventBuf = new byte[72];
    private int pointerMask = 0;

    void writePointerEvent(int x, int y, boolean btn) throws IOException {
        synchronized (eventBuf) {
            eventBufLen = 0;
            preparePointerEvent(x, y, btn);
            write(eventBuf, 0, eventBufLen);
        }
    }

    void writePointerEvent(int x, int y) throws IOException {
        writePointerEvent(x, y, false);
    }

    /**
     * Sends one batch: modifier key presses from metaState, a left-button press and release at the
     * same point, then the matching modifier releases. Skipping the modifiers when metaState is -1
     * keeps unknown state from sending stray keys.
     */
    void writeMouseClickEvent(int x, int y) throws IOException {
        synchronized (eventBuf) {
            eventBufLen = 0;
            int oldMeta = metaState;

            if (oldMeta != -1 /* ANDROID_META_UNKNOWN */) {
                prepareModifierKeyEvents(oldMeta, true);
            }
            preparePointerEvent(x, y, LEFT_MOUSE_BUTTON);

            preparePointerEvent(x, y, false);
            if (oldMeta != -1) {
                prepareModifierKeyEvents(oldMeta, false);
            }
            write(eventBuf, 0, eventBufLen);
        }
    }

    /**
     * Two press-and-release pairs go out in a single write, so no other message can fall between
     * the two clicks.
     */
    void writeMouseDoubleClickEvent(int x, int y) throws IOException {
        synchronized (eventBuf) {
            eventBufLen = 0;

            preparePointerEvent(x, y, LEFT_MOUSE_BUTTON);
            preparePointerEvent(x, y, false);
            preparePointerEvent(x, y, LEFT_MOUSE_BUTTON);
            preparePointerEvent(x, y, false);
            write(eventBuf, 0, eventBufLen);
        }
    }

    void writeRightMouseClickEvent(int x, int y) throws IOException {
        synchronized (eventBuf) {
            eventBufLen = 0;

            preparePointerEvent(x, y, RIGHT_MOUSE_BUTTON);
            preparePointerEvent(x, y, false);
            write(eventBuf, 0, eventBufLen);
        }
    }

    /**
     * Button mask bits for pointer messages: 1 for the left button and 4 for the right.
     */
    private static final byte LEFT_MOUSE_BUTTON = 1;
    private static final byte RIGHT_MOUSE_BUTTON = 4;

    /**
     * Turns an Android key event into characters or a keysym and passes both to the private
     * writeKeyEvent. Ctrl+Alt held in metaState with key code 0xFFFF sends the Ctrl-Alt-Del
     * message instead. A single character above 127 is not sent on key down. On key up it becomes
     * a character event, so the private overload types it with the Alt and keypad-digit sequence.
     */
    void writeKeyEvent(KeyEvent evt) throws IOException {
        int keyCode = evt.getKeyCode();
        char[] chars = null;
        boolean sendKeyStrokes = true;

        if (keyCode == 0 && evt.getAction() == KeyEvent.ACTION_MULTIPLE) {
            // Multiple characters sent as a "key event"
            String str = evt.getCharacters();
            if (str != null) {
                chars = str.toCharArray();
            }
        } else {
            // The event's own meta state is joined with the Shift bits of metaState; when
            // metaState is -1, none are added.
            int meta = evt.getMetaState() | (metaState == -1 /* ANDROID_META_UNKNOWN */ ? 0 : metaState & (KEY_MOD_LEFT_SHIFT | KEY_MOD_RIGHT_SHIFT));
            if (evt.getKeyCode() == 0xFFFF && (metaState & (KEY_MOD_LEFT_ALT | KEY_MOD_RIGHT_ALT)) != 0
                    && (metaState & (KEY_MOD_LEFT_CTRL | KEY_MOD_RIGHT_CTRL)) != 0) {
                writeCtrlAltDel();
                sendKeyStrokes = false;
            } else {
                int uchar = evt.getUnicodeChar(meta);
                if (uchar != 0) {
                    // Code points above 0xFFFF become a surrogate pair. A value Character.toChars
                    // rejects is sent as '?'.
                    if (uchar > 0xffff) {
                        try {
                            chars = Character.toChars(uchar);
                        } catch (IllegalArgumentException e) {
                            chars = new char[] { '?' };
                        }
                    } else {
                        char c = (char) uchar;
                        if (((meta & (KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON)) != 0)) {
                            // With Shift held, send lower case letters as upper case
                            if (c >= 'a' && c <= 'z') {
                                c = (char) (c - 0x20);
                            }
                        }
                        chars = new char[] { c };
                    }
                }
            }
        }
        if (sendKeyStrokes) {
            if (chars != null && chars.length == 1 && chars[0] > 127) {
                // Bizzare characters, simulate them by key events,
                // only on ACTION_UP
                if (evt.getAction() == KeyEvent.ACTION_DOWN) {
                    return;
                } else if (evt.getAction() == KeyEvent.ACTION_UP) {
                    // This constructor makes an ACTION_MULTIPLE event with key code 0, which sends
                    // the character down the Alt-digit path of the private writeKeyEvent.
                    evt = new KeyEvent(evt.getEventTime(), String.valueOf(chars),
                            evt.getDeviceId(), 0);
                }
                chars[0] = unicode2ansi(chars[0]);
            }
            writeKeyEvent(chars, evt);
        }
    }

    private char unicode2ansi(char x) {
        if (x == '\u03c0') {
            return '\u00b6';
        } else if (x == '\u2022') {
            return '\u0095';
        } else if (x == '\u20ac') {
            return '\u0080';
        } else if (x == '\u2122') {
            return '\u0099';
        } else if (x == '\uffe6') {
            return '\\';
        }
        return x;
    }

    /**
     * Three cases. An event with no characters is only logged. ACTION_MULTIPLE types each
     * character: ASCII as plain key down and up, and codes 128 to 255 by holding the keysym 0xffe9
     * while typing "0" plus the decimal code as keypad keysyms. Any other event sends one keysym,
     * wrapped in modifier key events, where a mapped key code overrides the character.
     */
    private void writeKeyEvent(char[] keyChars, KeyEvent evt) throws IOException {
        int keyCode = evt.getKeyCode();
        int action = evt.getAction();
        if ((keyCode == 0 || action == KeyEvent.ACTION_MULTIPLE) && (keyChars == null || keyChars.length == 0)) {
            Log.d(Config.TAG, " -- unknown key pressed (no chars)");
        } else if (action == KeyEvent.ACTION_MULTIPLE) {
            long time = evt.getEventTime();
            boolean isAnsi = true;
            for (char c : keyChars) {
                // A single character above 0xFF, or a surrogate, sends nothing at all for the
                // whole string; the characters are only logged.
                if ((c < 0) || (c > 0xFF) ||
                        Character.isHighSurrogate(c)) {
                    isAnsi = false;
                    break;
                }
            }
            if (isAnsi) {
                // Key code 0xffe9 is passed through as the Alt_L keysym
                KeyEvent down = new KeyEvent(time, time, KeyEvent.ACTION_DOWN, 0xffe9, 0, 0, evt.getDeviceId(), 0);
                KeyEvent up = KeyEvent.changeAction(down, KeyEvent.ACTION_UP);
                KeyEvent simpleKeyDown = new KeyEvent(time, "", evt.getDeviceId(), 0);
                char [] c = new char [1];
                for (int i = 0; i < keyChars.length; i++) {
                    c[0] = keyChars[i];
                    if (c[0] > 127) {
                        // metaState is set to -1 while the sequence runs, so the nested calls add
                        // no modifier events, and finally restores it even when a write fails. For
                        // code 128 the digits "0128" become keysyms 0xffb0, 0xffb1, 0xffb2 and
                        // 0xffb8.
                        int meta = metaState;
                        metaState = -1;
                        try {
                            writeKeyEvent(null, down);
                            String digits = "0" + Integer.toString(c[0]);
                            for (int n = 0; n < digits.length(); n++) {
                                c[0] = digits.charAt(n);
                                c[0] += 0xff80; // Numbers 0-9 become 0xffb0-0xffb9
                                writeKeyEvent(c, KeyEvent.changeAction(simpleKeyDown, KeyEvent.ACTION_DOWN));
                                writeKeyEvent(c, KeyEvent.changeAction(simpleKeyDown, KeyEvent.ACTION_UP));
                            }
                            writeKeyEvent(null, up);
                        } finally {
                            metaState = meta;
                        }
                    } else {
                        writeKeyEvent(c, KeyEvent.changeAction(simpleKeyDown, KeyEvent.ACTION_DOWN));
                        writeKeyEvent(c, KeyEvent.changeAction(simpleKeyDown, KeyEvent.ACTION_UP));
                    }
                }
            } else {
                StringBuffer b = new StringBuffer();
                for (char c: keyChars) {
                    b.append(" 0x");
                    b.append(Integer.toHexString(c));
                }
                Log.d(Config.TAG, " -- will cut & paste: " + b.toString());
            }
        } else {
            // A single character is used as its keysym first, then the key-code checks below
            // replace it for known control keys. Key codes from 0xF000 to 0xFFFF pass through as
            // keysyms themselves, which is how the 0xffe9 event from the Alt path gets sent.
            int keysym = -1;
            if (keyChars != null && keyChars.length == 1) {
                keysym = keyChars[0] & 0xffff;
            }

            if (keyCode == KeyEvent.KEYCODE_F1) {
                keysym = 0xffbe;
            } else if (keyCode == KeyEvent.KEYCODE_F2) {
                keysym = 0xffbf;
            } else if (keyCode == KeyEvent.KEYCODE_F3) {
                keysym = 0xffc0;
            } else if (keyCode == KeyEvent.KEYCODE_F4) {
                keysym = 0xffc1;
            } else if (keyCode == KeyEvent.KEYCODE_F5) {
                keysym = 0xffc2;
            } else if (keyCode == KeyEvent.KEYCODE_F6) {
                keysym = 0xffc3;
            } else if (keyCode == KeyEvent.KEYCODE_F7) {
                keysym = 0xffc4;
            } else if (keyCode == KeyEvent.KEYCODE_F8) {
                keysym = 0xffc5;
            } else if (keyCode == KeyEvent.KEYCODE_F9) {
                keysym = 0xffc6;
            } else if (keyCode == KeyEvent.KEYCODE_F10) {
                keysym = 0xffc7;
            } else if (keyCode == KeyEvent.KEYCODE_F11) {
                keysym = 0xffc8;
            } else if (keyCode == KeyEvent.KEYCODE_F12) {
                keysym = 0xffc9;
            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                keysym = 0xff08; // VNC Backspace
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                keysym = 0xff0d; // VNC Return
            } else if (keyCode == KeyEvent.KEYCODE_TAB ) {
                keysym = 0xFF09; // VNC TAB
            } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
                keysym = 0xFF1B; // VNC Escape
            } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                keysym = 0xFF55; // VNC Page Up
            } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                keysym = 0xFF56; // VNC Page Down
            } else if (keyCode == KeyEvent.KEYCODE_INSERT) {
                keysym = 0xFF63; // VNC Insert
            } else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                keysym = 0xFFFF; // VNC Delete
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                keysym = 0xFF52; // VNC arrowup
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                keysym = 0xFF54; // VNC arrowdown
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                keysym = 0xFF51; // VNC arrowleft
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                keysym = 0xFF53; // VNC arrowright
            } else if (keyCode >= 0xF000 && keyCode <= 0xFFFF) {
                keysym = keyCode; // Key codes in this range are sent as keysyms
            }

            if (keysym == -1) {
                Log.d(Config.TAG, " -- unknown control key: 0x" + Integer.toHexString(keyCode));
                return;
            }
            int meta = metaState;
            // With Config.domobile set, upper-case letters and the listed shifted symbols get left
            // Shift added when no Shift bit is present. For 'A' with meta 0 this gives 0x40, so a
            // Shift press is sent before the key and a Shift release after it.
            if (Config.domobile && ((keysym >= 'A' && keysym <= 'Z') ||
                    "~!@#$%^&*()_+".indexOf(keysym) != -1)  &&
                        (meta & (KEY_MOD_LEFT_SHIFT | KEY_MOD_RIGHT_SHIFT)) == 0) {
                meta |= KEY_MOD_LEFT_SHIFT;
            }
            // Only the keysym 0xffc7, which KEYCODE_F10 maps to, has its modifier releases held
            // back and sent separately.
            boolean dumpModifiers = (keysym == 0xffc7);

            eventBufLen = 0;
            // Modifiers go down before the key on press and come up after the key on release, so
            // the host sees the key while the modifiers are held. On a press the batch is
            // modifiers then key; on a release it is key then modifiers.
            if (action == KeyEvent.ACTION_DOWN) {
                prepareModifierKeyEvents(evt, meta);
            }
            prepareKeyEvent(keysym, action == KeyEvent.ACTION_DOWN);
            if (action != KeyEvent.ACTION_DOWN && !dumpModifiers) {
                prepareModifierKeyEvents(evt, meta);
            }
            write(eventBuf, 0, eventBufLen);

            // For keysym 0xffc7 the key release goes out first. After a 500 ms pause the modifier
            // releases are sent as their own write, and only if there are any.
            if (action != KeyEvent.ACTION_DOWN && dumpModifiers) {
                // Send the modifier releases separately, after a delay
                eventBufLen = 0;
                prepareModifierKeyEvents(evt, meta);
                if (eventBufLen > 0) {
                    os.flush();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.w(Config.TAG, e);
                    }
                    write(eventBuf, 0, eventBufLen);
                }
            }
        }
    }

    /**
     * Appends an 8-byte key message at eventBufLen: type, down flag, two zero bytes and the keysym
     * as a big-endian 32-bit value. 0xff0d down gives 04 01 00 00 00 00 FF 0D.
     */
    private void prepareKeyEvent(int keysym, boolean down) throws IOException {
        Log.d(Config.TAG, "prepareKeyEvent: 0x" + Integer.toHexString(keysym) + " " +
                (down ? "down" : "up"));
        eventBuf[eventBufLen++] = KeyboardEvent;
        eventBuf[eventBufLen++] = (byte) (down ? 1 : 0);
        eventBuf[eventBufLen++] = 0;
        eventBuf[eventBufLen++] = 0;
        eventBuf[eventBufLen++] = (byte) ((keysym >> 24) & 0xff);
        eventBuf[eventBufLen++] = (byte) ((keysym >> 16) & 0xff);
        eventBuf[eventBufLen++] = (byte) ((keysym >> 8) & 0xff);
        eventBuf[eventBufLen++] = (byte) (keysym & 0xff);
    }

    private void prepareModifierKeyEvents(KeyEvent evt) throws IOException {
        prepareModifierKeyEvents(evt, metaState);
    }
    /**
     * Nothing is prepared when meta is -1. For key codes in the letter or digit ranges, or from
     * 0xFF00 to 0xFFFF, the event's own meta state is added. The press or release direction comes
     * from the event's action.
     */
    private void prepareModifierKeyEvents(KeyEvent evt, int meta) throws IOException {
        if (meta == -1 /* ANDROID_META_UNKNOWN */) {
            return;
        }
        int keyCode = evt.getKeyCode();
        boolean mixedCaseChars =
                (keyCode >= 'a' && keyCode <= 'z') ||
                (keyCode >= 'A' && keyCode <= 'Z') ||
                (keyCode >= '0' && keyCode <= '9') ||
                (keyCode >= 0xFF00 && keyCode <= 0xFFFF);
        if (mixedCaseChars) {
            meta |= evt.getMetaState();
        }
        prepareModifierKeyEvents(meta, evt.getAction() == KeyEvent.ACTION_DOWN);
    }

    /**
     * Each modifier bit set after correctModifiers adds one key message in a fixed order: Alt,
     * Shift, Ctrl, Win, left before right. All 8 bits set would append 64 bytes to eventBuf.
     */
    private void prepareModifierKeyEvents(int meta, boolean down) throws IOException {
        int modifiers = correctModifiers(meta);
        if ((modifiers & KEY_MOD_LEFT_ALT) == KEY_MOD_LEFT_ALT) {
            prepareKeyEvent(0xffe9, down);
        }
        if ((modifiers & KEY_MOD_RIGHT_ALT) == KEY_MOD_RIGHT_ALT) {
            prepareKeyEvent(0xffea, down);
        }
        if ((modifiers & KEY_MOD_LEFT_SHIFT) == KEY_MOD_LEFT_SHIFT) {
            prepareKeyEvent(0xffe1, down);
        }
        if ((modifiers & KEY_MOD_RIGHT_SHIFT) == KEY_MOD_RIGHT_SHIFT) {
            prepareKeyEvent(0xffe2, down);
        }
        if ((modifiers & KEY_MOD_LEFT_CTRL) == KEY_MOD_LEFT_CTRL) {
            prepareKeyEvent(0xffe3, down);
        }
        if ((modifiers & KEY_MOD_RIGHT_CTRL) == KEY_MOD_RIGHT_CTRL) {
            prepareKeyEvent(0xffe4, down);
        }
        if ((modifiers & KEY_MOD_LEFT_WIN) == KEY_MOD_LEFT_WIN) {
            prepareKeyEvent(0xffe7, down);
        }
        if ((modifiers & KEY_MOD_RIGHT_WIN) == KEY_MOD_RIGHT_WIN) {
            prepareKeyEvent(0xffe8, down);
        }
    }

    /**
     * Joins the names of the set bits with '+' and drops the leading '+'. KEY_MOD_LEFT_ALT |
     * KEY_MOD_LEFT_CTRL gives "AltL+CtrlL", and 0 gives "(no modifiers)".
     */
    String decodeModifiers(int modifiers) {
        StringBuffer res = new StringBuffer();
        if ((modifiers & KEY_MOD_LEFT_ALT) != 0) {
            res.append("+AltL");
        }
        if ((modifiers & KEY_MOD_RIGHT_ALT) != 0) {
            res.append("+AltR");
        }
        if ((modifiers & KEY_MOD_LEFT_SHIFT) != 0) {
            res.append("+ShiftL");
        }
        if ((modifiers & KEY_MOD_RIGHT_SHIFT) != 0) {
            res.append("+ShiftR");
        }
        if ((modifiers & KEY_MOD_LEFT_CTRL) != 0) {
            res.append("+CtrlL");
        }
        if ((modifiers & KEY_MOD_RIGHT_CTRL) != 0) {
            res.append("+CtrlR");
        }
        if ((modifiers & KEY_MOD_LEFT_WIN) != 0) {
            res.append("+WinL");
        }
        if ((modifiers & KEY_MOD_RIGHT_WIN) != 0) {
            res.append("+WinR");
        }
        if ((modifiers & KEY_MOD_CAPS) != 0) {
            res.append("+CAPS");
        }
        if (res.length() == 0) {
        	res.append("(no modifiers)");
        } else {
        	res.delete(0, 1);
        }
        return res.toString();
    }

    /**
     * Decodes server text as UTF-8. Malformed bytes do not throw here: String replaces them with
     * the replacement character.
     */
    private static String stringFromBytes(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.w(Config.TAG, e);
            return "(stringFromBytes failed)";
        }
    }

    /**
     * Only adds the left-side flag when Alt or Shift is set without a side; all other bits pass
     * through unchanged.
     */
    private int correctModifiers(int oldMeta) {
        int newMeta = oldMeta;
        // Alt without a side flag is treated as left Alt
        if ((newMeta & (KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON))
                == KeyEvent.META_ALT_ON) {
            newMeta |= KeyEvent.META_ALT_LEFT_ON;
        }
        // Shift without a side flag is treated as left Shift
        if ((newMeta & (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON))
                == KeyEvent.META_SHIFT_ON) {
            newMeta |= KeyEvent.META_SHIFT_LEFT_ON;
        }

        return newMeta;
    }

    /**
     * Returns an empty string for every action.
     */
    static private String decodeAction(int action) {
        return "";
    }

    /**
     * Swaps the two low bytes on every call: 0x1234 becomes 0x3412. Bits above 16 are dropped
     * first.
     */
    static private int swap16IfLE(int s) {
        int i = (s & 0xFFFF);
        return (i << 8 | i >> 8) & 0xFFFF;
    }

    /**
     * Each modifier is a separate bit, so several can be combined in metaState and tested with
     * masks. These values are the ones prepareModifierKeyEvents and decodeModifiers check.
     */
    public static final int
            KEY_MOD_RIGHT_ALT = 0x800,
            KEY_MOD_LEFT_ALT = 0x400,
            KEY_MOD_RIGHT_SHIFT = 0x80,
            KEY_MOD_LEFT_SHIFT = 0x40,
            KEY_MOD_RIGHT_CTRL = 0x200,
            KEY_MOD_LEFT_CTRL = 0x100,
            KEY_MOD_RIGHT_WIN = 0x2000,
            KEY_MOD_LEFT_WIN = 0x1000,
            KEY_MOD_CAPS = 0x4000,
            KEY_MOD_SCROLL_LOCK = 0x8000;

}
