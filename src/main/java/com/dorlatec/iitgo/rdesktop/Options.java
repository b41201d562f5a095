/*
 * Holds the per-session settings a remote desktop view reads and writes, such as colour depth,
 * mouse mode and toolbar and input flags, plus the selected monitor and its bounds. It also owns
 * the audio playback and recording threads, creating, pausing, resuming and dropping them under
 * one lock for each. setMonitor() picks bounds from the monitor list under monitorInfoLock and
 * updates the given render's bounds. When those bounds change, it posts a UI action that
 * reinitialises and redraws the render. The constructor registers this object with the
 * ActivityHolder it is given.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.RectF;

class Options {
    private AudioThread audioThread = null;
    private Object audioSync = new Object();
    private RecordThread recordThread = null;
    private Object recordingSync = new Object();

    /**
     * 3-3-2 layout: red max 7 at shift 0, green max 7 at shift 3, blue max 3 at shift 6.
     */
    public rfbPixelFormat eightBit = new rfbPixelFormat(8, 8, false, true, 7, 7, 3, 0, 3, 6);
    /**
     * 5-6-5 layout, big-endian: red max 31 at shift 11, green max 63 at shift 5, blue max 31 at
     * shift 0.
     */
    public rfbPixelFormat sixteenBit = new rfbPixelFormat(16, 16, true, true, 31, 63, 31, 11, 5, 0);
    /**
     * 24 colour bits in 32: red, green and blue take 8 bits each, at shifts 0, 8 and 16.
     */
    public rfbPixelFormat thirtytwoBit = new rfbPixelFormat(32, 24, true, true, 255, 255, 255, 0, 8, 16);

    /**
     * Describes a pixel layout: for each colour channel, its maximum value and the bit shift where
     * it starts, plus bits per pixel, depth, byte order and the true-colour flag.
     */
    public class rfbPixelFormat {
        public int bitsPerPixel, depth;
        public boolean bigEndian, trueColour;

        public int redMax, greenMax, blueMax;
        public int redShift, greenShift, blueShift;

        public rfbPixelFormat(int bitsPerPixel, int depth, boolean bigEndian,
                              boolean trueColour, int redMax, int greenMax,
                              int blueMax, int redShift, int greenShift,
                              int blueShift) {
            this.bitsPerPixel = bitsPerPixel;
            this.depth = depth;
            this.bigEndian = bigEndian;
            this.trueColour = trueColour;

            this.redMax = redMax;
            this.greenMax = greenMax;
            this.blueMax = blueMax;
            this.redShift = redShift;
            this.greenShift = greenShift;
            this.blueShift = blueShift;
        }

        public rfbPixelFormat() {
        }
    }

    class MouseMode {
        public final static int SCREEN_MOVES = 0;
        public final static int MOUSE_MOVES = 1;
        public final static int TABLET = 2;

        public final static int UNKNOWN = -1;
    }

    boolean shareDesktop = false;
    boolean eightBitColors = false;
    boolean oldEightBitColors = !eightBitColors;
    boolean sixteenBitColors = true;
    boolean oldSixteenBitColors = !sixteenBitColors;
    public boolean useJpegCompression = true;

    Runnable changeFormatAction = null;
    Object changeFormatSync = new Object();

    /**
     * Holds one of the MouseMode constants; TABLET by default.
     */
    int mouseMode = MouseMode.TABLET;
    boolean rightMouse = false;

    int keyboardState = 0;
    boolean hadExternalKeyboard = false;

    boolean toolbarIsShowing = false;

    boolean fitMode = true;
    boolean bestView = false;

    boolean hostCursorIsShowing = true;

    boolean inputEnabled = true;

    boolean slowSpeedBooster = false;

    boolean soundEnabled = false;
    boolean disconnectOnBackground = Config.domobile;

    boolean hw_keyboard = false;

    /**
     * The entry for selection n is index n - 1, and selection 0 (all) maps to the last entry.
     */
    RectF monitorList[];
    Object monitorInfoLock = new Object();
    int selectedMonitor = 0; // 0 - all, 1- primary, 2 - secondary, ...

    public int currentSubactivity = 0;

    ActivityHolder activityHolder;

    public Options(ActivityHolder activityHolder) {
        this.activityHolder = activityHolder;
        // Registration runs after every field initialiser, so the holder sees a fully set-up
        // object.
        activityHolder.setOptions(this);
    }


    void setMonitor(final render vc, int monitor) {
        RectF prev = vc != null ? vc.monitorBounds : null;
        RectF bounds = null;
        synchronized (monitorInfoLock) {
            selectedMonitor = monitor;
            // A missing list or an out-of-range selection falls back to 1.
            if (monitorList == null || selectedMonitor >= monitorList.length) {
                selectedMonitor = 1;
            }
            if (monitorList != null) {
                int mon = selectedMonitor - 1;
                // Selection 0 wraps to the last entry. With three entries, 0 gives index 2 and 2
                // gives index 1, while 5 falls back to 1 and gives index 0.
                if (mon < 0)
                    mon = monitorList.length - 1;
                bounds = monitorList[mon];
            } else {
                // Without a list, the bounds cover the whole framebuffer of the render's rfb, or a
                // fixed 1024x769 when there is none.
                if (vc != null && vc.rfb != null)
                    bounds = new RectF(0, 0, vc.rfb.framebufferWidth, vc.rfb.framebufferHeight);
                else
                    bounds = new RectF(0, 0, 1024, 769);
            }
            if (monitorList == null) {
                // Seeds a two-entry list, so later calls get these same bounds both for selection
                // 1 and for the last-entry case.
                monitorList = new RectF[] {bounds, bounds};
            }
        }
        if (vc != null) {
            vc.monitorBounds = bounds;
            // equal() is false when either side is null, so a first call with no previous bounds
            // always triggers the reinit.
            if (!equal(bounds, prev)) {
                ActivityHolder.Action action = new ActivityHolder.Action(vc.activityHolder) {

                    @Override
                    protected void perform(rdesktop r) {
                        vc.reinit(render.RenderMode.MODE_INIT, r);
                        vc.postRedraw(0);
                    }
                };
                vc.activityHolder.performUIAction(action);
            }
        }
    }

    private static boolean equal(RectF r1, RectF r2) {
        return r1 != null && r2 != null && r1.left == r2.left && r1.top == r2.top
            && r1.right == r2.right && r1.bottom == r2.bottom;
    }

    private static String rect2string(RectF r) {
        if (r == null)
            return "null";
        return r.left + "," + r.top + " " + r.width() + "x" + r.height();
    }

    void enableSound(boolean enabled) {
        synchronized (audioSync) {
            if(enabled) {
                // A new playback thread is resumed before start(); an existing one is resumed and
                // has audio enabled again.
                if(audioThread == null) {
                    audioThread = new AudioThread(activityHolder);
                    audioThread.resumePlaying();
                    audioThread.start();
                } else {
                    audioThread.resumePlaying();
                    audioThread.enableAudio();
                }
            } else {
                // Disabling disconnects the thread and drops the reference, so the next enable
                // creates a fresh one.
                if(audioThread != null) {
                    if(audioThread != null) {
                        audioThread.disconnectAudio();
                        audioThread = null;
                    }
                }
            }
        }
        synchronized (recordingSync) {
            if(enabled) {
                // Unlike playback, recording is replaced both when there is no thread and when the
                // thread has ended.
                if(recordThread == null || !recordThread.isAlive()) {
                    recordThread = new RecordThread(activityHolder);
                    recordThread.resumeRecording();
                    recordThread.start();
                } else {
                    recordThread.resumeRecording();
                    recordThread.enableMicrophone();
                }
            } else {
                if(recordThread != null) {
                    if(recordThread != null) {
                        recordThread.disconnectMicrophone();
                        recordThread = null;
                    }
                }
            }
        }
    }

    void disconnectSound() {
        if(audioThread != null) {
            audioThread.disconnectAudio();
            audioThread = null;
        }
        if(recordThread != null) {
            recordThread.disconnectMicrophone();
            recordThread = null;
        }
    }

    /**
     * Pause and resume only forward to threads that exist and never create one.
     */
    void pauseSound() {
        synchronized (audioSync) {
            if(audioThread != null) {
                audioThread.pausePlaying();
            }
        }
        synchronized (recordingSync) {
            if(recordThread != null) {
                recordThread.pauseRecording();
            }
        }
    }

    void resumeSound() {
        synchronized (audioSync) {
            if(audioThread != null) {
                audioThread.resumePlaying();
            }
        }
        synchronized (recordingSync) {
            if(recordThread != null) {
                recordThread.resumeRecording();
            }
        }
    }
}
