/*
 * Shows a remote desktop and turns Android touch gestures into remote pointer and key input over
 * the comctrl connection. connectAndAuthenticate does the handshake and login.
 * doProtocolInitialisation sends the client's pixel format and encodings. processNormalProtocol
 * then blocks in the message loop while a helper thread sends periodic update requests. Tight,
 * fill and JPEG rectangles are decoded into pixelsSource arrays or bitmaps and handed to glView.
 * The shared scaleMatrix maps framebuffer coordinates to view coordinates; gesture callbacks
 * change it under redrawSync, and the cursor fields are kept in framebuffer units.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.crypt.RSAAlgorithm;
import com.dorlatec.iitgo.crypt.RSAPublicKey;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;

/**
 * A Drawable whose intrinsic size is the local view size held in desktopWidth and desktopHeight.
 * Its own draw(Canvas) paints nothing; frames come from callDraw or from glView.
 */
class render extends Drawable
{
	public static final int KBD_STATE_OFF = 0;
	public static final int KBD_STATE_BUILTIN = 1;
	public static final int KBD_STATE_MORE = 2;
	public static final int KBD_STATE_THIRD = 3;
	public static final boolean SURFACE_DRAWING_MODE = true;
	static final boolean OPENGL_DRAWING_MODE = true;
	private static final boolean SURFACE_DRAWING = true;
	private static final int DEBUG = 0;
	/**
	 * Delay passed to postRedraw after most framebuffer changes, as opposed to 0 for
	 * gesture-driven redraws.
	 */
	static final int REDRAW_TIMEOUT = 50;
	private static final int SCROLL_TIMEOUT = 10;
	private static final int TURBO_SCROLL_TIMEOUT = 1;
	private static final float MAX_SCALE = 5f;
	private static final int  VER_SCREEN_SCROLL = 30;
	private static final int  HOR_SCREEN_SCROLL = 30;
	private static final int  STEP_SCREEN_SCROLL = 3;
	private static final int  VER_SCREEN_TURBO_SCROLL = 15;
	private static final int  HOR_SCREEN_TURBO_SCROLL = 15;
	private static final int  STEP_SCREEN_TURBO_SCROLL = 10;
	/**
	 * Both periods are in SystemClock.uptimeMillis units. The update-request thread compares them
	 * against lastRequestTime and lastUpdateTime.
	 */
	private static final int  INCREMENTAL_UPDATE_PERIOD = 3000;
	private static final int  FULL_UPDATE_PERIOD = 20000;
	static final int tightZlibBufferSize = 512;
	/**
	 * Marker instances with no state, told apart by identity only.
	 */
	private static final class ScrollingMode {
		public static final ScrollingMode NO_SCROLLING = new ScrollingMode();
		public static final ScrollingMode NORMAL = new ScrollingMode();
		public static final ScrollingMode TURBO = new ScrollingMode();	
	}
	
	/**
	 * Screen density factor, read from the display metrics in the constructor.
	 */
	public static float deviceDensity;
	
	GestureDetector gestureDetector;
	DraggingGestureDetector draggingGestureDetector;
	ScaleGestureDetector scaleGestureDetector;
	/**
	 * Set by onScale and cleared by the next pointer-up. It decides whether lifting a second
	 * finger counts as a right click or as the end of a pinch.
	 */
	public static boolean didScale = false;
	/**
	 * Modes passed to reinit. MODE_INIT rebuilds scaleMatrix, MODE_ZOOM zooms to 1.5 at the
	 * cursor, and MODE_FIT fits the monitor. The other modes only re-clamp the current view.
	 */
	static class RenderMode {
		public static final int MODE_NONE = 0;
		public static final int MODE_SHIFT = 1;
		public static final int MODE_FIT = 2;
		public static final int MODE_ZOOM = 3;
		public static final int MODE_INIT = 4;
		public static final int MODE_SHIFT_BOXED = 5;
	}

	private static final int MAX_BUFFER_CNT = 5;

	/**
	 * Smallest zoom factor at which the monitor still fills the view along its tighter axis.
	 * reinit recomputes it and onScaleEnd enforces it.
	 */
	private float  minScale = 1.0f;

	private Bitmap cursorShape;

	ActivityHolder activityHolder;
	/**
	 * The selected monitor's rectangle in framebuffer coordinates. It is the region sent in update
	 * requests and the area scaleMatrix keeps positioned inside the view.
	 */
	RectF monitorBounds;
	private int desktopX;
	private int desktopY;
	int desktopWidth;
	int desktopHeight;
	comctrl rfb;
	Options options;
	/**
	 * Bitmap the size of the whole framebuffer, used by draw and as both source and target of
	 * CopyRect. It is replaced only while holding memImageSync.
	 */
	Bitmap memImage;
	animatedMemoryImageSource amis = null;
	/**
	 * When true, each rectangle handler only marks itself dirty, and one redraw is posted after
	 * the whole FramebufferUpdate instead of one per rectangle.
	 */
	boolean slowSpeedBooster = false;
	boolean needRedraw = false;
	Canvas memGraphics;
	int bytesPixel; /* Number of bytes per pixel: 1, 2, 3 or 4 (change with
	              setPixelFormat) */
	private boolean initialized = false;

	/**
	 * Maps framebuffer points to view points. Pans and zooms are applied with postTranslate and
	 * postScale, and the inverse maps touches back to the desktop.
	 */
	Matrix scaleMatrix = new Matrix();
	int[] pixels32;
	short[]  pixels16;
	/**
	 * Supplies the per-rectangle pixel arrays and the bitmap built from them.
	 * updateFramebufferSize recreates it whenever the pixel size may have changed.
	 */
	animatedMemoryImageSource pixelsSource;
	static final Rect EMPTY_RECT = new Rect();
	private Paint scalePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	
	/**
	 * Guards replacing memImage and memGraphics and drawing them, so a frame never uses a bitmap
	 * that is being swapped or recycled.
	 */
	private Object memImageSync = new Object();	
	
	private Rect destRect = new Rect();
	
	/**
	 * Framebuffer-space areas covered by the local cursor and the host cursor. Cursor handlers
	 * mark them dirty before and after a change.
	 */
	private Rect localCursorRect = new Rect();
	private Rect hostCursorRect = new Rect();
	private RectF drawClipRect = new RectF();

	byte[] zlibBuf;
	Inflater zlibInflater;
	int zlibBufLen = 0;
	/**
	 * Four zlib streams selected by the low two bits of the Tight subencoding. Each keeps its
	 * dictionary across rectangles until the server asks for a reset, so a new array is made for
	 * every connection.
	 */
	Inflater[] tightInflaters;
	/**
	 * Buffer for compressed Tight data. handleTightRect grows it on demand, never below 8192
	 * bytes.
	 */
	byte[] zlibDataBuf = new byte[3000];
	/**
	 * Buffer for inflated Tight data, grown to the current rectangle's dataSize when it is
	 * smaller.
	 */
	byte[] dataBuf = new byte[10000];
	int[] taskCnt = {0};
	private SparseArray<byte[]> jpegBufferList = new SparseArray<>();
	private int maxBufferCnt = 0;
	private long maxJpegSize = 0;
	private byte[] jpegDecodingTemp = new byte[16384];
	/**
	 * JPEG rectangles decode to RGB565 and reuse one scratch buffer for every decode.
	 */
	private BitmapFactory.Options jpegDecodingOptions = new BitmapFactory.Options() {{
		inPreferredConfig = Bitmap.Config.RGB_565;
		inTempStorage = jpegDecodingTemp;
	}};

	/**
	 * Callback waiting for the first sign of a live session: a framebuffer size update or a
	 * user-switch message. It is read and cleared under this object's monitor so it runs only
	 * once.
	 */
	private Runnable onConnect = null;
	private Object protocolSync = new Object();
	private Thread protocolThread = null;

	/**
	 * Sends the pixel format first, which also rebuilds the pixel buffers, then fits the view. The
	 * monitor is chosen only on the first call. Input enabling is reapplied every time.
	 */
	void init() throws IOException
	{
		this.setPixelFormat();
		if (!initialized) {
			options.setMonitor(this, options.selectedMonitor);
			reinit(RenderMode.MODE_SHIFT_BOXED);
		}
		else
			reinit(RenderMode.MODE_SHIFT_BOXED);
		this.enableInput(options.inputEnabled);
		initialized = true;
	}
	
	private int cursorW = 0;
	private int cursorH = 0;
	/**
	 * Local cursor position in framebuffer coordinates. The hotspot is drawn here, and clicks are
	 * sent here.
	 */
	float cursorX = 0;
	float cursorY = 0;

	@Override
	public int getIntrinsicWidth() {
		return desktopWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return desktopHeight;
	}
	
	boolean bConnected = false;
	/**
	 * Returns 0 on success. Returns -1, -2 or -101 after showing a message for refusals the user
	 * should see. Throws for protocol or authentication failures. Any earlier connection is closed
	 * first, and an empty or null password returns -1 before any socket is opened.
	 */
	int connectAndAuthenticate(rdesktop viewer, String user, String pass, boolean bSkipSharedQuestion)
	throws Exception
	{
		if (this.rfb != null)
		{
			this.rfb.close();
			this.rfb = null;
		}
		// Fresh zlib streams for the new connection, because Tight streams continue from the
		// previous rectangle's state.
		this.tightInflaters = new Inflater[4];

		if (pass == null || pass.length() == 0) {
			return -1;
		}
		try {
			this.rfb = new comctrl(activityHolder, this);
		} catch (IOException e) {
			Log.d(Config.TAG, "connectAndAuthenticate: Cannot connect to RFB server");
			throw new Exception("Cannot connect to RFB server: " + e.toString());
		}
		// Read the server protocol version
		int auth = rfb.readVersionMsg();

		// Any nonzero version result stops the login. Only -101 returns quietly; every other value
		// shows a message and throws.
		if (auth != 0)
		{
			if (auth == -101) // A connection exists already
			{
				MessageBox.showMessageDialog(MessageBox.MB_OK, activityHolder.getResources().getString(R.string.err_another_user), activityHolder);
				return auth;
			}
			MessageBox.showMessageDialog(MessageBox.MB_OK, activityHolder.getResources().getString(R.string.err_unable_to_connect), activityHolder);
			throw new Exception("Init failed- " + auth);
		}

		// After the reply, the server sends one challenge byte. Only the two accepted values
		// continue; anything else aborts.
		rfb.writeVersionMsg(1);
		byte challenge = rfb.is.readByte();
		if (challenge != 10 && challenge != 20)
		{
			throw new Exception("Init failed");
		}
		// The user name goes out as a length-prefixed byte string. For example "bob" becomes
		// {3,'b','o','b'}. The length is cast to a byte, so only its low 8 bits are sent for names
		// over 255 bytes, and the bytes use the platform default charset.
		byte[]  UserName = user.getBytes();
		byte[] UserNameByte = new byte[UserName.length + 1];

		{
			int j = 0;
			UserNameByte[0] = (byte) UserName.length;
			for (int i = 1; i <= UserName.length; i++)
			{
				UserNameByte[i] = UserName[j];
				j++;
			}
		}

 		 rfb.write(UserNameByte);

		 int verifyMSG = rfb.readServerMask();

		 // A missing user returns -2, the same code used when the user declines shared use.
		 if (verifyMSG == comctrl.rfbNoSuchUser) {
			 MessageBox.showMessageDialog(MessageBox.MB_OK, activityHolder.getResources().getString(R.string.err_not_set_up), activityHolder);
			 return -2;
		 }

			 switch (verifyMSG)
			 {
			 case comctrl.rfbFeatureDisabled: {
				 MessageBox.showMessageDialog(MessageBox.MB_OK, activityHolder.getResources().getString(R.string.err_not_enabled), activityHolder);
				 return -1;
			 }
			 case comctrl.rfbFeatureInExclusiveUse: {
				 MessageBox.showMessageDialog(MessageBox.MB_OK, activityHolder.getResources().getString(R.string.err_exclusive), activityHolder);
				 return -1;
			 }
			 // Shared use asks the user unless bSkipSharedQuestion is set. Answering no returns
			 // -2. Answering yes turns sound off and sets the options screen's sound checkbox
			 // state to -1 before going on.
			 case comctrl.rfbFeatureInSharedUse: {
				 if (!bSkipSharedQuestion) {
					 int response =
							 MessageBox.showMessageDialog(MessageBox.MB_YESNO, activityHolder.getResources().getString(R.string.err_shared), activityHolder);
					 if (response == MessageBox.MB_IDNO)
					 {
						 return -2;
					 }
					 options.soundEnabled = false;
					 OptionsActivity.soundCheckboxEnabled = -1;
				 }
				 break;
			 }

			 default:
				 break;
			 }


			// The authentication scheme decides the rest. NoAuth succeeds at once, VncAuth sends
			// an RSA-encrypted password, and scheme 3 reports the account as not set up.
			int auth_type = rfb.readAuthScheme();

			switch (auth_type) {

			case comctrl.NoAuth:
				return 0;

			case comctrl.VncAuth: {
				// Read the server's RSA public key
				int modulus_size = rfb.is.readUnsignedByte();
				byte[] modulus = new byte[modulus_size];
				rfb.is.read(modulus);
				int exp_size = rfb.is.readUnsignedByte();
				byte[] exponent = new byte[exp_size];
				rfb.is.read(exponent);

				// MD5 is passed to the RSA encryptor. It stays null if the platform cannot provide
				// it, and the failure is only logged.
				MessageDigest md5 = null;

				try {
					md5 = MessageDigest.getInstance("MD5");

				} catch (Exception e) {
					Log.w(Config.TAG, e);
				}


				byte[] encrypted_password;

				{
					RSAPublicKey pk = new RSAPublicKey(modulus, exponent);
					encrypted_password = RSAAlgorithm.publicKeyEncrypt( pass.getBytes(), pk, md5);
				}

				// The ciphertext is sent as a one-byte length followed by the encrypted bytes.
				byte[] blen = new byte[1];
				blen[0] = (byte) encrypted_password.length;
				rfb.os.write(blen);

				rfb.os.write(encrypted_password);
				int success;

				// If the result cannot be read, the connection is closed and result 1 is
				// substituted. That value then goes through the same switch below.
				try {
					success = rfb.is.readInt();

				} catch (IOException io) {
					rfb.close();
					rfb = null;
					Log.d(Config.TAG, "BAD auth");
					success = 1;
				}

				switch (success) {
				case comctrl.VncAuthOK:
					return 0;
				case comctrl.VncAuthFailed:
					Log.d(Config.TAG, "RD authentication failed");
					throw new Exception("RD authentication failed");
				case comctrl.VncAuthTooMany:
					throw new Exception(
							"RD authentication failed - too many tries");
				default:
					throw new Exception(
							"Unknown RD authentication result " + success);

				}
			}

			case 3: {
				MessageBox.showMessageDialog(MessageBox.MB_OK, activityHolder.getResources().getString(R.string.err_not_set_up), activityHolder);
				return -2;
			}

			default:
				throw new Exception(
						"Unknown RD authentication scheme " + auth_type);
			}
	}


	/**
	 * The order matters: client init, then the server's init reply, then the RGB565 format
	 * message, then the encoding list.
	 */
	void doProtocolInitialisation() throws IOException
	{
		this.rfb.writeClientInit();
		this.rfb.readServerInit();
		sendPixelEncodingsInit(16, 16, true, true, 31, 63, 31, 11, 5, 0);
		this.setEncodings();
	}

	/**
	 * Builds a 20-byte message. Byte 0 is 0, bytes 1 and 2 are set below, byte 3 stays 0, bytes 4
	 * to 7 hold bpp, depth and two flags, bytes 8 to 13 hold the big-endian 16-bit maxima, bytes
	 * 14 to 16 hold the shifts, and bytes 17 to 19 stay 0. For example, redMax 31 gives buf[8]=0
	 * and buf[9]=31.
	 */
	void sendPixelEncodingsInit(int bitsPerPixel, int depth, boolean bigEndian,
							boolean trueColour, int redMax, int greenMax, int blueMax,
							int redShift, int greenShift, int blueShift)
			throws IOException
	{

		byte buf[] = new byte[20];

		buf[0] = 0;
		buf[4] = (byte) bitsPerPixel;
		buf[5] = (byte) depth;
		buf[6] = (byte) (bigEndian ? 1 : 0);
		buf[7] = (byte) (trueColour ? 1 : 0);

		buf[8] = (byte) ((redMax >> 8) & 0xff);
		buf[9] = (byte) (redMax & 0xff);
		buf[10] = (byte) ((greenMax >> 8) & 0xff);
		buf[11] = (byte) (greenMax & 0xff);
		buf[12] = (byte) ((blueMax >> 8) & 0xff);
		buf[13] = (byte) (blueMax & 0xff);
		buf[14] = (byte) redShift;
		buf[15] = (byte) greenShift;
		buf[16] = (byte) blueShift;

		// 7, 'Q' for rdp encryption
		buf[1] = (byte) (7);
		buf[2] = 0x51;

		try
		{
			rfb.write(buf);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Sent only once the connection is in the normal protocol. Failures are logged, not thrown, so
	 * a format change cannot end the message loop from here.
	 */
	void setEncodings()
	{
		try
		{
			if (rfb != null && rfb.inNormalProtocol)
			{
				int[] encodings;
				// 7 is the Tight encoding; the negative values are pseudo-encodings
				if (options.useJpegCompression) {
					// The two lists differ only in -27, which is included when JPEG compression is
					// enabled.
					encodings = new int[] {7, -247, -27, -239, -232, -224, -223};
				} else {
					encodings = new int[] {7, -247, -239, -232, -224, -223};
				}
				rfb.writeSetEncodings(encodings, encodings.length);
			}
		}
		catch (Exception e)
		{
			Log.w(Config.TAG, e);
		}
	}


	/**
	 * If the session is already connected, onConnect runs now and is not stored. Otherwise it
	 * waits for the message loop. The loop runs on the calling thread, and the helper thread is
	 * interrupted however the loop ends.
	 */
	public void processNormalProtocol(Runnable onConnect) throws Exception
	{
		boolean wasConnected;
		synchronized (this) {
			if (bConnected) {
				wasConnected = true;
				this.onConnect = null;
			} else {
				wasConnected = false;
				this.onConnect = onConnect;
			}
		}
		if (wasConnected) {
			onConnect.run();
		}

		// While lastRequestTime is 0, the helper only sleeps. It sends nothing until another part
		// of the code sets a request time.
		lastRequestTime = 0;
		Thread sendUpdateRequestThread = new Thread() {
			@Override
			public void run() {
				boolean lastActive = true;
				try {
					// Stops when interrupted or when the activity finishes. An interrupt during
					// sleep also ends it through the catch.
					while (!Thread.currentThread().isInterrupted() && ! activityHolder.isFinished()) {
						final long curTime = SystemClock.uptimeMillis();
						if  (!activityHolder.isActive())
							lastActive = true;
						if (rfb != null && lastRequestTime > 0 && curTime > (lastRequestTime + INCREMENTAL_UPDATE_PERIOD) && options.changeFormatAction == null) {
							final boolean currentActive = !activityHolder.isActive();
							final int x = (int)monitorBounds.left;
							final int y = (int)monitorBounds.top;
							final int w = (int)monitorBounds.width();
							final int h = (int)monitorBounds.height();
							// A request is incremental unless FULL_UPDATE_PERIOD has passed since
							// the last update. For example, 20001 ms since lastUpdateTime forces a
							// full request and resets the timer. The activity-state flags can also
							// make it full.
							boolean incremental = curTime < lastUpdateTime + FULL_UPDATE_PERIOD && (currentActive || !lastActive);
							if (!incremental) {
								lastUpdateTime = curTime;
							}
							boolean background = activityHolder.isInBackground();
							// The options subactivity keeps the main activity updated
							boolean okPressed = Config.domobile && options.currentSubactivity == OptionsActivity.REQUEST_CODE;
							if (okPressed && background) {
								background = false;
							}
							if (!background) {
								rfb.writeFramebufferUpdateRequest(x, y, w, h, incremental);
							}
							lastActive = currentActive;
						}
						else {
							Thread.sleep(1000);
						}
					}
				} catch (Exception e) {
					Log.d(Config.TAG, "sendUpdateRequestThread exits: " + e);
				}
			}
		};
		
		sendUpdateRequestThread.start();		
        try {
        	this.doProcessNormalProtocol();
        }
        finally {
        	if (sendUpdateRequestThread.isAlive())
        		sendUpdateRequestThread.interrupt();
        }
	}
	
	/**
	 * Loops until an exception ends it. Callers rely on that, since the only exits are throws:
	 * protocol errors, interrupts or disconnects.
	 */
	private void doProcessNormalProtocol() throws Exception
	{
        
        // The first request is always a full one for the whole framebuffer.
        rfb.writeFramebufferUpdateRequest( 0, 0, rfb.framebufferWidth, rfb.framebufferHeight, false );
		lastUpdateTime = SystemClock.uptimeMillis();
			while (true) {
				final int msgType = rfb.readServerMessageType();
				if (msgType == -2) // No message: apply a pending format change
				{
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					boolean actionPerformed = false;
					// The pending action is taken and cleared under changeFormatSync, so it runs
					// exactly once. A full request follows because the pixel format may have
					// changed.
					synchronized (options.changeFormatSync) {
						if (options.changeFormatAction != null) {
							Runnable actionToPerform = options.changeFormatAction;
							options.changeFormatAction = null;
							actionToPerform.run();
							actionPerformed = true;
						}						
					}
					if (actionPerformed) {
						// The action may have closed the connection. In that case the loop is left
						// as if interrupted.
						if (rfb == null) {
							throw new InterruptedException();
						}
						rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth, rfb.framebufferHeight, false);
					}
					continue;
				}
				switch (msgType)
				{
					case comctrl.FramebufferUpdate:

						rfb.readFramebufferUpdate();
						boolean fullUpdate = false;
						for (int i = 0; i < rfb.updateNRects; i++)
						{
							// lastUpdateTime is refreshed for every rectangle, which restarts the
							// helper's full-update timer.
							rfb.readFramebufferUpdateRectHdr();
							lastUpdateTime = SystemClock.uptimeMillis();
							int rx = rfb.updateRectX;
							int ry = rfb.updateRectY;
							int rw = rfb.updateRectW;
							int rh = rfb.updateRectH;

								// The LastRect and NewFBSize markers both stop reading the rest of
								// this update. After a resize, the next request is a full one.
								if (rfb.updateRectEncoding == comctrl.EncodingLastRect) {
									// Stops processing of the remaining rectangles
									break;
								} else if (rfb.updateRectEncoding == comctrl.EncodingNewFBSize) {
									rfb.setFramebufferSize(rw, rh, true);
									updateFramebufferSize();
									fullUpdate = true;
									break;
								} else if (rfb.updateRectEncoding == comctrl.EncodingXCursor) {
									handleXCursorShape(rx, ry, rw, rh);
								} else if (rfb.updateRectEncoding == comctrl.EncodingRichCursor) {
									handleRichCursorShape(rx, ry, rw, rh);
								} else if (rfb.updateRectEncoding == comctrl.rfbEncodingPointerPos) {
									handleCursorPos(rx, ry);
								} else {
									switch (rfb.updateRectEncoding) {
										case comctrl.EncodingCopyRect:
											handleCopyRect(rx, ry, rw, rh);
											break;

										case comctrl.EncodingTight:
											handleTightRect(rx, ry, rw, rh);
											break;

										default:
											throw new Exception(
													"Unknown RFB rectangle encoding "
															+ rfb.updateRectEncoding);
									}

								}
						}
						if (slowSpeedBooster) {
							postRedraw(0, EMPTY_RECT);
						}

						// After a resize in SCREEN_MOVES mode, the framebuffer point under the
						// view center becomes the cursor. For example, a 1080x1920 view maps
						// (540,960) through the inverse matrix, and the result is sent to the host
						// only if it differs from the current cursor.
						if (fullUpdate && scaleMatrix != null && options.mouseMode == Options.MouseMode.SCREEN_MOVES) {
							float pos[] = new float[] {desktopWidth/2, desktopHeight/2};
							Matrix m = new Matrix(scaleMatrix);
							if (scaleMatrix.invert(m)) {
								m.mapPoints(pos);
								if (((int)pos[0]) != cursorX || ((int)pos[1]) != cursorY) {
									processLocalMouseEvent((int)pos[0], (int)pos[1]);
									setCursorPos((int) pos[0], (int) pos[1]);
								}
							} 
						}
						// requestFullUpdate is a one-shot flag, consumed here to make the next
						// request non-incremental.
						if (requestFullUpdate) {
							requestFullUpdate = false;
							fullUpdate = true;
						}
						boolean background = activityHolder.isInBackground();
						// The options subactivity keeps the main activity updated
						boolean okPressed = Config.domobile && options.currentSubactivity == OptionsActivity.REQUEST_CODE;
						if (okPressed && background) {
							background = false;
						}
						// Requests are skipped while in the background or while a format change is
						// pending. The no-message branch sends a full request after the change
						// runs.
						if (!background && options.changeFormatAction == null) {
							rfb.writeFramebufferUpdateRequest(monitorBounds, !fullUpdate);
						}
						
						break;

					case comctrl.SetColourMapEntries:
						throw new Exception("Can't handle SetColourMapEntries message");

					case comctrl.Bell:
						break;

					case comctrl.ServerCutText:
						rfb.readServerCutText();
						break;

					// Payload: one padding byte, then width and height as unsigned 16-bit values.
					case comctrl.rfbResizeFrameBuffer: // set desktop size
					{
						rfb.is.read();
						int w = rfb.is.readUnsignedShort();
						int h = rfb.is.readUnsignedShort();
						rfb.setFramebufferSize(w, h, false);
						updateFramebufferSize();
						break;
					}

					// Payload: event type byte, event id, a second 16-bit value, and two padding
					// bytes, 7 bytes in all. They are read even when the type is ignored, so the
					// stream stays aligned.
					case comctrl.rfbService: // inactivity / session notification
					{
						byte[] pad = new byte[2];
						byte eventType = rfb.is.readByte();
						short inactivityEventID = rfb.is.readShort();
						rfb.is.readShort();
						rfb.is.read(pad);
						if (eventType != 1) {
							break;
						}
						// Any type-1 event other than the timeout warning ends the session after a
						// message.
						if (inactivityEventID != comctrl.rfbServerSessionTimeoutWarning) {
							MessageBox.showMessageDialog(MessageBox.MB_OK,
									activityHolder.getResources().getString(R.string.err_session_terminated), activityHolder);
							Log.d(Config.TAG, "Server request to disconnect");
							activityHolder.finishApplication();
							throw new IOException("Disconnected");
						}
						long start = SystemClock.uptimeMillis();
						int response = MessageBox.showMessageDialog(MessageBox.MB_YESNO,
								activityHolder.getResources().getString(R.string.err_timeout_warning), activityHolder);
						// The session also closes when the answer took over 150000 ms (150 s) or
						// the connection went away meanwhile. A yes answer sends a pointer event
						// at the current cursor.
						if (response == MessageBox.MB_IDNO || SystemClock.uptimeMillis() > start + 150000 || rfb == null) // Close connection
						{
							activityHolder.finishApplication();
							throw new IOException("Disconnected");
						}
						if (response == MessageBox.MB_IDYES)
						{
							processLocalMouseEvent(cursorX, cursorY);
						}
						break;
					}

					case comctrl.rfbUserSwitch:
					{
						// Marks the switch, asks for a full frame unless a format change is
						// pending, and echoes the message type back. It then runs the pending
						// onConnect once.
						rfb.userSwitched = true;
						if (options.changeFormatAction == null) {
							rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth, rfb.framebufferHeight, false);
						}
						rfb.write(comctrl.rfbUserSwitch);
						bConnected = true;
						Runnable onConnectAction;
						synchronized (this) {
							onConnectAction = this.onConnect;
							this.onConnect = null;
						}
						if (onConnectAction != null) {
							onConnectAction.run();
						}
						break;
					}

					default:
						throw new Exception("Unknown RFB message type "+msgType);
				}
			}
	}
	
	/**
	 * Rebuilds pixelsSource for the current pixel size. 8-bit and 16-bit both use 2-byte RGB565.
	 * An unknown size logs and returns before touching memImage, so later decoding keeps the old
	 * source.
	 */
	void updateFramebufferSize() 
	{
		
		int width = rfb.framebufferWidth;
		int height = rfb.framebufferHeight;
		
		pixels32 = null;

		this.pixels16 = null;
		if (bytesPixel == 1 || bytesPixel == 2){ // 8-bit pixels are drawn as RGB565
			this.pixelsSource = new animatedMemoryImageSource(2);
		} else if (bytesPixel == 3 || bytesPixel == 4) {
			this.pixelsSource = new animatedMemoryImageSource(bytesPixel);
		} else {
			Log.d(Config.TAG, "updateFramebufferSize: unknown pixel size=" + bytesPixel);
			return;
		}
		boolean setMonitorRequired = false;
		// With no bitmap yet, only the monitor list is checked. Its last entry is compared with
		// the framebuffer size and the list is cleared on mismatch.
		if (memImage == null) {
			setMonitorRequired = true;	
			synchronized (memImageSync) {			
				synchronized (options.monitorInfoLock) {
					if (options.monitorList == null || options.monitorList.length <= 0 ||
							(int)options.monitorList[options.monitorList.length - 1].width() != width || (int)options.monitorList[options.monitorList.length - 1].height() != height) {
						options.monitorList = null;
					}
				}
			}
		}
		else if (memImage.getWidth() == width && memImage.getHeight() == height) {
			// Same size but a different bitmap config: the old image is drawn into a new bitmap of
			// the new config, so the picture survives, and only then recycled.
			if (memImage.getConfig() != pixelsSource.getConfig()) {
				synchronized (memImageSync) {
					Bitmap oldImage = memImage;
					memImage = Bitmap.createBitmap(width, height, pixelsSource.getConfig());
					memGraphics = new Canvas(memImage);
					memGraphics.drawBitmap(oldImage, null, new Rect(0, 0, oldImage.getWidth(), oldImage.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
					oldImage.recycle();
				}
			} else if (options.monitorList != null && options.monitorList.length > 0 && 
					(options.monitorList[options.monitorList.length - 1].width() != width || options.monitorList[options.monitorList.length - 1].height() != height)) {
				synchronized (options.monitorInfoLock) {
					options.monitorList = null;
				}
				setMonitorRequired = true;				
			}			
		} else {
			// A new size gets a blank bitmap and always forces the monitor to be chosen again.
			synchronized (memImageSync) {
				memImage = Bitmap.createBitmap(width, height, pixelsSource.getConfig());
				memGraphics = new Canvas(memImage);
				synchronized (options.monitorInfoLock) {
					options.monitorList = null;
				}
			}
			setMonitorRequired = true;
		}	
		if (options.monitorList == null || setMonitorRequired == true) {
			options.setMonitor(this, options.selectedMonitor);
		}
		// Reaching this point counts as connected. The stored onConnect is taken under the lock
		// and run outside it.
		bConnected = true;
		Runnable onConnectAction = null;
		synchronized (this) {
			onConnectAction = this.onConnect;
			this.onConnect = null;
		}
		if (onConnectAction != null) {
			onConnectAction.run();
		}		
		this.postRedraw(REDRAW_TIMEOUT); 
	}
	
	public Bitmap getCursorShape() {
		return cursorShape;
	}
	
	/**
	 * Native CRC of the current cursor bitmap, recomputed on every shape change so consumers can
	 * detect a new shape cheaply.
	 */
	int cursorShapeCrc = 0;
	
	public int getCursorShapeCrc() {
		return cursorShapeCrc;
	}
	
	int hotX = 0;
	int hotY = 0;

	/**
	 * Marks the old cursor areas dirty, reads the new shape, and clamps the hotspot inside it. For
	 * example, width 16 with xhot 20 gives hotX 15. The GL view and both cursor rects are then
	 * updated, and the new host area is marked too.
	 */
	private void handleXCursorShape(int xhot, int yhot,
			int width, int height) throws IOException {
		synchronized (redrawSync) {
			addDirtyRectUnlocked(localCursorRect);
			addDirtyRectUnlocked(hostCursorRect);
	
			this.cursorShape = this.rfb.readXCursorShape(width, height);
			cursorShapeCrc =  crc32Bitmap(this.cursorShape);

					this.cursorW = width;
					this.cursorH = height;

					if (xhot < this.cursorW) {
						hotX = xhot;
					} else {
						hotX = this.cursorW - 1;
					}

					if (yhot < this.cursorH) {
						hotY = yhot;
					} else {
						hotY = this.cursorH - 1;
					}
					if (glView != null) {
						glView.setCursorShape();
					}
					setLocalCursorRect();
					setHostCursorRect();
				
				addDirtyRectUnlocked(hostCursorRect);
		}
		this.postRedraw(0, localCursorRect);

	}
	

	private void handleRichCursorShape(int xhot, int yhot,
			int width, int height) throws IOException {
		synchronized (redrawSync) {
			addDirtyRectUnlocked(localCursorRect);
			addDirtyRectUnlocked(hostCursorRect);
	
			Bitmap newCursorShape = this.rfb.readRichCursorShape(width, height, this.bytesPixel); 
			// A shape that fails to decode falls back to the default cursor instead of leaving
			// null.
			this.cursorShape = newCursorShape == null ? defaultCursorShape : newCursorShape;
			cursorShapeCrc =  crc32Bitmap(this.cursorShape);

					this.cursorW = width;
					this.cursorH = height;

					if (xhot < this.cursorW) {
						hotX = xhot;
					} else {
						hotX = this.cursorW - 1;
					}

					if (yhot < this.cursorH) {
						hotY = yhot;
					} else {
						hotY = this.cursorH - 1;
					}
					if (glView != null) {
						glView.setCursorShape();
					}
					setLocalCursorRect();
					setHostCursorRect();
				
				addDirtyRectUnlocked(hostCursorRect);
		}
		this.postRedraw(0, localCursorRect);

	}

	int hostCursorX = 0;
	int hostCursorY = 0;
	
	/**
	 * Does nothing when the host cursor did not move. Otherwise the old host cursor area is marked
	 * dirty before the position changes.
	 */
	private void handleCursorPos(int x, int y)
			throws IOException {
		if (x != this.hostCursorX || y != this.hostCursorY) {
			synchronized (redrawSync) {
				addDirtyRectUnlocked(new Rect(
						hostCursorX - hotX,
						hostCursorY - hotY,
						hostCursorX - hotX + cursorW,
						hostCursorY - hotY + cursorH));		
				this.hostCursorX = x;
				this.hostCursorY = y;
			}
			setHostCursorRect();
			if (glView != null && options.hostCursorIsShowing) {
				glView.setHostCursorPosition();
			}
			this.postRedraw(REDRAW_TIMEOUT, hostCursorRect);
		}
	}

	/**
	 * Reads the source position, then copies inside memImage from that source to (x,y). Source and
	 * destination are the same bitmap.
	 */
	void handleCopyRect(int x, int y, int w, int h) throws IOException {
		rfb.readCopyRect();
		destRect.set(x, y, x + w, y + h);
		memGraphics.drawBitmap(memImage,
				new Rect(rfb.copyRectSrcX, rfb.copyRectSrcY, rfb.copyRectSrcX + w, rfb.copyRectSrcY + h),
				destRect, null);
		if (!slowSpeedBooster) {
			postRedraw(REDRAW_TIMEOUT, destRect);
		} else {
			addDirtyRect(destRect);
		}
	}

	void handleTightRect(int x, int y, int w, int h) throws Exception {
		// The bounds use long arithmetic so x+w or w*h cannot overflow. The w*h*4 limit keeps
		// pixel arrays within int size. For example, 65535x65535 is rejected.
		if (x < 0 || y < 0 || w < 0 || h < 0
				|| (long) x + w > rfb.framebufferWidth || (long) y + h > rfb.framebufferHeight
				|| (long) w * h * 4 > Integer.MAX_VALUE) {
			throw new Exception("Incorrect tight rectangle: " + x + "," + y + " " + w + "x" + h);
		}
		int compCtl = rfb.is.readUnsignedByte();
		boolean streamReset = false;
		boolean useGradient = true;

		// The low four bits request a reset of the corresponding zlib streams
		for (int stream = 0; stream < 4; stream++) {
			if ((compCtl & 1) != 0) {
				if (tightInflaters[stream] != null) {
					tightInflaters[stream].end();
				}
				tightInflaters[stream] = null;
				streamReset = true;
			}
			compCtl >>= 1;
		}

		// An out-of-range subencoding is allowed only as a pure reset message; otherwise it is an
		// error.
		if (compCtl > comctrl.TightMaxSubencoding) {
			if (!streamReset) {
				throw new Exception("Incorrect tight subencoding: " + compCtl);
			}
			return;
		}

		// Fill compression
		if (compCtl == comctrl.TightFill) {
			int rgb;
			if (bytesPixel == 1 || bytesPixel == 2) {
				byte[] buf = new byte[2];
				rfb.is.read(buf, 0, bytesPixel);
				short color = bytesPixel == 1 ? colorFromBytes8(buf[0]) : colorFromBytes16(buf[0], buf[1]);
				rgb = Color.rgb(getRed16(color) | 7, getGreen16(color) | 3, getBlue16(color) | 7);
			} else {
				if (bytesPixel != 4 && bytesPixel != 3) {
					throw new Exception("Unknown bytes per pixel=" + bytesPixel);
				}
				byte[] buf = new byte[3];
				rfb.is.read(buf);
				int color = colorFromBytes(buf[0], buf[1], buf[2]);
				rgb = Color.rgb(getRed(color), getGreen(color), getBlue(color));
			}
			destRect.set(x, y, x + w, y + h);
			if (glView != null) {
				glView.opengl_drawRect(rgb, x, y, w, h);
			}
			if (!slowSpeedBooster) {
				postRedraw(REDRAW_TIMEOUT, destRect);
			} else {
				addDirtyRect(destRect);
			}
			return;
		}

		// A 32-bit pixel travels as 3 bytes. For example, w=100 gives rowSize 300, and 100 for
		// 8-bit.
		int rowSize = (bytesPixel == 4 ? 3 : bytesPixel) * w; // a 32-bit pixel is sent as 3 bytes
		int numColors;
		byte[] palette;
		if ((compCtl & comctrl.TightExplicitFilter) != 0) {
			int filterId = rfb.is.readUnsignedByte();
			if (filterId == comctrl.TightFilterPalette) {
				// Palette filter
				numColors = rfb.is.readUnsignedByte() + 1;
				if (numColors < 2) {
					throw new Exception("Incorrect tight palette size: " + numColors);
				}
				if (bytesPixel == 1 || bytesPixel == 2) {
					int paletteSize = numColors * 2;
					palette = new byte[paletteSize];
					rfb.is.readFully(palette, 0, numColors * bytesPixel);
					// 8-bit entries become RGB565 ones, the last first
					for (int i = numColors - 1; bytesPixel == 1 && i >= 0; i--) {
						short color = colorFromBytes8(palette[i]);
						palette[2 * i] = (byte) (color >> 8);
						palette[2 * i + 1] = (byte) color;
					}
				} else {
					if (bytesPixel != 3 && bytesPixel != 4) {
						throw new Exception("Incorrect pixel size=" + bytesPixel);
					}
					int paletteSize = numColors * 3;
					palette = new byte[paletteSize];
					rfb.is.readFully(palette, 0, paletteSize);
				}
				// Two colors use one bit per pixel with rows padded to whole bytes. For example,
				// w=10 gives 2 bytes per row. Larger palettes use one byte per pixel.
				if (numColors == 2) {
					rowSize = (w + 7) / 8;
				} else {
					rowSize = w;
				}
				useGradient = false;
			} else {
				if (filterId == comctrl.TightFilterGradient) {
					// Gradient filter
					numColors = 0;
				} else {
					if (filterId != comctrl.TightFilterCopy) {
						throw new Exception("Incorrect tight filter id: " + filterId);
					}
					numColors = 0;
					useGradient = false;
				}
				palette = null;
			}
		} else {
			numColors = 0;
			useGradient = false;
			palette = null;
		}

		// Data below TightMinToCompress arrives raw, with no length prefix. Larger data has a
		// compact length and goes through zlib or JPEG.
		int dataSize = h * rowSize;
		if (dataSize < comctrl.TightMinToCompress) {
			// Small data is sent uncompressed
			if (numColors != 0) {
				if (bytesPixel == 1 || bytesPixel == 2) {
					pixels16 = pixelsSource.getArray16(w, h);
				} else if (bytesPixel == 3 || bytesPixel == 4) {
					pixels32 = pixelsSource.getArray32(w, h);
				}
				byte[] indexedData = new byte[dataSize];
				rfb.is.readFully(indexedData);
				decodeIndexedData(x, y, w, h, indexedData, palette);
			} else if (bytesPixel == 1 || bytesPixel == 2) {
				byte[] row = new byte[w * bytesPixel];
				// Raw gradient data is only logged, and no pixels are produced.
				if (useGradient) {
					Log.d(Config.TAG, "Gradient is not supported for not compressed data");
				} else {
					pixels16 = pixelsSource.getArray16(w, h);
					int idx = 0;
					for (int r = 0; r < h; r++) {
						rfb.is.readFully(row);
						for (int b = 0; b < w * bytesPixel; b += bytesPixel) {
							pixels16[idx] = bytesPixel == 1 ? colorFromBytes8(row[b]) : colorFromBytes16(row[b], row[b + 1]);
							idx++;
						}
					}
				}
			} else {
				if (bytesPixel != 3 && bytesPixel != 4) {
					throw new Exception("Incorrect pixel size=" + bytesPixel);
				}
				int rawSize = w * h * 3;
				byte[] raw = new byte[rawSize];
				if (useGradient) {
					Log.d(Config.TAG, "Gradient is not supported for not compressed data");
				} else {
					pixels32 = pixelsSource.getArray32(w, h);
					rfb.is.readFully(raw);
					int idx = 0;
					for (int b = 0; b < rawSize; b += 3) {
						pixels32[idx] = colorFromBytes(raw[b], raw[b + 1], raw[b + 2]);
						idx++;
					}
				}
			}
		} else {
			int compressedLen = rfb.readCompactLen();
			// Grows to the needed length but never below 8192. For example, 5000 gives 8192 and
			// 20000 gives 20000.
			if (this.zlibDataBuf == null || this.zlibDataBuf.length < compressedLen) {
				this.zlibDataBuf = new byte[compressedLen >= 8192 ? compressedLen : 8192];
			}
			byte[] zlibDataBuf = this.zlibDataBuf;
			rfb.is.readFully(zlibDataBuf, 0, compressedLen);
			// JPEG data skips the zlib streams and returns before handleUpdatedPixels, because the
			// decoded bitmap goes to glView directly.
			if (compCtl == comctrl.TightJpeg) {
				// JPEG compression
				decodeJpeg(zlibDataBuf, compressedLen, x, y, w, h);
				destRect.set(x, y, x + w, y + h);
				if (!slowSpeedBooster) {
					postRedraw(REDRAW_TIMEOUT, destRect);
				} else {
					addDirtyRect(destRect);
				}
				return;
			}
			// The stream index is the low two bits of the subencoding. The Inflater is created
			// lazily and kept for later rectangles on the same stream.
			int streamId = compCtl & 3;
			if (tightInflaters[streamId] == null) {
				tightInflaters[streamId] = new Inflater();
			}
			Inflater inflater = tightInflaters[streamId];
			inflater.setInput(zlibDataBuf, 0, compressedLen);
			if (dataBuf.length < dataSize) {
				dataBuf = new byte[dataSize];
			}
			inflater.inflate(dataBuf, 0, dataSize);
			if (numColors != 0) {
				if (bytesPixel == 1 || bytesPixel == 2) {
					pixels16 = pixelsSource.getArray16(w, h);
				} else if (bytesPixel == 3 || bytesPixel == 4) {
					pixels32 = pixelsSource.getArray32(w, h);
					Arrays.fill(pixels32, 0);
				}
				decodeIndexedData(x, y, w, h, dataBuf, palette);
			} else if (bytesPixel == 1) {
				pixels16 = pixelsSource.getArray16(w, h);
				for (int i = 0; i < w * h; i++) {
					pixels16[i] = colorFromBytes8(dataBuf[i]);
				}
			} else if (bytesPixel == 2) {
				pixels16 = pixelsSource.getArray16(w, h);
				if (useGradient) {
					decodeGradient16(dataBuf, pixels16, 0, w, h, new short[w * 2]);
				} else {
					// The native copy gets a byte count: two bytes per pixel.
					copyBytesToShorts(dataBuf, 0, pixels16, 0, w * h * 2);
				}
			} else {
				if (bytesPixel != 3 && bytesPixel != 4) {
					throw new Exception("Incorrect pixel size=" + bytesPixel);
				}
				pixels32 = pixelsSource.getArray32(w, h);
				if (useGradient) {
					decodeGradient32(dataBuf, pixels32, 0, w, h, new int[w * 2]);
				} else {
					Arrays.fill(pixels32, 0);
					// The native copy gets a byte count of three bytes per pixel, into an array
					// cleared first.
					copyBytesToInts(dataBuf, 0, pixels32, 0, w * h * 3);
				}
			}
		}
		// Every path that filled pixels16 or pixels32 ends here, so the arrays must already hold
		// this rectangle's w by h pixels.
		handleUpdatedPixels(x, y, w, h);
	}

	/**
	 * Packs three bytes as opaque ARGB with the first byte as red.
	 */
	static int colorFromBytes(byte r, byte g, byte b) {
		return makeRGB(r, g, b);
	}

	/**
	 * Converts the low nibble only, so sign-extended input still works. For example, 11 gives 'b'.
	 */
	private static void toHexDigit(int value, StringBuffer buffer) {
		int digit = value & 0xf;
		if (digit >= 0 && digit <= 9) {
			buffer.append((char) (digit + '0'));
		} else {
			buffer.append((char) (digit + 'a' - 10));
		}
	}

	private static String hex(byte[] data) {
		return hex(data, 0, data.length);
	}

	/**
	 * Bytes are joined with colons, for example {0x1f,0xa0} gives "1f:a0". The separator test uses
	 * the whole array's length.
	 */
	private static String hex(byte[] data, int offset, int len) {
		StringBuffer buffer = new StringBuffer();
		for (int i = offset; i < offset + len; i++) {
			toHexDigit(data[i] >> 4, buffer);
			toHexDigit(data[i] & 0xf, buffer);
			if (i < data.length - 1) {
				buffer.append(':');
			}
		}
		return buffer.toString();
	}

	/**
	 * Indexed 16-bit data has its indices checked unless the palette has two colors, then goes to
	 * native code. 32-bit data is expanded here. Palette entries are read back to front, so the
	 * third byte of each entry becomes red.
	 */
	void decodeIndexedData(int x, int y, int w, int h, byte[] data, byte[] palette) throws Exception {
		if (bytesPixel == 1 || bytesPixel == 2) {
			int paletteColors = palette.length / 2;
			if (paletteColors != 2) {
				checkPaletteIndices(data, w * h, paletteColors);
			}
			decodeIndexedData16(x, y, w, h, data, palette, pixels16);
		} else {
			if (bytesPixel != 3 && bytesPixel != 4) {
				throw new Exception("Invalid pixel size=" + bytesPixel);
			}
			if (palette.length / 3 == 2) {
				// Two colors: one bit per pixel
				int rowBytes = (w + 7) / 8;
				int idx = 0;
				for (int row = 0; row < h; row++) {
					int col;
					for (col = 0; col < w / 8; col++) {
						int bits = data[row * rowBytes + col] & 0xff;
						for (int bit = 7; bit >= 0; bit--) {
							int ci = (bits >> bit & 1) * 3;
							pixels32[idx] = colorFromBytes(palette[ci + 2], palette[ci + 1], palette[ci]);
							idx++;
						}
					}
					for (int bit = 7; bit >= 8 - w % 8; bit--) {
						int ci = ((data[row * rowBytes + col] & 0xff) >> bit & 1) * 3;
						pixels32[idx] = colorFromBytes(palette[ci + 2], palette[ci + 1], palette[ci]);
						idx++;
					}
				}
			} else {
				int idx = 0;
				for (int row = 0; row < h; row++) {
					for (int col = 0; col < w; col++) {
						int ci = (data[row * w + col] & 0xff) * 3;
						pixels32[idx] = colorFromBytes(palette[ci + 2], palette[ci + 1], palette[ci]);
						idx++;
					}
				}
			}
		}
	}

	/**
	 * Throws on the first index at or above the palette size, before any pixel is written.
	 */
	private static void checkPaletteIndices(byte[] data, int count, int numColors) throws Exception {
		for (int i = 0; i < count; i++) {
			if ((data[i] & 0xff) >= numColors) {
				throw new Exception("Incorrect tight palette index: " + (data[i] & 0xff));
			}
		}
	}

	void decodeJpeg(byte[] data, int len, int x, int y, int w, int h) {
		decodeJpegInternal(data, len, x, y, w, h);
		recycleBuffer(data);
	}

	/**
	 * Any decode failure, including running out of memory, is logged and returns false, so the
	 * rectangle is just left undrawn. A decoded bitmap goes only to glView.
	 */
	private boolean decodeJpegInternal(byte[] data, int len, int x, int y, int w, int h) {
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeByteArray(data, 0, len, jpegDecodingOptions);
		} catch (Exception e) {
			Log.w(Config.TAG, e);
			bitmap = null;
		} catch (OutOfMemoryError e) {
			Log.w(Config.TAG, e);
			bitmap = null;
		}
		if (bitmap == null) {
			return false;
		}
		destRect.set(x, y, x + w, y + h);
		if (glView != null) {
			glView.opengl_drawRect(bitmap, x, y, w, h);
		}
		return true;
	}

	/**
	 * Builds a bitmap from the arrays the Tight decoder just filled and hands it to glView. It
	 * then redraws the rectangle or only marks it dirty, depending on slowSpeedBooster.
	 */
	void handleUpdatedPixels(int x, int y, int w, int h) {
		if (pixelsSource != null) {
			destRect.set(x, y, x + w, y + h);
			Bitmap bitmap = pixelsSource.createBitmap();
			if (glView != null) {
				glView.opengl_drawRect(bitmap, x, y, w, h, null);
			}
			if (!slowSpeedBooster) {
				postRedraw(REDRAW_TIMEOUT, destRect);
			} else {
				addDirtyRect(destRect);
			}
		}
	}

	/**
	 * Input is sent only on a live connection in the normal protocol with input enabled. Every
	 * process* method checks this first.
	 */
	private boolean isInputEnabled() {
		return rfb != null && rfb.inNormalProtocol && options.inputEnabled;
	}

	/**
	 * A failed write closes the connection and clears rfb, so later input calls see it as
	 * disabled.
	 */
	public void processLocalKeyEvent(KeyEvent event) {
		if (isInputEnabled()) {
			try {
				rfb.writeKeyEvent(event);
			} catch (Exception e) {
				Log.w(Config.TAG, e);
				rfb.close();
				rfb = null;
			}
		}
	}

	public void processMouseClickEvent() {
		if (isInputEnabled()) {
			try {
				rfb.writeMouseClickEvent((int) cursorX, (int) cursorY);
			} catch (Exception e) {
				Log.w(Config.TAG, e);
				rfb.close();
				rfb = null;
			}
		}
	}

	public void processMouseDoubleClickEvent() {
		if (isInputEnabled()) {
			try {
				rfb.writeMouseDoubleClickEvent((int) cursorX, (int) cursorY);
			} catch (Exception e) {
				Log.w(Config.TAG, e);
				rfb.close();
				rfb = null;
			}
		}
	}

	public void processRightMouseClickEvent() {
		if (isInputEnabled()) {
			try {
				rfb.writeRightMouseClickEvent((int) cursorX, (int) cursorY);
			} catch (Exception e) {
				rfb.close();
				Log.w(Config.TAG, e);
			}
		}
	}

	/**
	 * Coordinates are truncated to whole framebuffer pixels before sending.
	 */
	public void processLocalMouseEvent(float x, float y) {
		int ix = (int) x;
		int iy = (int) y;
		if (isInputEnabled()) {
			try {
				rfb.writePointerEvent(ix, iy);
			} catch (Exception e) {
				Log.w(Config.TAG, e);
				rfb.close();
				rfb = null;
			}
		}
	}

	public void processLocalMouseEvent(float x, float y, boolean pressed) {
		int ix = (int) x;
		int iy = (int) y;
		if (isInputEnabled()) {
			try {
				rfb.writePointerEvent(ix, iy, pressed);
			} catch (Exception e) {
				Log.w(Config.TAG, e);
				if (rfb != null) {
					rfb.close();
					rfb = null;
				}
			}
		}
	}

	/**
	 * Clips to the monitor's on-screen area and then to the optional rect, returning if either is
	 * empty. It then paints black, the framebuffer, the host cursor when it sits apart from the
	 * local one, and the local cursor.
	 */
	public void draw(Canvas canvas, Rect rect, Matrix scaleMatrix) {
		if (memImage == null || canvas == null ) {
			return;
		}
		synchronized (memImageSync) {
			scaleMatrix.mapRect(drawClipRect, monitorBounds);
			//Clip rects: 1st is absolute, 2nd is relative to monitorBounds 
			if (!canvas.clipRect(drawClipRect))
				return;
			if (rect != null)
			{
				if (!canvas.clipRect(rect))
					return;
			}
			
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(memImage, scaleMatrix, scalePaint);
	
			if (cursorShape != null) {
				if ((hostCursorX != cursorX || hostCursorY != cursorY) && options.hostCursorIsShowing) {
					Matrix m = new Matrix(scaleMatrix);
					m.preTranslate(hostCursorX - hotX, hostCursorY - hotY);
		
					canvas.drawBitmap(cursorShape, m, scalePaint);
	
				}
				Matrix m = new Matrix(scaleMatrix);
				m.preTranslate(cursorX - hotX, cursorY - hotY);
				// The local cursor is scaled by 1/factor around its hotspot, which undoes the zoom
				// so it keeps one on-screen size. For example, at factor 2 it is halved and then
				// doubled back by scaleMatrix.
				m.preScale(1f/factor, 1f/factor, hotX, hotY);				
				canvas.drawBitmap(cursorShape, m, scalePaint);
			}
		}
	}
	
	private final Object scrollSync = new Object();
	private int newMouseX = -1;
	private int newMouseY = -1;
   private Thread scrollThread = null;
   
   /**
    * Surface that callDraw locks; it must be set before callDraw runs.
    */
   SurfaceHolder surfaceHolder = null;


	boolean updateNeeded = false;
    /**
     * When erase is set, the whole surface is locked and cleared. Otherwise the lock is limited to
     * redrawRect mapped to the screen and rounded outward. Errors are swallowed, but the canvas is
     * still posted and the dirty state reset.
     */
    public void callDraw() {
			Matrix drawMatrix = scaleMatrix;
			Rect clip;
			if (!erase) {
				clipRect.set(redrawRect);
				drawMatrix.mapRect(clipRect);
				clip = screenClipRect;
				clipRect.roundOut(clip);
			}
			else {
				erase = false;
				clip = null;
			}
			Canvas canvas = null;
			try {
				if (clip == null) {
					canvas = surfaceHolder.lockCanvas();
					canvas.drawColor(Color.BLACK);
				}
				else
					canvas = surfaceHolder.lockCanvas(clip);
				draw(canvas, clip, drawMatrix);
	        } catch (Exception ignore) {
	        } finally {
	        	if (canvas != null)
	        		surfaceHolder.unlockCanvasAndPost(canvas);
	        	redrawRect.setEmpty();
	        	updateNeeded = false;
			}
	}
    Object updateSync = new Object();


    /**
     * Lock shared by the gesture callbacks, cursor updates and dirty marking around scaleMatrix
     * and the cursor rects.
     */
    Object redrawSync = new Object();
    volatile long lastRequestTime = 0;
    /**
     * Time of the last received rectangle or last forced full request. The update thread uses it
     * to decide when to ask for a full frame.
     */
    private volatile long lastUpdateTime = 0;
    private long lastUpdate = 0;
    Random rand = new Random();
    boolean requestFullUpdate = false;



    public void setCursorVisibility(boolean visibility) {
    	if (glView != null) {
    		glView.setCursorVisibility(visibility);
    	}
    }

	private void setCursorPos(float x, float y) {
		setCursorPos(x, y, false, false);
	}

	private void setCursorPosForced(float x, float y) {
		setCursorPos(x, y, false, true);
	}

	private void setCursorPos(float x, float y, boolean isHost) {
		setCursorPos(x, y,isHost, false);
	}

	/**
	 * The host cursor copy follows the local one when the position comes from the host or input is
	 * enabled. isForced makes glView place the cursor with its flag set to false.
	 */
	private void setCursorPos(float x, float y, boolean isHost, boolean isForced) {
		this.cursorX = x;
		this.cursorY = y;
		if (isHost || options.inputEnabled) {
			hostCursorX = (int)cursorX;
			hostCursorY = (int)cursorY;
		}
		setLocalCursorRect();
		if (glView != null) {
			glView.setCursorPosition(!isForced);
		}
	}

	/**
	 * Shifts the view so the cursor lands on the view center. For example, cursor on screen at
	 * (300,400) with center (540,960) translates by (240,560). The animated form spreads the move
	 * over 500 ms in steps.
	 */
	public void centerMouse(boolean bAnimated){
		synchronized (redrawSync) {			
			float[] center = new float[]{desktopWidth/2, desktopHeight/2};
			float[] cursor = new float[]{cursorX, cursorY};
			scaleMatrix.mapPoints(cursor);
			if (bAnimated) {
				MovingAnimator.animate(center[0] - cursor[0], center[1] - cursor[1], 500, new MovingAnimator.OnNextStepListener() {
					@Override
					public void onMoveBy(float dx, float dy) {
						synchronized (redrawSync) {
							scaleMatrix.postTranslate(-dx, -dy);
						}
						setCursorPos(cursorX, cursorY);
						postRedraw(0);
					}
				});
			} else {
				scaleMatrix.postTranslate(center[0] - cursor[0], center[1] - cursor[1]);
				setCursorPos(cursorX, cursorY);
				postRedraw(0);
			}		
		}
	}

	/**
	 * Adds up corrections that keep the cursor away from the edges (not in tablet mode) and keep
	 * the monitor filling the view. It animates them over 500 ms if any axis needs moving.
	 */
	public void centerScreen() {
		synchronized (redrawSync) {
			float[] delta = new float[]{0, 0};
			
			// The cursor is not boxed in tablet mode
			boolean dirtyCursor = options.mouseMode == Options.MouseMode.TABLET ? false : boxCursor(delta);	
			boolean dirtyScreen = boxScreen(delta);
			if ((dirtyCursor || dirtyScreen) && (delta[0] != 0 || delta[1] != 0)) {
				MovingAnimator.animate(delta[0], delta[1], 500, new MovingAnimator.OnNextStepListener() {
					@Override
					public void onMoveBy(float dx, float dy) {
						synchronized (redrawSync) {
							scaleMatrix.postTranslate(-dx, -dy);
						}
						setCursorPos(cursorX, cursorY);
						postRedraw(0);
					}
				});	
			}
		}
	}

	/**
	 * Adds to delta, per axis, the shift that centers a monitor smaller than the view or closes a
	 * gap at one edge. For example, view width 1080 with a mapped width of 800 at left 100 adds
	 * 40, which centers it at left 140.
	 */
	private boolean boxScreen(float[] delta) {
		RectF draggedMonitorBounds = new RectF();
		scaleMatrix.mapRect(draggedMonitorBounds, monitorBounds);
		boolean dirty = false;
		boolean dirtyElem = false;
		if (draggedMonitorBounds.width() < desktopWidth) {
			delta[0] += - draggedMonitorBounds.left + (desktopWidth - draggedMonitorBounds.width()) / 2;
			dirtyElem = true;
		} else if (draggedMonitorBounds.left > 0) {
			delta[0] += - draggedMonitorBounds.left;
			dirtyElem = true;
		} else if (draggedMonitorBounds.right < desktopWidth) {
			delta[0] += desktopWidth - draggedMonitorBounds.right;
			dirtyElem = true;
		}
		if (dirtyElem) {
			dirty = true;
			dirtyElem = false;
		}
		if (draggedMonitorBounds.height() < desktopHeight) {
			delta[1] += - draggedMonitorBounds.top + (desktopHeight - draggedMonitorBounds.height()) / 2;
			dirtyElem = true;
		} else if (draggedMonitorBounds.top > 0) {
			delta[1] += - draggedMonitorBounds.top;
			dirtyElem = true;
		} else if (draggedMonitorBounds.bottom < desktopHeight) {
			delta[1] += desktopHeight - draggedMonitorBounds.bottom;
			dirtyElem = true;
		}
		if (dirtyElem) {
			dirty = true;
		}
		return dirty;
	}

	
	/**
	 * Adds to delta the shift that keeps the cursor at least a tenth of the view from each edge.
	 * For example, width 1080 gives margin 108, and a cursor at x=50 adds 58.
	 */
	private boolean boxCursor(float[] delta) {
		float[] cursorCoords = new float[]{cursorX, cursorY};
		scaleMatrix.mapPoints(cursorCoords);
		boolean dirty = false;
		boolean dirtyElem = false;

		int screenWidth = desktopWidth;
		int marginX = screenWidth / 10;
		int screenHeight = desktopHeight;
		int marginY = screenHeight / 10;
		if (cursorCoords[0] - marginX < 0) {
			delta[0] += -(cursorCoords[0]  - marginX);
			dirtyElem = true;
		} else if (cursorCoords[0] + marginX > screenWidth) {
			delta[0] += screenWidth - (cursorCoords[0] + marginX);
			dirtyElem = true;
		}
		if (dirtyElem) {
			dirty = true;
			dirtyElem = false;
		}

		if (cursorCoords[1] - marginY < 0) {
			delta[1] += -(cursorCoords[1]  - marginY);
			dirtyElem = true;
		} else if (cursorCoords[1] + marginY > screenHeight) {
			delta[1] += screenHeight - (cursorCoords[1] + marginY);
			dirtyElem = true;
		}
		if (dirtyElem) {
			dirty = true;
		}
		return dirty;
	}

	/**
	 * Pans by the scroll distance, then pulls the monitor back so it still fills or centers in the
	 * view.
	 */
	private void doMoveTabletMode(float distanceX, float distanceY) {
			synchronized(redrawSync) {
				scaleMatrix.postTranslate(-distanceX, -distanceY);
				float[] delta = new float[]{0, 0};
				if (boxScreen(delta))  {
					scaleMatrix.postTranslate(delta[0], delta[1]);	
				}
			}
	}
	/**
	 * Pans, then undoes the pan if the view center would leave the monitor. Outside tablet mode,
	 * the framebuffer point under the center becomes the cursor and is sent with drag as the
	 * button state.
	 */
	private void doMoveScreen(float distanceX, float distanceY, boolean drag) {
			synchronized(redrawSync) {
				scaleMatrix.postTranslate(-distanceX, -distanceY);
				float p[] = { monitorBounds.left, monitorBounds.top, monitorBounds.right, monitorBounds.bottom };
				scaleMatrix.mapPoints(p);

				if (!(p[0] <= desktopWidth / 2 && p[1] <= desktopHeight / 2 && p[2] >= desktopWidth / 2 && p[3] >= desktopHeight / 2)) {
					scaleMatrix.postTranslate(distanceX, distanceY);
				} else {
					if (options.mouseMode == Options.MouseMode.TABLET) {
						return;
					}
					Matrix m = new Matrix();
					if (scaleMatrix.invert(m))
					{
						float pos[] = new float[] {desktopWidth/2, desktopHeight/2};
						m.mapPoints(pos);
						if (((int)pos[0]) != cursorX || ((int)pos[1]) != cursorY || ((int)pos[0]) != hostCursorX || ((int)pos[1]) != hostCursorY) {
							processLocalMouseEvent((int)pos[0], (int)pos[1], drag);
							setCursorPos((int)pos[0], (int)pos[1]);
						}
					} else {
						Log.d(Config.TAG, "Cannot invert matrix");
					}
				}
			}
	}

	/**
	 * Moves the cursor in view space opposite to the scroll distance and maps it back. Moves that
	 * leave the monitor are dropped. Returns true when the view also panned, so the caller redraws
	 * everything.
	 */
	private boolean doMoveMouse(float distanceX, float distanceY, boolean drag) {
		boolean dirtyCursor = false;
		synchronized(redrawSync) {
			float[] pos = {cursorX, cursorY};
			scaleMatrix.mapPoints(pos);
			Matrix m = new Matrix();
			if (scaleMatrix.invert(m)) {
				float[] desktopPos = new float[2];
				pos[0] -= distanceX;				
				pos[1] -= distanceY;
				m.mapPoints(desktopPos, pos);

				float x = desktopPos[0];
				float y = desktopPos[1];

				if (x >= monitorBounds.left && x < monitorBounds.right && y >= monitorBounds.top && y < monitorBounds.bottom)
				{
					addDirtyRectUnlocked(localCursorRect);
					addDirtyRectUnlocked(hostCursorRect);
	                processLocalMouseEvent(x, y, drag);
	    			setCursorPos(x, y);

					// Scroll the screen when the cursor gets close to its edge
					float[] p = new float[] {monitorBounds.left, monitorBounds.top, monitorBounds.right, monitorBounds.bottom };
					scaleMatrix.mapPoints(p);
					// Edge scrolling: moving left within the left tenth, while the monitor extends
					// past the left edge, pans by the same distance. The pan is capped at -p[0] so
					// the edge stops at 0. The other three cases mirror this.
					if (distanceX > 0 && Math.round(p[0]) < 0 && pos[0] < desktopWidth / 10) {
						if (distanceX > -p[0])
							distanceX = -p[0];
						scaleMatrix.postTranslate(distanceX, 0);
						dirtyCursor = true;
					}
					else if (distanceX < 0 && Math.round(p[2]) > desktopWidth && pos[0] > desktopWidth * 9 / 10) {
						if (distanceX < -(p[2] - (desktopWidth)))
							distanceX = -(p[2] - (desktopWidth));
						scaleMatrix.postTranslate(distanceX, 0);
						dirtyCursor = true;
					}
					if (distanceY > 0 && Math.round(p[1]) < 0 && pos[1] < desktopHeight / 10) {
						if (distanceY > -p[1])
							distanceY = -p[1];

						scaleMatrix.postTranslate(0, distanceY);
						dirtyCursor = true;
					}
					else if (distanceY < 0 && Math.round(p[3]) > desktopHeight && pos[1] > desktopHeight * 9 / 10) {
						if (distanceY < -(p[3] - desktopHeight))
							distanceY = -(p[3] - desktopHeight);
						scaleMatrix.postTranslate(0, distanceY);
						dirtyCursor = true;
					}
					if (dirtyCursor)
						addDirtyRectUnlocked(null);
					else {
						addDirtyRectUnlocked(localCursorRect);
						addDirtyRectUnlocked(hostCursorRect);
					}
				}
			}
			else {
				Log.d(Config.TAG, "Cannot invert matrix");
			}
		}
		return dirtyCursor;
	}	
	
	/**
	 * Current zoom relative to framebuffer pixels. Cursor sizing and the min/max limits in
	 * onScaleEnd depend on it.
	 */
	float factor = 1.0f;

	void setZoomFactor(float factor) {
		this.factor = factor;
	}
	
	 private float[] mousePosPoint = new float[2]; 
	 /**
	  * Clamps negative view coordinates to 0 and maps them to the framebuffer. Returns null if the
	  * matrix cannot be inverted. The returned array is shared, so the next call overwrites it.
	  */
	 float[] getMousePos(float x, float y) {
			Matrix m = new Matrix();
			if (scaleMatrix.invert(m)) {
				synchronized(redrawSync) {
					if (x < 0)
						x = 0;
					if (y < 0)
						y = 0;
					mousePosPoint[0] = x;
					mousePosPoint[1] = y;
					m.mapPoints(mousePosPoint);
				}
			} else {
				return null;
			}
			return mousePosPoint;
	}
	 
	private Bitmap defaultCursorShape;

	/**
	 * Fixed hotspot (10,6) and size 32x32 are used with the bundled default cursor.
	 */
	void setDefaultCursorShape() {
		this.cursorShape = this.defaultCursorShape;
		cursorShapeCrc =  crc32Bitmap(this.cursorShape);
		this.hotX = 10;
		this.hotY = 6;
		this.cursorW = 32;
		this.cursorH = 32;
	}
	/**
	 * Hotspot offsets are divided by factor because the cursor is drawn at 1/factor. For example,
	 * hotX 10 at factor 2 puts the rect 5 units left of cursorX.
	 */
	private void setLocalCursorRect() {
		localCursorRect.set((int)cursorX - (int)Math.ceil(hotX / factor),
				(int)cursorY - (int)Math.ceil(hotY / factor),
				(int)cursorX + (int)Math.ceil((cursorW - hotX) / factor),
				(int)cursorY + (int)Math.ceil((cursorH - hotY) / factor));
	}
	/**
	 * The host cursor is drawn unscaled, so its rect uses the raw hotspot and size.
	 */
	private void setHostCursorRect() {
		hostCursorRect.set(hostCursorX
				- hotX,
				hostCursorY
						- hotY,
				hostCursorX
						- hotX + cursorW,
				hostCursorY
						- hotY + cursorH);
	}
	/**
	 * Optional GL renderer. Each drawing call checks it for null first, and postRedraw does
	 * nothing without it.
	 */
	GLView glView;

	boolean implement_update = false;

	/**
	 * Picks the monitor before reinit, because MODE_INIT positions the matrix from monitorBounds.
	 * The default cursor is decoded at the viewer's desktop density and shrunk to 85 percent.
	 */
	render(rdesktop viewer) throws IOException
	{
		this.activityHolder = viewer.activityHolder;
		this.options = viewer.options;
		this.tightInflaters = new Inflater[4];

 		options.setMonitor(this, options.selectedMonitor);        
		reinit(0, 0, viewer.desktopWidth, viewer.desktopHeight, RenderMode.MODE_INIT, viewer);
		
		deviceDensity = viewer.getApplicationContext().getResources().getDisplayMetrics().density;
		
		final Bitmap defaultCursorShape = BitmapFactory.decodeResource(viewer.getResources(), R.drawable.def_cursor_shape, new BitmapFactory.Options() {{
			inDensity = (int)(DisplayMetrics.DENSITY_DEFAULT * viewer.desktopDensity);
		}});
		this.defaultCursorShape = Bitmap.createScaledBitmap(defaultCursorShape, (int)(defaultCursorShape.getWidth() * 0.85), (int)(defaultCursorShape.getHeight() * 0.85), false);
		setDefaultCursorShape();
		setLocalCursorRect();
		if (glView != null) {
			glView.setCursorShape();
		}
	}
	
	void reinit(int renderMode) {
		reinit(desktopX, desktopY, desktopWidth, desktopHeight, renderMode);
	}
	
	void reinit(final int renderMode, final rdesktop viewer) {
		reinit(desktopX, desktopY, desktopWidth, desktopHeight, renderMode, viewer);

	}
	/**
	 * Updates the size, then runs the full reinit on the UI thread and waits. That reinit reads
	 * the viewer's current size, replacing the given width and height.
	 */
	void reinit(final int x, final int y, int newWidth, int newHeight, final int renderMode) {

		desktopWidth = newWidth;
		desktopHeight = newHeight;

		rdesktop.printStack();
		activityHolder.performUIActionAndWait(new ActivityHolder.Action(activityHolder) {
			@Override
			public void perform(rdesktop viewer) {
				desktopWidth = viewer.desktopWidth;
				desktopHeight = viewer.desktopHeight;
				reinit(x, y, desktopWidth, desktopHeight, renderMode, viewer);
			}
		});
		
	}
	
	void reinit(final int x, final int y, int newWidth, int newHeight, final int renderMode, final rdesktop viewer) {		
		slowSpeedBooster = options.slowSpeedBooster;
        if (glView != null) {
        	glView.opengl_onResize(monitorBounds.width(), monitorBounds.height());
        }

		
		// MODE_INIT starts a new matrix: cursor at the monitor center, monitor centered in the
		// view, zoomed by factor around the view center. The position is then sent to the host.
		if (renderMode == RenderMode.MODE_INIT) {
			desktopWidth = newWidth;
			desktopHeight = newHeight;
			scaleMatrix = new Matrix();
			setCursorPos((int)monitorBounds.centerX(), (int)monitorBounds.centerY(), true);
			scaleMatrix.postTranslate(-(monitorBounds.width() - desktopWidth) / 2, -(monitorBounds.height() - desktopHeight) / 2);
			scaleMatrix.postScale(factor, factor, desktopWidth/2, desktopHeight/2);
		    processLocalMouseEvent(cursorX, cursorY);
		}		
		int addW = (newWidth - desktopWidth) / 2; 
		int addH = (newHeight - desktopHeight) / 2;
		desktopWidth = newWidth;
		desktopHeight = newHeight;
		this.desktopX = x;
		this.desktopY = y;
		int screenWidth = desktopWidth;
		int screenHeight = desktopHeight;
		// Outside mobile mode, with a keyboard state other than off, the display height replaces
		// the view height in the fit calculations.
		if (!Config.domobile && options.keyboardState != KBD_STATE_OFF)
			screenHeight = viewer.getResources().getDisplayMetrics().heightPixels;
		float widthRatio = ((float)screenWidth) / monitorBounds.width();
		float heightRatio = ((float)screenHeight) / monitorBounds.height();
		// For example, a 1080x1920 view and a 1920x1080 monitor give ratios 0.5625 and about 1.78,
		// so minScale is 0.5625. A smaller factor is raised to it around the view center.
		this.minScale = widthRatio > heightRatio ? heightRatio : widthRatio;
		if (factor < this.minScale) {
			float extraRatio = this.minScale / factor; 
			scaleMatrix.postScale(extraRatio, extraRatio, desktopWidth/2, desktopHeight/2);
			factor = this.minScale;
			setLocalCursorRect();
		}
		
		setLocalCursorRect();
		
		// Rescales so the matrix's scale becomes 1.5 around the cursor's screen point. For
		// example, a current scale of 0.5 gives postScale 3. It also leaves fit mode.
		if (renderMode == RenderMode.MODE_ZOOM)
		{
			float[] coordinates = new float[9];
			scaleMatrix.getValues(coordinates);
			float scaleX = (1.5f / coordinates[Matrix.MSCALE_X]);
			float scaleY =  (1.5f / coordinates[Matrix.MSCALE_Y]);
			factor = 1.5f;
			float[] pos = new float[]{cursorX, cursorY};
			scaleMatrix.mapPoints(pos);
			scaleMatrix.postScale(scaleX, scaleY, pos[0], pos[1]);
			if (options.fitMode) {
				options.fitMode = false;
				viewer.zoomButton.setState(options.fitMode);
			}
		}
		else if (options.fitMode || renderMode == RenderMode.MODE_FIT) {			
			// In best-view fit the scale becomes 1. Otherwise it is the smaller view-to-monitor
			// ratio, set around the view center, and fit mode is switched on.
			if (options.bestView) {
				float[] coordinates = new float[9];
				scaleMatrix.getValues(coordinates);
				float scaleX = (1f / coordinates[Matrix.MSCALE_X]);
				float scaleY =  (1f / coordinates[Matrix.MSCALE_Y]);
				factor = 1f;
				scaleMatrix.postScale(scaleX, scaleY, screenWidth/2, screenHeight/2);

			} else {
				float scale = Math.min((float) screenWidth / monitorBounds.width(), (float) screenHeight / monitorBounds.height());
				float[] coordinates = new float[9];
				scaleMatrix.getValues(coordinates);
				float scaleX = (scale / coordinates[Matrix.MSCALE_X]);
				float scaleY =  (scale / coordinates[Matrix.MSCALE_Y]);
				factor = scale;
				scaleMatrix.postScale(scaleX, scaleY, screenWidth/2, screenHeight/2);
			}
			if (!options.fitMode) {
				options.fitMode = true;
				viewer.zoomButton.setState(options.fitMode);

			}
		}
		
		// Same 10 percent cursor margin as boxCursor, then the same monitor clamping as boxScreen.
		float[] pos = new float[]{cursorX, cursorY};
		scaleMatrix.mapPoints(pos);
		
		int marginX = desktopWidth / 10;
		int marginY = desktopHeight / 10;
		if (pos[0] - marginX < 0) {
			float delta = -(pos[0] - marginX);
			scaleMatrix.postTranslate(delta, 0);	
		} else if (pos[0] + marginX > desktopWidth) {
			float delta = desktopWidth - (pos[0] + marginX);
			scaleMatrix.postTranslate(delta, 0);
		}
		if (pos[1] - marginY < 0) {
			float delta = -(pos[1] - marginY);
			scaleMatrix.postTranslate(0, delta);	
		} else if (pos[1] + marginY > desktopHeight) {
			float delta = desktopHeight - (pos[1] + marginY);
			scaleMatrix.postTranslate(0, delta);
		}
		
		RectF mapRect = new RectF();
		scaleMatrix.mapRect(mapRect, monitorBounds);

		if (mapRect.width() < desktopWidth) {
			scaleMatrix.postTranslate(-mapRect.left + (desktopWidth - mapRect.width())/2, 0);
		} else if (mapRect.left > 0) {
			scaleMatrix.postTranslate(-mapRect.left, 0);
		} else if (mapRect.right  < desktopWidth) {
			scaleMatrix.postTranslate(desktopWidth - mapRect.right, 0);
		}
		if (mapRect.height() < desktopHeight) {
			scaleMatrix.postTranslate(0, -mapRect.top + (desktopHeight - mapRect.height())/2);
		} else if (mapRect.top > 0) {
			scaleMatrix.postTranslate(0, -mapRect.top);
		} else if (mapRect.bottom  < desktopHeight) {
			scaleMatrix.postTranslate(0, desktopHeight - mapRect.bottom);
		}

		if (options.mouseMode == Options.MouseMode.SCREEN_MOVES) {
			centerMouse(false);
		}
		
		if (glView != null) {
			glView.setCursorPosition(false);
		}
	    // One-element array so the listeners can share the flag. A pinch sets it to block scroll,
	    // fling and long press until the next single-finger down clears it.
	    final boolean[] doDrag = new boolean[] {false};
		
		scaleGestureDetector = new ScaleGestureDetector(viewer, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			private boolean inScale = false;
			private boolean scaled = false;						
			private PointF lastFocus = null;
			
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				final float scale = detector.getScaleFactor();
				// Changes within 1 percent (0.99 to 1.01) are ignored. Tablet mode zooms around
				// the finger focus; other modes zoom around the cursor's screen point so the
				// cursor stays put.
				if (scale > 0.99f && scale < 1.01f) {
					return false;
				}
				scaled = true;
				didScale = true;
				doDrag[0] = true;
				final PointF focus = new PointF(detector.getFocusX(), detector.getFocusY());
				lastFocus = focus;
				final float newScale = factor * scale;
				if (options.mouseMode == Options.MouseMode.TABLET) {
					synchronized (redrawSync) {	
						factor = newScale;						
						scaleMatrix.postScale(scale, scale, focus.x, focus.y);						
					}
				} else {
					synchronized (redrawSync) {	
						float[] pos = new float[] {cursorX, cursorY};
						scaleMatrix.mapPoints(pos);
						focus.x = pos[0];
						focus.y = pos[1];
						factor = newScale;	
						setLocalCursorRect();

						scaleMatrix.postScale(scale, scale, focus.x, focus.y);
						
					}
					setCursorPos(cursorX, cursorY);
				}
				postRedraw(0);
				return true;
			}
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				inScale = true;
				scaled = false;				
				return true;
			}
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {						
				// Runs when a scale happened or no scale began. The factor is clamped to
				// [minScale, MAX_SCALE] around the last focus. For example, factor 0.4 with
				// minScale 0.5625 scales by 1.40625. In best view, too small a factor refits
				// instead and returns early.
				if (!inScale || scaled) {
					synchronized (redrawSync) {							
						if (factor < minScale && lastFocus != null) {
							float m = minScale / factor;
							setLocalCursorRect();
							if (options.bestView) {
								reinit(RenderMode.MODE_FIT);
								viewer.zoomButton.setState(1);
								return;
							}
							scaleMatrix.postScale(m, m, lastFocus.x, lastFocus.y);
							factor = minScale;
							setCursorPos(cursorX, cursorY);
							postRedraw(0);
						} else if (factor > MAX_SCALE && lastFocus != null) {
							float m = MAX_SCALE / factor;
							setLocalCursorRect();
							scaleMatrix.postScale(m, m, lastFocus.x, lastFocus.y);
							factor = MAX_SCALE;
						}
						float[] pos = new float[] {cursorX, cursorY};
						scaleMatrix.mapPoints(pos);
						
						// After clamping, SCREEN_MOVES recenters on the cursor and tablet mode
						// re-boxes the monitor. Other modes use a 5 percent cursor margin and then
						// clamp the monitor.
						if (options.mouseMode == Options.MouseMode.SCREEN_MOVES) {
							float[] delta = new float[] {desktopWidth/2, desktopHeight/2};
							scaleMatrix.postTranslate(delta[0] - pos[0], delta[1] - pos[1]);
						} else if (options.mouseMode == Options.MouseMode.TABLET) {
							float[] delta = new float[] {0, 0};
							if (boxScreen(delta)) {
								scaleMatrix.postTranslate(delta[0], delta[1]);
							}
						} else {		

							int screenWidth = desktopWidth;
							int marginX = (int)(screenWidth * 0.05f);
							int screenHeight = desktopHeight;
							int marginY = (int)(screenHeight * 0.05f);
							if (pos[0] - marginX < 0) {
								float delta = -(pos[0] - marginX);
								scaleMatrix.postTranslate(delta, 0);	
							} else if (pos[0] + marginX > screenWidth) {
								float delta = screenWidth - (pos[0] + marginX);
								scaleMatrix.postTranslate(delta, 0);
							}
							if (pos[1] - marginY < 0) {
								float delta = -(pos[1] - marginY);
								scaleMatrix.postTranslate(0, delta);	
							} else if (pos[1] + marginY > screenHeight) {
								float delta = screenHeight - (pos[1] + marginY);
								scaleMatrix.postTranslate(0, delta);
							}
							RectF mapRect = new RectF();
							scaleMatrix.mapRect(mapRect, monitorBounds);
							if (mapRect.width() < desktopWidth) {
								scaleMatrix.postTranslate(-mapRect.left + (desktopWidth - mapRect.width())/2, 0);
							} else if (mapRect.left > 0) {
								scaleMatrix.postTranslate(-mapRect.left, 0);
							} else if (mapRect.right  < desktopWidth) {
								scaleMatrix.postTranslate(desktopWidth - mapRect.right, 0);
							}
							if (mapRect.height() < desktopHeight) {
								scaleMatrix.postTranslate(0, -mapRect.top + (desktopHeight - mapRect.height())/2);
							} else if (mapRect.top > 0) {
								scaleMatrix.postTranslate(0, -mapRect.top);
							} else if (mapRect.bottom  < desktopHeight) {
								scaleMatrix.postTranslate(0, desktopHeight - mapRect.bottom);
							}
						}
						setCursorPos(cursorX, cursorY);
						postRedraw(0);
						// The fit button follows exact float equality: factor 1 in best view, or
						// the computed fit scale otherwise.
						if (options.bestView) {
							if (options.fitMode) {
								if (factor == 1.0f) {
									options.fitMode = true;
									viewer.zoomButton.setState(options.fitMode);
								} else {
									options.fitMode = false;
									viewer.zoomButton.setState(options.fitMode);

								}
							}
						} else {
							int screenWidth = desktopWidth;
							int screenHeight = desktopHeight;
							if (!Config.domobile && options.keyboardState != KBD_STATE_OFF)
								screenHeight = viewer.getResources().getDisplayMetrics().heightPixels;
							float scale = Math.min((float) screenWidth / monitorBounds.width(), (float) screenHeight / monitorBounds.height());
							if (options.fitMode) {
								if (factor != scale) {
									options.fitMode = false;
									viewer.zoomButton.setState(options.fitMode);

								}
							} else {
								if (factor == scale) {
									options.fitMode = true;
									viewer.zoomButton.setState(options.fitMode);
								}
							}
						}
					}
				}
				inScale = false;
			}
			
			
		});
		
		gestureDetector = new GestureDetector(viewer, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Multi-finger downs and downs during a pinch are declined, so no scroll or fling
				// follows them.
				if (scaleGestureDetector.isInProgress() || e.getPointerCount() != 1) 
					return false;
				doDrag[0] = false;
				return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (doDrag[0]) {
					return false;
				}

				// A fling glides for 400 ms over velocity*0.2 pixels, for example 400 px at 2000
				// px/s. With tension 0 the overshoot curve is (t-1)^3+1, which starts fast and
				// eases out. Each step moves by the gap between consecutive curve points and
				// reposts itself until the time is up.
				final long duration = 400;
				final float factor = 0.4f;
				final float xComponent = velocityX * factor / 2;
				final float yComponent = velocityY * factor / 2;
			
				final Interpolator animateInterpolator = new OvershootInterpolator(0);
				final long startTime = System.currentTimeMillis();
				final long endTime = startTime + duration;
				final Runnable[] stepper = new Runnable[1];
				
				stepper[0] = new Runnable() {
					private float prevXComponent = 0.0f;
					private float prevYComponent = 0.0f;

					@Override
					public void run() {

						float sinceStart = (float) (System.currentTimeMillis() - startTime);
						float frac = sinceStart / (endTime - startTime);
						
						float zFactor = animateInterpolator.getInterpolation(frac);

						float nextXComponent = (zFactor * xComponent);
						float nextYComponent = (zFactor * yComponent);

						float curDistanceX = this.prevXComponent - nextXComponent;														
						float curDistanceY = this.prevYComponent - nextYComponent;
						this.prevXComponent = nextXComponent;
						this.prevYComponent = nextYComponent;
						
						if (options.mouseMode == Options.MouseMode.SCREEN_MOVES) {
							doMoveScreen(curDistanceX, curDistanceY, false);
							postRedraw(0);
						} else if (options.mouseMode == Options.MouseMode.TABLET) {
							doMoveTabletMode(curDistanceX, curDistanceY);
							postRedraw(0);							
						} else {
							doMoveMouse(curDistanceX, curDistanceY, false);
							postRedraw(0, EMPTY_RECT);
						}

						if (sinceStart < duration) {
							viewer.mainHandler.post(stepper[0]);
						}
					}
				};
				
				viewer.mainHandler.post(stepper[0]);
				
				return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {						
					// A long press after a pinch is ignored; otherwise it may start a drag in the
					// dragging detector.
					if (doDrag[0]) {
						return;
					}
					draggingGestureDetector.onLongPressEvent(e);
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					if (doDrag[0]) {
						return false;
					}
					if (options.mouseMode == Options.MouseMode.SCREEN_MOVES) {
						doMoveScreen(distanceX, distanceY, false);
						postRedraw(0);
					} else if (options.mouseMode == Options.MouseMode.TABLET) {
						doMoveTabletMode(distanceX, distanceY);
						postRedraw(0);						
					} else {
						// In mouse mode a full redraw is requested only when the view panned;
						// otherwise EMPTY_RECT is passed.
						boolean isUpdated = doMoveMouse(distanceX, distanceY, false);
						postRedraw(0, isUpdated ? null : EMPTY_RECT);
					}
					return true;
				}
				
				@Override
				public void onShowPress(MotionEvent e) {
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}				
			}, viewer.mainHandler, true);



		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				// In tablet mode a tap first moves the cursor to the touched point. A pending
				// right-mouse option makes this a single right click, and the button is reset on
				// the UI thread.
				if (options.mouseMode == Options.MouseMode.TABLET) {
					float[] pos = getMousePos(event.getX(), event.getY());
					processLocalMouseEvent(pos[0], pos[1], false);
					setCursorPos(pos[0], pos[1]);
				}
				if (options.rightMouse)
				{
					processRightMouseClickEvent();
					viewer.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (viewer.rightMouseButton != null)
							{
								options.rightMouse = false;
								viewer.rightMouseButton.setState(false);
							}

						}
					});
				}
				else {
					processMouseClickEvent();
				}
				return true;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				if (options.mouseMode == Options.MouseMode.TABLET) {
					float[] pos = getMousePos(event.getX(), event.getY());
					processLocalMouseEvent(pos[0], pos[1], false);
					setCursorPos(pos[0], pos[1]);
				}
				processMouseDoubleClickEvent();
				return true;
			}
		});
		
		// Drags press the button at the start (unless it is a trackball) and release it at the
		// end. In between, tablet mode follows the finger; the other modes pan or move the cursor
		// with the button held.
		draggingGestureDetector = new DraggingGestureDetector(options, desktopWidth, desktopHeight) {
			@Override
			protected boolean onDragBegin(MotionEvent event, boolean isTrackball) {

				if (options.mouseMode == Options.MouseMode.TABLET) {
					float[] pos = getMousePos(event.getX(), event.getY());
					processLocalMouseEvent(pos[0], pos[1], false);
					setCursorPosForced(pos[0], pos[1]);					
					if (glView != null) {
						glView.showCursorView(true, !isTrackball);
					}
				} else if ((options.mouseMode == Options.MouseMode.MOUSE_MOVES) || (options.mouseMode == Options.MouseMode.SCREEN_MOVES)) {
					if (glView != null && !isTrackball) {

						glView.showCursorView(false, true);	

					}
				}
				if (!isTrackball) {
					processLocalMouseEvent(cursorX, cursorY, true);
				}
				return true;
			}
			
			@Override
			protected void onDragEnd(MotionEvent e) {
				processLocalMouseEvent(cursorX, cursorY, false);
				if (glView != null) {
					glView.showCursorView(false, false);
				}
			}
			
			@Override
			protected void onDrag(MotionEvent event, float distanceX, float distanceY, boolean isTrackball) {
				if (options.mouseMode == Options.MouseMode.TABLET) {
					synchronized (redrawSync) {	
						float[] pos = getMousePos(event.getX(), event.getY());
						processLocalMouseEvent(pos[0], pos[1], !isTrackball);
						setCursorPos(pos[0], pos[1]);
						if (glView != null && !isTrackball) {
							glView.showCursorView(true, true);
						}
					}
				} else if (options.mouseMode == Options.MouseMode.SCREEN_MOVES) {		
						if (glView != null  && !isTrackball) {
							
						glView.showCursorView(false, true);
							
	
					} 
					doMoveScreen(distanceX, distanceY, true);
					postRedraw(0);
				} else {
					if (glView != null  && !isTrackball) {

						glView.showCursorView(false, true);		

					} 
					doMoveMouse(distanceX, distanceY, true);
					postRedraw(0, EMPTY_RECT);
				}
					
			}
		};

		// Losing focus tries to take it back through focusLost.
		viewer.frame.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					focusLost(v);
				}
			}
		});
		 viewer.frame.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {					
					try {
						// The dragging detector sees each event first, and the gesture detector
						// only gets events it leaves. The scale detector always sees every event.
						boolean consumed = draggingGestureDetector.onTouchEvent(event);
						if (!consumed) {
							consumed = gestureDetector.onTouchEvent(event);
						}
						boolean scaleConsumed = scaleGestureDetector.onTouchEvent(event);
						// A second finger lifted without scaling is a right click
						if (( event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
							Log.e("", "");
							if (!didScale) {
								processRightMouseClickEvent();
							}
							else 
								didScale = false;
						}
						return consumed || scaleConsumed;
					}
					catch (Exception e) {
						Log.w(Config.TAG, e);
					}
					return true;
				}
			});
		 

		 
		 postRedraw(REDRAW_TIMEOUT);
	}

	 /**
	  * Sleeps 500 ms on the calling thread before asking the frame for focus again. Any error is
	  * ignored.
	  */
	 void focusLost(View view) {
		try {
			Thread.sleep(500);
			if (view instanceof rdesktop.RDesktopFrame)
					((rdesktop.RDesktopFrame)view).requestFocus();				
		} catch (Exception e) {
		}
	}
	
    void focusGained(View view) {
	}
    

	public void postRedraw(int delay) {
		postRedraw(delay, null);
	}
    
    private static native void bitmapToBitmap(Bitmap src, Bitmap dest, int destX, int destY);

    private boolean erase = false;
    private Rect redrawRect = new Rect(0, 0, 0, 0);
    
    /**
     * Any dirty mark sets erase, so the next callDraw redraws the whole surface.
     */
    private void addDirtyRectUnlocked(Rect r) {
	   	erase = true;
     	updateNeeded = true;
    }
    
    public void addDirtyRect(Rect r) {
    	synchronized(redrawSync) {
    		addDirtyRectUnlocked(r);
    	}
   	}

	/**
	 * Redraws go through the GL view: an attached glView is asked to render, and with none nothing
	 * happens.
	 */
	public void postRedraw(int delay, Rect rect) {
		if (glView != null) {
			glView.requestRender();
		}
	}

	private RectF clipRect = new RectF();
    private Rect screenClipRect = new Rect();
	
	/**
	 * Synchronized on this object, the same monitor used to hand off onConnect.
	 */
	public synchronized void enableInput(boolean enable)
	{
		if (enable)
		{
			options.inputEnabled = true;
		}
		else
		{
			options.inputEnabled = false;
		}
	}

	/**
	 * Eight-bit takes precedence over sixteen-bit, and 32-bit is the fallback. The previous
	 * choices are saved first. The 8-bit layout (maxima 7,7,3 and shifts 0,3,6) matches
	 * colorFromBytes8. Buffers are rebuilt right after.
	 */
	public void setPixelFormat() throws IOException
	{
		options.oldEightBitColors = options.eightBitColors;
        options.oldSixteenBitColors = options.sixteenBitColors;
		if (options.eightBitColors)
		{
			this.rfb.writeSetPixelFormat(8, 8, false, true, 7, 7, 3, 0, 3, 6);
			this.bytesPixel = 1;
		}

		else if (options.sixteenBitColors)
		{
			this.rfb.writeSetPixelFormat(16, 16, true, true, 31, 63, 31, 11, 5, 0);
			this.bytesPixel = 2;
		}
		else
		{
			this.rfb.writeSetPixelFormat(32, 24, true, true, 255, 255, 255, 0, 8, 16);
			this.bytesPixel = 4;
		}
		this.updateFramebufferSize();
	}

	/**
	 * Big-endian. The low byte is masked to stop sign extension; for example, 0xF8 and 0x1F give
	 * 0xF81F.
	 */
	static short colorFromBytes16(byte high, byte low) {
		return (short) (high << 8 | low & 0xff);
	}

	/** An 8-bit pixel (red in bits 0-2, green in 3-5, blue in 6-7) as RGB565. */
	static short colorFromBytes8(byte pixel) {
		// Each field is spread over 0 to 255, so pixel 0xFF gives 255 for every channel and packs
		// to 0xFFFF. The mask after the shift discards sign bits.
		return makeRGB16((pixel & 7) * 255 / 7, (pixel >> 3 & 7) * 255 / 7, (pixel >> 6 & 3) * 255 / 3);
	}

	/**
	 * Clamps a channel to 0 to 255.
	 */
	private static int constrainColorComp(int value) {
		if (value > 255) {
			value = 255;
		} else if (value < 0) {
			value = 0;
		}
		return value;
	}

	private static native void copyBytesToInts(byte[] src, int srcOffset, int[] dest, int destOffset, int len);

	private static native void copyBytesToShorts(byte[] src, int srcOffset, short[] dest, int destOffset, int len);

	private static native void decodeGradient16(byte[] data, short[] pixels, int offset, int w, int h, short[] prevRow);

	private static native void decodeGradient32(byte[] data, int[] pixels, int offset, int w, int h, int[] prevRow);

	private static native void decodeIndexedData16(int x, int y, int w, int h, byte[] data, byte[] palette, short[] pixels);

	static int getBlue(int color) {
		return color & 0xff;
	}

	/**
	 * The 16-bit getters move each field to the top of a byte. For example, blue 31 gives 248 and
	 * green 63 gives 252.
	 */
	static int getBlue16(int color) {
		return (color & 0x1f) << 3;
	}

	static int getGreen(int color) {
		return color >> 8 & 0xff;
	}

	static int getGreen16(int color) {
		return (color >> 5 & 0x3f) << 2;
	}

	static int getRed(int color) {
		return color >> 16 & 0xff;
	}

	static int getRed16(int color) {
		return (color >> 11 & 0x1f) << 3;
	}

	/**
	 * Opaque ARGB; for example, (0x12,0x34,0x56) gives 0xFF123456.
	 */
	static int makeRGB(int r, int g, int b) {
		return (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff | 0xff000000;
	}

	/**
	 * Keeps the top 5, 6 and 5 bits. For example, (255,128,0) gives 0xF800|0x400 = 0xFC00.
	 */
	static short makeRGB16(int r, int g, int b) {
		return (short) ((r >> 3 & 0x1f) << 11 | (g >> 2 & 0x3f) << 5 | b >> 3 & 0x1f);
	}

	private byte[] findSuitableBuffer(int len) { return null; }
	void recycleBuffer(byte[] buf) {}

	native static public int crc32Bitmap(Bitmap bmp);

	/**
	 * The Drawable entry point paints nothing; frames come from callDraw or glView.
	 */
	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	/**
	 * Reported opaque because draw fills its clip with black before the framebuffer.
	 */
	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}
