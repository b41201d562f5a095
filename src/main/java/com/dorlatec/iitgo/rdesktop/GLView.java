/*
 * Shows a remote desktop image in a GLSurfaceView: one OpenGL ES 2.0 texture the size of the
 * desktop is drawn as a single quad, and Android views for the local cursor, the host cursor, a
 * touch bubble and an enlarged cursor-shape preview sit above it. Other threads pass changed
 * rectangles to opengl_drawRect, which queues the texture upload onto the GL thread; opengl_onDraw
 * then places the quad using the render object's scale matrix and monitor bounds. GL work runs on
 * the renderer thread and view work is posted to mainHandler, and both take redrawSync, the lock
 * shared with the render instance. The texture is built once opengl_onCreate has run and
 * opengl_onResize has given a positive size, in either order. Uploads go through the direct
 * staging buffer allocated in opengl_onSurfaceChanged.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorlatec.iitgo.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView that renders only on request and keeps its GL objects, its cursor overlay views
 * and the texture units they use in the fields below.
 */
public class GLView extends GLSurfaceView  {

    static final int DEBUG = 0;
    /**
     * Smallest staging buffer accepted, in bytes: 65536 bytes hold 16384 RGBA pixels, which is
     * four bytes per pixel.
     */
    private static final int MIN_BUFFER_SIZE = 65536;
    /**
     * First staging buffer size tried, 409600 bytes, or 102400 RGBA pixels, for example a 320x320
     * rectangle in one upload.
     */
    private static final int PREFERRED_BUFFER_SIZE = 102400*4;
    /**
     * Attribute and uniform locations looked up from the linked program in opengl_onCreate; they
     * stay valid only for that program object.
     */
    private int mPositionLoc;
    private int mTexCoordLoc;
    private int mSamplerLoc;
    private int mCurCoordLoc;
    private int mHotCurLoc;
    private int mHostCurCoordLoc;
    private int mCurSizeLoc;
    private int mCurSamplerLoc;
    private int mProgramObject;

    /**
     * Direct float buffers made in opengl_onCreate: quad corner positions and texture coordinates,
     * fed to the vertex shader as attribute arrays.
     */
    FloatBuffer mCursorBuffer;
    FloatBuffer mVerticesBuffer;
    FloatBuffer mTextureBuffer;

    /**
     * Last non-null cursor bitmap taken from the render instance; the overlay views and the shape
     * preview are built from it.
     */
    Bitmap cursorShape;
    /**
     * Starts true and turns false when the surface is created or the view resumes; GL entry points
     * return early while it is true.
     */
    boolean paused = true;
    /**
     * Set after the shader program is ready and cleared in opengl_onDestroy; applyNewTextureSize
     * and the draw paths do nothing until it is set.
     */
    boolean openglCreated = false;
    /**
     * Texture size in pixels, taken from opengl_onResize; it is set to -1 when building the
     * texture failed, so the next resize with any size differs and is applied again.
     */
    int mWidth;
    int mHeight;
    /**
     * Size of the GL surface from onSurfaceChanged, used for the viewport and for the vertical
     * flip in opengl_onDraw.
     */
    int mSurfaceWidth;
    int mSurfaceHeight;


    /**
     * Lock object owned by the render instance; holding it keeps texture rebuilds, frame drawing
     * and overlay layout updates from running at the same time as its own work.
     */
    Object redrawSync;

    /**
     * Texture holding the desktop image; mCursor is released with it in recycle and given the
     * staging buffer, but nothing here creates it.
     */
    Texture mTexture;
    Texture mCursor;
    Texture mShadowTexture;

    /**
     * Direct, native-ordered staging buffer owned by this view and lent to each Texture through
     * setBuffer; every upload path fills it before glTexSubImage2D reads it.
     */
    ByteBuffer rectBuffer;


    /**
     * Copies the lock and options from the render instance, so it must be fully set up before this
     * view is made; requests an ES 2.0 context and installs a renderer whose callbacks forward to
     * the opengl_ methods.
     */
    public GLView(Context context, render vc) {
        super(context);
        this.vc = vc;
        this.redrawSync = vc.redrawSync;
        this.options = vc.options;

        setEGLContextClientVersion(2);
        setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                paused = false;
                try {
                    opengl_onCreate();
                } catch( GLException ex ){
                    // A GL failure is logged and not rethrown, so the renderer thread keeps
                    // running with openglCreated possibly still false.
                    Log.w( Config.TAG, ex );
                }
            }
            @Override
            public void onSurfaceChanged(GL10 gl, final int width, final int height) {
                try {
                    opengl_onSurfaceChanged(width, height);
                } catch( GLException ex ){
                    Log.w( Config.TAG, ex );
                }
            }
            @Override
            public void onDrawFrame(GL10 gl) {
                try {
                    opengl_onDraw();
                } catch( GLException ex ){
                    Log.w( Config.TAG, ex );
                }
            }
        });
        // Frames are drawn only when a render is requested, not in a continuous loop.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // Fully transparent 32x32 bitmap shown in the cursor view while the cursor is hidden, so
        // the view keeps a size and a background.
        transparentCursorShape = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
    }


    /**
     * Besides pausing the GL thread, sets the flag that makes the draw and upload methods return
     * without touching GL.
     */
    @Override
    public void onPause() {
        super.onPause();

        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
    }

    /**
     * GL objects belong to the GL thread, so their teardown is queued there instead of running on
     * the caller's thread.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);

        queueEvent(new Runnable() {
            public void run() {
                try {
                    opengl_onDestroy();
                } catch( GLException ex ){
                    Log.w( Config.TAG, ex );
                }
            }
        });
    }

    /**
     * Asks the render instance to resend the whole desktop, needed after a new texture starts out
     * cleared and empty.
     */
    private void requestFullUpdate(){
        if( vc != null ){
            vc.requestFullUpdate = true;
        }
    }

    /**
     * Frees both textures, which also releases their texture units in Texture.delete, and nulls
     * the fields so the draw paths skip them.
     */
    private void recycle() {
        if( mTexture != null ) {
            mTexture.delete();
            mTexture = null;
        }
        if( mCursor != null ) {
            mCursor.delete();
            mCursor = null;
        }
    }


    /**
     * Runs on the GL thread after a surface size change; the staging buffer is allocated once and
     * kept across later size changes.
     */
    public void opengl_onSurfaceChanged( int width, int height ) throws GLException {
        synchronized (redrawSync) {
            mSurfaceWidth = width;
            mSurfaceHeight = height;

            int bufferSize = PREFERRED_BUFFER_SIZE;
            // Tries the preferred size first and, if allocation throws OutOfMemoryError, loops
            // with a smaller size until the buffer exists or the size drops below the minimum.
            while (rectBuffer == null && bufferSize >= MIN_BUFFER_SIZE) {
                try {
                    // The buffer is published under the view's own monitor as well as redrawSync.
                    synchronized (this) {
                        ByteBuffer bb = ByteBuffer.allocateDirect(bufferSize);
                        bb.order(ByteOrder.nativeOrder());
                        bb.position(0);
                        rectBuffer = bb;
                    }
                } catch (OutOfMemoryError err) {
                    float ratio = 0.8f;
                    bufferSize =  (int)(bufferSize * ratio);
                    if (bufferSize > MIN_BUFFER_SIZE) {
                        bufferSize = MIN_BUFFER_SIZE;
                    }
                }
            }
            // With no buffer no upload can work, so failure is reported to the renderer callback,
            // which logs it.
            if( rectBuffer == null ) {
                throw new GLException("Not enough memory for internal buffer ("+MIN_BUFFER_SIZE+" bytes)");
            }

            // Textures made before this surface change get the buffer too; new ones receive it in
            // applyNewTextureSize.
            if (mTexture != null) mTexture.setBuffer(rectBuffer);
            if (mCursor != null) mCursor.setBuffer(rectBuffer);

            mScreenRect = new RectF(0, 0, mSurfaceWidth-1, mSurfaceHeight-1);

            // The view matrix depends on both surface and texture size, so it is rebuilt whenever
            // either changes.
            setViewport();
        }
    }


    /**
     * Can be called from any thread; the size check runs on the caller's thread and the texture
     * rebuild is queued to the GL thread.
     */
    public void opengl_onResize( final float width, final float height ){

        if( ( mWidth != (int) width ) || ( mHeight != (int) height ) ){

            // On the GL thread, the texture is rebuilt right away if the context is ready;
            // otherwise only the size is stored and opengl_onCreate applies it later.
            queueEvent(new Runnable() {
                public void run() {
                    if( openglCreated && !paused ) {
                        try {
                            applyNewTextureSize( (int) width, (int) height );
                        } catch( GLException ex ){
                            // After a failed rebuild the size is set to -1 and the textures freed,
                            // so draws skip and the next resize with any positive size is
                            // attempted again.
                            mWidth = -1;
                            mHeight = -1;
                            recycle();
                        }
                    } else {
                        mWidth = (int) width;
                        mHeight = (int) height;
                    }
                }
            });
            // The overlay layout depends on the desktop size, so the cursor views are refreshed
            // after every size change.
            setCursorShape();
        }
    }


    Bitmap transparentCursorShape;

    /**
     * Refreshes the cursor overlays without forcing the shape preview to be redrawn.
     */
    public void setCursorShape() {
        setCursorShape(false);
    }

    /**
     * Reads the current cursor bitmap and its CRC from the render instance and returns if there is
     * none; otherwise it updates the overlay views on the main thread and then the bubble and
     * preview. With force true the bubble bitmaps and preview are rebuilt even if the CRC is
     * unchanged.
     */
    public void setCursorShape(boolean force) {
        Bitmap cursorShape = vc.getCursorShape();
        if (cursorShape == null)
            return;
        this.cursorShape = cursorShape;
        cursorShapeCrc = vc.getCursorShapeCrc();

        if (cursorView != null) {
            // View changes must happen on the UI thread, so the work is posted to mainHandler;
            // mainHandler is set in setCursorView together with cursorView.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // When the cursor is hidden the local cursor view gets the transparent bitmap,
                    // while the host cursor view below still gets the real shape.
                    final Bitmap cursorShape = cursorVisible ? GLView.this.cursorShape : transparentCursorShape;

                    synchronized (redrawSync) {
                        if (cursorShape != null) {
                            // The view is sized to the bitmap scaled by render.deviceDensity; a
                            // 32x32 shape at density 2.0 gives a 64x64 view.
                            int acturalShapeWidth;
                            int acturalShapeHeight;
                            if (rdesktop.isTablet) {
                                acturalShapeWidth = (int) (cursorShape.getWidth() * render.deviceDensity);
                                acturalShapeHeight = (int) (cursorShape.getHeight() * render.deviceDensity);
                            } else {
                                acturalShapeWidth = (int) (cursorShape.getWidth() * render.deviceDensity);
                                acturalShapeHeight = (int) (cursorShape.getHeight() * render.deviceDensity);
                            }

                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
                            lp.width = acturalShapeWidth;
                            lp.height = acturalShapeHeight;

                            final BitmapDrawable cursorBd = new BitmapDrawable(cursorShape);
                            cursorView.setBackgroundDrawable(cursorBd);
                            cursorView.requestLayout();

                            if (hostCursorView != null) {
                                // Reuses the same drawable when the real shape is shown, and makes
                                // a separate one from the real shape when the local view shows the
                                // transparent bitmap.
                                BitmapDrawable hostCursorBd = cursorShape != GLView.this.cursorShape ?
                                        new BitmapDrawable(GLView.this.cursorShape) : cursorBd;
                                hostCursorView.setBackgroundDrawable(hostCursorBd);
                                hostCursorView.requestLayout();
                            }
                        }
                    }
                }
            });
        }
        // Passes on the last known bubble state so that a shape change also refreshes the preview
        // without changing what is visible.
        showCursorView(cursorShapeViewVisible, inDrag, force);
    }

    /**
     * Moves the cursor overlays and animates the shape preview if it has to switch corners.
     */
    void setCursorPosition() {
        setCursorPosition(true);
    }

    /**
     * Marks the position dirty and posts an update; if several calls post before the main thread
     * runs, the first run clears the flag and the rest do nothing, so bursts are merged into one
     * layout pass. With doAnim false, a corner switch happens at once and the check runs even when
     * the preview is hidden.
     */
    void setCursorPosition(final boolean doAnim) {
        if (cursorView != null) {
            cursorPositionHasChanged = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cursorPositionHasChanged) {
                        cursorPositionHasChanged = false;
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cursorView.getLayoutParams();
                        // Maps the desktop cursor point through the render instance's scale matrix
                        // into view coordinates.
                        float[] newVals = new float[]{vc.cursorX, vc.cursorY};
                        vc.scaleMatrix.mapPoints(newVals);

                        // Offsets by the hotspot so that the hotspot pixel of the shape, not the
                        // view's corner, lands on the mapped point.
                        lp.setMargins((int) newVals[0] - vc.hotX, (int) newVals[1] - vc.hotY,
                                -lp.width, -lp.height);
                        cursorView.requestLayout();

                        // dragging bubble
                        if (bubbleView != null) {
                            // Half the measured width is used as the radius; before the first
                            // layout the width is 0, and the bubble is then left where it is.
                            int bubbleRadius = bubbleView.getWidth() / 2;
                            if (bubbleRadius > 0) {
                                RelativeLayout.LayoutParams bubbleLp = (RelativeLayout.LayoutParams) bubbleView.getLayoutParams();
                                // Centers the bubble on the cursor point instead of using the
                                // hotspot.
                                bubbleLp.setMargins((int) newVals[0] - bubbleRadius, (int) newVals[1] - bubbleRadius,
                                        -bubbleLp.width, -bubbleLp.height);
                                bubbleView.requestLayout();
                            }

                            if (cursorShapeView != null && (cursorShapeViewVisible || !doAnim)) {
                                // The preview's parent view is read from the preview's tag, which
                                // setCursorView clears when the views are replaced.
                                final View shapeParent = (View) cursorShapeView.getTag();
                                int newPos = cursorShapeViewPos;
                                final RelativeLayout.LayoutParams shapeParentLp = (RelativeLayout.LayoutParams) shapeParent.getLayoutParams();
                                //check intersection with view
                                if (cursorShapeViewPos == CursorShapeViewPos.LEFT_TOP &&
                                        (newVals[0] < vc.desktopWidth / 2 || newVals[1] > vc.desktopHeight / 2)) {
                                    newPos = CursorShapeViewPos.RIGHT_TOP;
                                } else if (newVals[0] >
                                        vc.desktopWidth - (CURSOR_VIEW_POSITION_X + CURSOR_VIEW_RADIUS * 2) - shapeParentLp.width &&
                                        newVals[1] < CURSOR_VIEW_POSITION_Y + CURSOR_VIEW_RADIUS * 2 + shapeParentLp.height) {
                                    newPos = CursorShapeViewPos.LEFT_TOP;
                                }

                                if (newPos != cursorShapeViewPos) {
                                    final int oldX = shapeParentLp.rightMargin;
                                    int newX;
                                    // The preview is placed by its right margin: RIGHT_TOP keeps a
                                    // margin of CURSOR_VIEW_POSITION_X from the right edge, and
                                    // LEFT_TOP uses desktopWidth minus the same offset and
                                    // diameter to push it to the left.
                                    if (newPos == CursorShapeViewPos.RIGHT_TOP) {
                                        newX = GLView.CURSOR_VIEW_POSITION_X;
                                    } else {
                                        newX = vc.desktopWidth -
                                                (GLView.CURSOR_VIEW_POSITION_X + GLView.CURSOR_VIEW_RADIUS * 2);
                                    }


                                    // Receives each animation step and updates the parent's right
                                    // margin in place, keeping the top margin at
                                    // CURSOR_VIEW_POSITION_Y.
                                    class MoveListener implements MovingAnimator.OnNextStepListener {
                                        int x = oldX;

                                        @Override
                                        public void onMoveBy(float x, float y) {
                                            this.x -= x;
                                            shapeParentLp.setMargins(0, GLView.CURSOR_VIEW_POSITION_Y,
                                                    this.x, 0);
                                            shapeParent.requestLayout();
                                        }
                                    }

                                    if (!doAnim) {
                                    shapeParentLp.setMargins(0, CURSOR_VIEW_POSITION_Y, newX, 0);
                                    } else {
                                        MovingAnimator.animate(newX - oldX, 0, 500, new MoveListener(), mainHandler);
                                    }
                                    // The new corner is recorded at once, before any animation
                                    // ends, so the next update compares against the target corner.
                                    cursorShapeViewPos = newPos;
                                    shapeParent.requestLayout();
                                }
                            }
                        }

                        //hide host cursor view if it is in fact a control one
                        if (hostCursorView != null && options.inputEnabled) {
                            hostCursorView.setVisibility(View.INVISIBLE);
                            hostCursorView.requestLayout();
                        }

                        //host cursor hide
                        if (hostCursorView != null) {
                            if (options.inputEnabled) {
                                hostCursorView.setVisibility(View.INVISIBLE);
                            } else {
                                RelativeLayout.LayoutParams hostCursorLp =
                                        (RelativeLayout.LayoutParams) hostCursorView.getLayoutParams();
                                float[] hNewVals = new float[]{vc.hostCursorX, vc.hostCursorY};
                                vc.scaleMatrix.mapPoints(hNewVals);

                                hostCursorLp.setMargins((int) hNewVals[0] - vc.hotX, (int) hNewVals[1] - vc.hotY,
                                        -hostCursorLp.width, -hostCursorLp.height);
                            }
                            cursorView.requestLayout();
                        }
                    }
                }
            });
        }
    }

    /**
     * Positions the host cursor view from the host cursor point and makes it visible when that
     * point differs from the local cursor point.
     */
    void setHostCursorPosition() {
        if ( hostCursorView != null ) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout.LayoutParams hostCursorLp =
                            (RelativeLayout.LayoutParams)hostCursorView.getLayoutParams();
                    float [] hNewVals = new float[] {vc.hostCursorX, vc.hostCursorY};
                    vc.scaleMatrix.mapPoints(hNewVals);

                    // Same mapping and hotspot offset as the local cursor, but with negative right
                    // and bottom margins three times the view size.
                    hostCursorLp.setMargins((int) hNewVals[0] - vc.hotX, (int) hNewVals[1] - vc.hotY,
                            -hostCursorLp.width * 3, -hostCursorLp.height * 3);

                    if (vc.cursorX != vc.hostCursorX || vc.cursorY != vc.hostCursorY) {
                        // On phones the view is first given a 32-pixel size scaled by the device
                        // density, for example 64x64 at density 2.0; on tablets it keeps its
                        // current size.
                        if (rdesktop.isTablet) {
                            hostCursorView.setVisibility(View.VISIBLE);
                        } else {
                            ViewGroup.LayoutParams lp = hostCursorView.getLayoutParams();
                            lp.width = (int) (32 * render.deviceDensity);
                            lp.height = (int) (32 * render.deviceDensity);
                            hostCursorView.setLayoutParams(lp);
                            hostCursorView.setVisibility(View.VISIBLE);
                        }
                    }
                    hostCursorView.requestLayout();
                }
            });
        }
    }

    /**
     * CRC of the cursor bitmap from the render instance; showCursorView compares it with
     * oldCursorShapeCrc to decide whether the preview must be rebuilt.
     */
    int cursorShapeCrc = 0;

    boolean cursorVisible = true;

    /**
     * Only a real change of visibility triggers a refresh, which swaps the cursor view between the
     * real and the transparent bitmap.
     */
    public void setCursorVisibility(boolean visible) {
        if (cursorVisible != visible) {
            cursorVisible = visible;

            setCursorShape();
        }
    }

    /**
     * Handler for the UI thread, given in setCursorView; every overlay update is posted through
     * it.
     */
    Handler mainHandler = null;

    /**
     * Shows or hides the bubble and shape preview without forcing a rebuild of the cached bitmaps.
     */
    public void showCursorView(boolean show, boolean drag) {
        showCursorView(show, drag, false);
    }

    /**
     * Does nothing until a bubble view is attached; otherwise the whole update runs on the main
     * thread.
     */
    public void showCursorView(final boolean show, final boolean drag, final boolean forceRedraw) {
        if (bubbleView != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each bubble bitmap is drawn once and cached, the drag one in redBubble and
                    // the other in greenBubble; forceRedraw draws the current one again.
                    if (forceRedraw || (drag && redBubble == null || !drag && greenBubble == null)) {
                        int bSize;
                        int rSize;
                        // The circle radius is half the bitmap side, so it fills the bitmap: 50 in
                        // a 100 px bitmap on tablets, 100 in a 200 px bitmap otherwise.
                        if (rdesktop.isTablet) {
                            bSize = 100;
                            rSize =50;
                        } else {
                            bSize = 200;
                            rSize =100;
                        }
                        Bitmap bmp = Bitmap.createBitmap(bSize, bSize, Bitmap.Config.ARGB_8888);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)bubbleView.getLayoutParams();
                        // The bubble view takes the bitmap's pixel size so the circle is not
                        // stretched.
                        lp.height = bmp.getHeight();
                        lp.width = bmp.getWidth();
                        Canvas canvas = new Canvas(bmp);
                        Paint paint = new Paint();
                        paint.setColor(drag ? 0x80ff0000 : 0x8000ff00);
                        canvas.drawCircle(bSize / 2, bSize / 2, rSize, paint);
                        if (drag) {
                            redBubble = new BitmapDrawable(bmp);
                        } else {
                            greenBubble = new BitmapDrawable(bmp);
                        }
                    }

                    // The preview is rebuilt only for a new cursor CRC or a forced redraw.
                    if (forceRedraw || oldCursorShapeCrc != cursorShapeCrc) {
                        final Bitmap shapeBmp;
                        float scale;
                        int[] bounds = new int[4];
                        // When the native call returns true, bounds holds left, top, right and
                        // bottom, and the preview uses that sub-rectangle; otherwise the whole
                        // bitmap is used.
                        if (findBounds(cursorShape, bounds)) {
                            shapeBmp = Bitmap.createBitmap(cursorShape,
                                    bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                            // Scale makes the longer side span the preview diameter; with radius
                            // 50 and a 20x32 region the scale is 100/32 = 3.125.
                            scale = (float) CURSOR_VIEW_RADIUS * 2 /
                                    Math.max(bounds[2] - bounds[0], bounds[3] - bounds[1]);
                        } else {
                            shapeBmp = cursorShape;
                            scale = (float) CURSOR_VIEW_RADIUS * 2 /
                                    Math.max(shapeBmp.getWidth(), shapeBmp.getHeight());
                        }

                        final float fScale = scale;
                        cursorShapeView.setBackgroundDrawable(new BitmapDrawable(shapeBmp) {
                            {
                                // Raising the target density makes BitmapDrawable draw the bitmap
                                // larger; with 0.8 the 32-pixel side ends up near 32 * 3.125 * 0.8
                                // = 80 pixels, leaving a margin inside the 100-pixel diameter.
                                setTargetDensity((int) Math.round(
                                        cursorShape.getDensity() * fScale * 0.8f));
                            }
                        });
                        oldCursorShapeCrc = cursorShapeCrc;
                    }

                    // Dragging always shows the bubble with the drag drawable; show alone uses the
                    // other drawable, and the preview is visible only when show is true.
                    if (show || drag) {
                        if (drag) {
                            bubbleView.setBackgroundDrawable(redBubble);
                        } else if (show) {
                            bubbleView.setBackgroundDrawable(greenBubble);
                        }
                        bubbleView.setVisibility(View.VISIBLE);
                        bubbleView.requestLayout();

                        if (show) {
                            cursorShapeView.setVisibility(View.VISIBLE);
                            cursorShapeView.requestLayout();
                        } else {
                            cursorShapeView.setVisibility(View.GONE);
                            cursorShapeView.requestLayout();
                        }
                        // State is stored so later setCursorShape calls repeat the current bubble
                        // and preview state.
                        cursorShapeViewVisible = show;
                        GLView.this.inDrag = drag;
                    } else {
                        bubbleView.setVisibility(View.INVISIBLE);
                        cursorShapeView.setVisibility(View.GONE);
                        cursorShapeViewVisible = false;
                        GLView.this.inDrag = false;
                    }
                }
            });
        }
    }

    View cursorView = null;
    View hostCursorView = null;
    View cursorShapeView = null;
    View bubbleView = null;

    boolean cursorShapeViewVisible = false;
    boolean inDrag = false;

    /**
     * Offsets and radius, in pixels, used to place the cursor-shape preview in a top corner and to
     * size its drawing.
     */
    public static int CURSOR_VIEW_POSITION_X = 50;
    public static int CURSOR_VIEW_POSITION_Y = 50;
    public static int CURSOR_VIEW_RADIUS = 50;
    public static final int BUBBLE_RADIUS = 50;
    public static int MOUSE_CURSOR_SCALE = 3;

    /**
     * Replaces the overlay views and the UI handler; views from an earlier call are hidden first
     * and the pending position flag is reset, so a post made for the old views does no work.
     */
    public void setCursorView(Handler h, View cursorView, View hostCursorView, View cursorShapeView, View bubbleView) {
        if (this.cursorView != null) {
            this.cursorView.setVisibility(GONE);
        }
        if (this.hostCursorView != null) {
            this.hostCursorView.setVisibility(GONE);
        }
        if (this.cursorShapeView != null) {
            this.cursorShapeView.setTag(null);
            this.cursorShapeView.setVisibility(GONE);
        }
        if (this.bubbleView != null) {
            this.bubbleView.setVisibility(GONE);
        }
        cursorShapeViewVisible = inDrag = cursorPositionHasChanged =false;
        this.cursorView = cursorView;
        this.hostCursorView = hostCursorView;
        this.cursorShapeView = cursorShapeView;
        this.bubbleView = bubbleView;
        mainHandler = h;
    }




    int mFramebufferId = -1;
    int mRenderbufferId = -1;

    /**
     * Rebuilds the desktop texture at the new size on the GL thread; non-positive sizes and calls
     * made before setup or while paused are ignored. The new texture uses linear filtering and is
     * cleared, and the view matrix is refreshed because it depends on the texture size.
     */
    private void applyNewTextureSize( int width, int height ) throws GLException {
        if( !openglCreated || paused ) return;
        if (width <= 0 || height <= 0) {
            return;
        }
        // Uploads need the staging buffer, so a rebuild before onSurfaceChanged has allocated it
        // is reported as an error.
        if (rectBuffer == null)  {
            throw new GLException("applyNewTextureSize: rectBuffer == null");
        }
        synchronized ( redrawSync ) {

            // The old textures are freed first so their texture units are free for the new one.
            recycle();
            mWidth = width;
            mHeight = height;
            // Passing the sampler location makes the constructor point s_texture at the unit it
            // reserves.
            mTexture = new Texture( mSamplerLoc, mWidth, mHeight, true );
            mTexture.setBuffer( rectBuffer );
            mTexture.clear();

            GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
            err();
            setViewport();
        }
    }

    /**
     * Rectangle covering the whole surface in pixels, rebuilt on each surface change.
     */
    RectF mScreenRect;

    private int muMVPMatrixHandle;
    private int mViewMatrixHandle;
    private int mShadowSamplerLoc;
    private int mShadowFlagLoc;



    /**
     * Runs on the GL thread when a context is created: builds the quad buffers, compiles and links
     * the shaders, caches locations and binds the two attribute arrays used for drawing. It then
     * rebuilds the texture if a size arrived earlier, and asks for a full desktop resend since the
     * new texture is empty.
     */
    public void opengl_onCreate() throws GLException {

        Log.d( Config.TAG, ">>>opengl_onCreate" );

        // Texture coordinates paired with the corner positions below: the corner at y -1 gets t 1,
        // so texture row 0 appears at the top of the quad.
        final float[] TEX_VERTICES = { 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f };
        // Two triangles as a strip covering -1..1 on both axes; their counterclockwise order
        // matters because back faces are culled.
        final float[] CUR_VERTICES = { -1.0f, -1.0f,  1.0f, -1.0f, -1.0f,  1.0f, 1.0f,  1.0f };


        mTextureBuffer = GLHelper.createFloatBuffer( TEX_VERTICES );
        mCursorBuffer = GLHelper.createFloatBuffer( 2 );
        mVerticesBuffer = GLHelper.createFloatBuffer( CUR_VERTICES );


        GLES20.glFrontFace(GLES20.GL_CCW);
        err();
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        err();




        // The vertex shader applies the per-frame quad matrix first and the view matrix second;
        // the cursor attributes are passed through but not used by the fragment shader.
        final String vShaderStr =
            "uniform mat4 uMVPMatrix;                  \n" +
            "uniform mat4 u_viewMatrix;                \n" +
            "attribute vec4 a_position;                \n" +
            "attribute vec2 a_texCoord;                \n" +
            "attribute vec2 a_curCoord;                \n" +
            "attribute vec2 a_hotCur;                  \n" +
            "attribute vec2 a_hostCurCoord;            \n" +
            "attribute vec2 a_curSize;                 \n" +
            "varying vec2 v_texCoord;                  \n" +
            "varying vec2 v_curCoord;                  \n" +
            "varying vec2 v_hotCur;                    \n" +
            "varying vec2 v_hostCurCoord;              \n" +
            "varying vec2 v_curSize;                   \n" +
            "varying float v_scale;                    \n" +
            "void main()                               \n" +
            "{                                         \n" +
               "   gl_Position = u_viewMatrix *           \n" +
               "               (uMVPMatrix * a_position); \n" +
               "   v_texCoord = a_texCoord;               \n" +
               "   v_curCoord = a_curCoord;               \n" +
               "   v_hotCur = a_hotCur;                   \n" +
               "   v_hostCurCoord = a_hostCurCoord;       \n" +
               "   v_curSize = a_curSize;                 \n" +
               "   v_scale = uMVPMatrix[0][0];            \n" +
            "}                                         \n";

        // Each fragment is the desktop texture sampled at the interpolated coordinate; s_cursor is
        // declared but not sampled.
        final String fShaderStr =
            "precision mediump float;                                 \n" +
            "varying vec2 v_texCoord;                                 \n" +
            "varying vec2 v_curCoord;                                 \n" +
            "varying vec2 v_hotCur;                                   \n" +
            "varying vec2 v_hostCurCoord;                             \n" +
            "varying vec2 v_curSize;                                  \n" +
            "uniform sampler2D s_texture;                             \n" +
            "uniform sampler2D s_cursor;                              \n" +
            "varying float v_scale;                                   \n" +
            "void main()                                              \n" +
            "{                                                        \n" +
            "  gl_FragColor = texture2D(s_texture, v_texCoord);       \n" +
            "}                                                   \n";

        //load shaders
        mProgramObject = GLHelper.loadProgram(vShaderStr, fShaderStr );
        err();
        mPositionLoc = GLES20.glGetAttribLocation(mProgramObject, "a_position");
        err();
        mTexCoordLoc = GLES20.glGetAttribLocation(mProgramObject, "a_texCoord");
        err();
        mCurCoordLoc = GLES20.glGetAttribLocation(mProgramObject, "a_curCoord");
        err();
        mHotCurLoc = GLES20.glGetAttribLocation(mProgramObject, "a_hotCur");
        err();
        mHostCurCoordLoc = GLES20.glGetAttribLocation(mProgramObject, "a_hostCurCoord");
        err();
        mCurSizeLoc = GLES20.glGetAttribLocation(mProgramObject, "a_curSize");
        err();


        mSamplerLoc = GLES20.glGetUniformLocation(mProgramObject, "s_texture");
        err();
        mCurSamplerLoc = GLES20.glGetUniformLocation( mProgramObject, "s_cursor" );
        err();
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "uMVPMatrix");
        err();
        mViewMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_viewMatrix");
        err();

        // The program stays in use for the life of the context, so uniforms set later in
        // setViewport and opengl_onDraw go to it.
        GLES20.glUseProgram(mProgramObject);
        err();

        GLES20.glEnableVertexAttribArray(mPositionLoc);
        err();
        GLES20.glEnableVertexAttribArray(mTexCoordLoc);
        err();

        // Two floats per vertex from client-side buffers; both arrays stay bound, so opengl_onDraw
        // only needs to issue the draw call.
        GLES20.glVertexAttribPointer(mPositionLoc, 2, GLES20.GL_FLOAT, false, 0, mVerticesBuffer);
        err();
        GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer);
        err();

        // Set before applying the pending size because applyNewTextureSize returns early while
        // this is false.
        openglCreated = true;

        // A size that arrived through opengl_onResize before the context existed is applied now;
        // on failure the size is reset to -1 and setup stops before the cursor refresh.
        if ((mWidth > 0) && (mHeight > 0) ) {
            try {
                applyNewTextureSize(mWidth, mHeight);
            } catch(GLException ex) {
                recycle();
                mWidth = -1;
                mHeight = -1;
                return;
            }
        }
        setCursorShape();
        requestFullUpdate();
    }

    /**
     * Runs queued on the GL thread from surfaceDestroyed; clearing openglCreated first makes
     * uploads still in the queue return early.
     */
    public void opengl_onDestroy() throws GLException {
        Log.d( Config.TAG, ">>>opengl_onDestroy" );

        openglCreated = false;

        recycle();

        GLES20.glDisableVertexAttribArray(mPositionLoc);
        err();
        GLES20.glDisableVertexAttribArray(mTexCoordLoc);
        err();
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        err();
    }

    /**
     * Sets the view matrix and viewport; does nothing until the surface has a size. The projection
     * spans the surface in texture pixels, so one texture pixel maps to one surface pixel before
     * the scale matrix is applied.
     */
    private void setViewport() throws GLException {

        if (mSurfaceHeight>0 && mSurfaceWidth >0) {
            float[] viewMatrix     = new float[16];
            // Example: surface 1000x500 and texture 2000x1000 give scaleImageRatio 2/2 = 1 and
            // scaleSurfHeight 0.5, so both the right and top bounds are 1*2*0.5 - 1 = 0.
            float scaleImageRatio = (float)mSurfaceWidth/mSurfaceHeight/((float)mWidth/(float)mHeight);
            float scaleSurfHeight = (float)mSurfaceHeight / (float)mHeight;
            // With bounds -1..0 the surface shows half of the -1..1 quad on each axis, which is
            // 1000x500 of the 2000x1000 texture pixels at one to one.
            Matrix.orthoM(viewMatrix, 0, -1.0f,
                    (scaleImageRatio * 2.0f) * scaleSurfHeight - 1.0f,
                    -1,
                    (2.0f) * scaleSurfHeight - 1.0f,
                    -1.0f, 1.0f);

            GLES20.glUniformMatrix4fv(mViewMatrixHandle, 1, false, viewMatrix, 0);
            err();

            GLES20.glViewport(0, 0, mSurfaceWidth, mSurfaceHeight);
            err();
        }
    }



    /**
     * Draws one frame on the GL thread: builds the quad matrix from the current scale matrix and
     * monitor offset, clears, and draws the textured strip; nothing is drawn until a texture
     * exists.
     */
    public void  opengl_onDraw() throws GLException {

        if( !openglCreated || paused ) return;

        synchronized ( redrawSync ) {

            if( mTexture != null ) {

                //compensate server side scaling
                //take into account our combined transformation matrix
                float left = vc.monitorBounds.left;
                float top = vc.monitorBounds.top;

                // Reads the translation and scale out of the Android 3x3 matrix; the monitor's
                // top-left corner is added to the translation.
                float[] matrix = new float[9];
                vc.scaleMatrix.getValues(matrix);

                float quadX = matrix[android.graphics.Matrix.MTRANS_X] + left;
                float quadY = matrix[android.graphics.Matrix.MTRANS_Y] + top;

                float scaleX = matrix[android.graphics.Matrix.MSCALE_X];
                float scaleY = matrix[android.graphics.Matrix.MSCALE_Y];


                float[] mMVPMatrix = new float[16];
                float glShiftX = quadX / mWidth;
                // Converts a top-down pixel offset into a bottom-up one in units of texture
                // height; example: surface height 1000, texture height 800 and quadY 0 give (1000
                // - 800) / 800 = 0.25, which lifts the quad so its top meets the top of the
                // surface.
                float glShiftY = (mSurfaceHeight - (quadY + mHeight)) / mHeight;

                // Shifting the range by 2 * g moves the quad by g of its own width, which is
                // quadX pixels.
                Matrix.orthoM(mMVPMatrix, 0, -1 - glShiftX * 2, 1 - glShiftX * 2,
                                         -1 - glShiftY * 2, 1 - glShiftY * 2,
                        -1, 1);
                // Scaling is applied after the shift, so it also multiplies around the quad's own
                // center.
                Matrix.scaleM(mMVPMatrix, 0, scaleX, scaleY, 1);

                // keep the scaled image anchored at the monitor origin
                mMVPMatrix[12] += (-1.0f - left / mWidth * 2.0f) * (1.0f - scaleX);
                mMVPMatrix[13] += (2.0f * (top / mHeight) + 1.0f) * (1.0f - scaleY);


                GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mMVPMatrix, 0);
                err();


                // Clear the color buffer
                try {
                    // The whole frame is drawn again, so clearing first keeps pixels from the
                    // previous frame out of the area around the quad.
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    err();

                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    err();

                } catch( GLException ex ){
                    Log.w( Config.TAG, ex );
                }
            }
        }
    }


    /**
     * Uploads a bitmap rectangle to the given texture at texture coordinates; GL failures are
     * logged, not passed on.
     */
    void  opengl_onDrawRect( Texture texture, Bitmap bitmap, int x, int y, int w, int h ) throws GLException {
        if( !openglCreated || paused) return;
        if ( texture != null ) {
            try {
                texture.subImage( x, y, w, h, bitmap );
            } catch( GLException ex ) {
                Log.w( Config.TAG, ex );
            }
        }
    }

    /**
     * Fills a texture rectangle with one color; GL failures are logged, not passed on.
     */
    void  opengl_onDrawRect( Texture texture, int color, int x, int y, int w, int h ) throws GLException {
        if( !openglCreated || paused) return;
        if ( texture != null ) {
            try {
                texture.subImage( x, y, w, h, color );
            } catch( GLException ex ) {
                Log.w( Config.TAG, ex );
            }
        }
    }

    /**
     * Queues a solid-color rectangle for upload on the GL thread, converting desktop coordinates
     * to texture coordinates by subtracting the monitor origin.
     */
    void opengl_drawRect( final int color,
                          int x, int y, final int w, final int h ) {

        // Texture may not be changed on drawRect, so save link to current one
        final Texture t = mTexture;
        final int left = (int)(x - vc.monitorBounds.left);
        final int top = (int)(y - vc.monitorBounds.top);
        queueEvent(new Runnable() {
            public void run() {
                try {
                    GLView.this.opengl_onDrawRect(t, color, left, top, w, h);
                } catch(GLException ex) {
                    Log.w( Config.TAG, ex );
                }
            }
        });
    }


    /**
     * Queues a bitmap upload to the GL thread; after the upload the bitmap is handed back to
     * pixelSource when one is given, or recycled otherwise, so the caller must not use it again.
     */
    void opengl_drawRect( final Bitmap b,
                          int x, int y,
                          final int w, final int h,
                          final animatedMemoryImageSource pixelSource) {

        // Texture may not be changed on drawRect, so save link to current one
        final Texture t = mTexture;
        final int left = (int)(x - vc.monitorBounds.left);
        final int top = (int)(y - vc.monitorBounds.top);
        queueEvent(new Runnable() {
            public void run() {
                try {
                    GLView.this.opengl_onDrawRect(t, b, left, top, w, h);
                    // The bitmap is released only when the upload returns normally; the upload
                    // method logs GL failures itself.
                    if (pixelSource != null) {
                        pixelSource.recycleBitmap(b);
                    } else {
                        b.recycle();
                    }
                } catch (GLException ex) {
                    Log.w(Config.TAG, ex);
                }
            }
        });
    }
    /**
     * Same as the full overload with no pixel source, so the bitmap is recycled after upload.
     */
    void opengl_drawRect( final Bitmap b,
                          int x, int y,
                          final int w, final int h) {
        opengl_drawRect(b, x, y, w, h, null);
    }


    /**
     * One GL texture bound to its own texture unit, which it reserves from a process-wide bit mask
     * at creation and frees in delete. Uploads copy pixels through a shared staging buffer and
     * split large areas into row chunks that fit it.
     */
    static class Texture {

        private int id = -1;
        private int unitId = -1;
        private boolean filter;

        /**
         * Bit i set means GL_TEXTURE0 + i is taken; guarded by the Texture class lock and shared
         * by all instances.
         */
        private static int unitMask;
        /**
         * Limits read once from GL by init; -1 means they have not been read yet.
         */
        private static int maxTextureSize = -1;
        private static int maxTextureUnits = -1;
        private static int nextPot( int v ) {
            --v;
            v |= v >> 1;
            v |= v >> 2;
            v |= v >> 4;
            v |= v >> 8;
            v |= v >> 16;
            return v + 1;
        }


        private int width;
        private int height;
        private ByteBuffer rectBuffer;


        /**
         * Reads the GL limits on first use, rejects sizes above GL_MAX_TEXTURE_SIZE, reserves the
         * lowest free texture unit, allocates uninitialised RGBA storage of exactly width x height
         * and points the given sampler uniform at that unit. If any GL call fails, the texture and
         * unit are released before the exception is passed on.
         */
        Texture( int uniform, int width, int height, boolean filter ) throws GLException {

            if( maxTextureSize == -1) {
                init();
            }

            if( ( maxTextureSize != -1 ) && ( ( width > maxTextureSize ) || ( height > maxTextureSize ) ) ){
                throw new GLException("OpenGL ES error: Texture ["+width+"x"+height+"] is too big (GL_MAX_TEXTURE_SIZE="+maxTextureSize+")");
            }

            this.filter = filter;

            // Find free texture unit
            int tmpUnitId = -1;
            synchronized( Texture.class ) {
                int i = 0;
                // Scans from unit 0 upward; the reservation happens inside the lock so two
                // constructors cannot take the same unit.
                for( ; i < maxTextureUnits; ++i ){
                    int m = 1 << i;
                    if( ( unitMask & m ) == 0 ){ // found free unit
                        tmpUnitId = GLES20.GL_TEXTURE0 + i;
                        unitMask |= m;
                        break;
                    }
                }
            }
            if( tmpUnitId == -1 ){
                throw new GLException("OpenGL ES error: All texture units are in use (GL_MAX_TEXTURE_IMAGE_UNITS="+maxTextureUnits+")");
            }

            // Create texture
            final int[] gl_ids = new int[1];
            GLES20.glGenTextures(1, gl_ids, 0);
            err();
            this.id = gl_ids[0];
            this.unitId = tmpUnitId;
            this.width = width;
            this.height = height;

            try {
                GLES20.glActiveTexture( unitId );
                err();
                GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, id );
                err();
                // Null data allocates storage without filling it; clear() must be called before
                // the contents are shown.
                GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                        this.width, this.height,
                        0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null );
                err();
                if( this.filter ) {
                    GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    err();
                    GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    err();
                } else {
                    GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST );
                    err();
                    GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST );
                    err();
                }
                // Clamping keeps linear filtering at the border from sampling the opposite edge.
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
                err();
                GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
                err();
                // The sampler takes the unit index, not the enum: GL_TEXTURE0 + 2 gives 2.
                GLES20.glUniform1i(uniform, unitId - GLES20.GL_TEXTURE0);
                err();
            } catch( GLException ex ){
                delete();
                throw ex;
            }
        }
        Texture( int uniform, int width, int height ) throws GLException {
            this( uniform, width, height, false );
        }

        /**
         * The staging buffer must be set before clear or any buffer-based subImage, which read it
         * without a null check apart from clear.
         */
        void setBuffer( ByteBuffer buffer ) {
            this.rectBuffer = buffer;

        }

        int getId() {
            return id;
        }

        /**
         * Rejects any rectangle that extends past the right or bottom edge; such updates are
         * dropped without an error.
         */
        private boolean checkBounds( int x, int y, int w, int h ) {
            if( ( x + w > this.width   ) ) return false;
            if( ( y + h > this.height  ) ) return false;
            return true;
        }

        /**
         * Fills a rectangle with one color: fillBuffer writes w x h pixels into the staging
         * buffer, and if that fails, doClear uploads the same color in row chunks instead.
         */
        void subImage( int x, int y, int w, int h, int color ) throws GLException {
            if( this.id == -1 ) return; // may be NOT_INITIALIZED
            if( !checkBounds( x, y, w, h ) ) return;
            
            if( !fillBuffer( color, w, h, this.rectBuffer ) ){
                doClear( color, x, y, w, h ); // store to native heap failed, clear instead
                return;
            }

            // Make sure buffer has correct position after fillBuffer operation
            this.rectBuffer.position( 0 );
            // call the actual OpenGL method
            try {
                GLES20.glActiveTexture(unitId);
                err();
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
                err();
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.rectBuffer);
                err();
            } catch( GLException ex ){
                Log.d(Config.TAG, "*** subImage failed: #" + this.id + " " + x + "," + y + " " + w + "x" + h);
                throw ex;
            }
        }

        /**
         * Uploads caller-supplied RGBA bytes directly, without the staging buffer; the buffer must
         * hold at least w x h x 4 bytes from its current position.
         */
        void subImage( int x, int y, int w, int h, Buffer b) throws GLException {
            if( this.id == -1 ) return; // may be NOT_INITIALIZED
            if( !checkBounds( x, y, w, h ) ) return;

            try {
                GLES20.glActiveTexture(unitId);
                err();
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
                err();
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, b);
                err();
            } catch( GLException ex ){
                throw ex;
            }
        }


        /**
         * The bitmap holds just the rectangle, so its area starting at 0,0 is copied into the
         * staging buffer; if that fails, doCopy uploads it in row chunks.
         */
        void subImage( int x, int y, int w, int h, Bitmap bmp) throws GLException {
            if( this.id == -1 ) return; // may be NOT_INITIALIZED
            if( !checkBounds( x, y, w, h ) ) return;

            try {
                if (!cutBitmapToBuffer(bmp, 0, 0, w, h, rectBuffer)) {
                    doCopy(bmp, x, y, w, h);
                    return;
                }
                GLES20.glActiveTexture(unitId);
                err();
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
                err();
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rectBuffer);
                err();
            } catch (GLException ex) {
                Log.d(Config.TAG, "*** subImage failed: #" + this.id + " " + x + "," + y + " " + w + "x" + h);
                throw ex;
            }
        }



        /**
         * Fills the whole texture with a fixed opaque color; throws if no staging buffer is set
         * and does nothing after delete.
         */
        void clear( ) throws GLException {
            if( this.rectBuffer == null ) throw new GLException("clear: rectBuffer=null");
            if( this.id == -1 ) return; // may be NOT_INITIALIZED
            doClear( 0xff000000, 0, 0, this.width, this.height );
        }

        void clear( final int color ) throws GLException {
            if( this.rectBuffer == null ) throw new GLException("clear: rectBuffer=null");
            if( this.id == -1 ) return; // may be NOT_INITIALIZED
            doClear( color, 0, 0, this.width, this.height );
        }

        /**
         * Uploads one color in horizontal bands: the buffer is filled once with the tallest band
         * that fits, and that same data is sent for each band. Example: capacity 409600, w 1000
         * and h 500 need 2000000 bytes, so bands are 102400 / 1000 = 102 rows at y 0, 102, 204 and
         * 306, plus 92 rows at 408.
         */
        private void doClear( final int color,
                              int x, int y, int w, int h ) throws GLException {

            // Upload in row chunks that fit into rectBuffer
            int mallocSize = rectBuffer.capacity();
            int chunksMinHeight = 1;
            int pixelsTotal = w*h;
            if( mallocSize < pixelsTotal * 4 ) { // Doesn't fit into the buffer. Split.
                chunksMinHeight = ( mallocSize / 4 ) / w;
                // If one row is wider than the buffer, nothing is uploaded and no error is raised.
                if( chunksMinHeight == 0 ) return; // a single row doesn't fit into the buffer
            } else chunksMinHeight = h; // Fits to area. One pass only
            // Prepare buffer once, every chunk uses the same fill
            if( !fillBuffer( color, w, chunksMinHeight, this.rectBuffer ) ){
                // A failed fill leaves the area unchanged without an error.
                return;
            }
            // Every subImage requires binding
            try {
                GLES20.glActiveTexture(unitId);
                err();
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
                err();
                // Perform upload in a loop
                for( int chunkNo = 0; ; ++chunkNo ){
                    int chunkY = chunkNo * chunksMinHeight;
                    // Keep rect within image bounds
                    int chunkHeight = chunksMinHeight;
                    // The last band is cut so it does not run past h; a zero or negative height
                    // ends the loop.
                    if( chunkY + chunkHeight > h ) chunkHeight = h - chunkY;
                    if( chunkHeight <= 0 ) break;
                    // Upload area rect
                    GLES20.glTexSubImage2D( GLES20.GL_TEXTURE_2D, 0,
                            x, y + chunkY, w, chunkHeight,
                            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rectBuffer );
                    err();
                }
            } catch( GLException ex ){
                throw ex;
            }
        }

        /**
         * Uploads a bitmap in horizontal bands like doClear, but copies each band's rows from the
         * bitmap into the staging buffer before its upload; a failed copy stops at that band and
         * leaves the rest unchanged.
         */
        private void doCopy( final Bitmap bitmap,
                             int x, int y, int w, int h ) throws GLException {

            int mallocSize = rectBuffer.capacity();
            int chunksMinHeight = 1;
            int pixelsTotal = w*h;
            if( mallocSize < pixelsTotal * 4 ) { // Doesn't fit into the buffer. Split.
                chunksMinHeight = ( mallocSize / 4 ) / w;
                if( chunksMinHeight == 0 ) return; // a single row doesn't fit into the buffer
            } else chunksMinHeight = h; // Fits to area. One pass only
            // Every subImage requires binding
            try {
                GLES20.glActiveTexture(unitId);
                err();
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
                err();
                // Perform upload in a loop
                for( int chunkNo = 0; ; ++chunkNo ){
                    int chunkY = chunkNo * chunksMinHeight;
                    // Keep rect within image bounds
                    int chunkHeight = chunksMinHeight;
                    if( chunkY + chunkHeight > h ) chunkHeight = h - chunkY;
                    if( chunkHeight <= 0 ) break;
                    if( !cutBitmapToBuffer(bitmap, 0, chunkY, w, chunkHeight, rectBuffer ) ) break;
                    // Upload area rect
                    GLES20.glTexSubImage2D( GLES20.GL_TEXTURE_2D, 0,
                            x, y + chunkY, w, chunkHeight,
                            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rectBuffer );
                    err();
                }
            } catch( GLException ex ){
                throw ex;
            }
        }



        /**
         * Releases the texture unit and the GL texture once; setting id to -1 first makes later
         * uploads and clears return early, and a second call does nothing.
         */
        void delete() {
            if( this.id != -1 ){
                synchronized( Texture.class ) {
                    unitMask &= ~( 1 << ( unitId - GLES20.GL_TEXTURE0 ) );
                }
                int[] gl_ids = new int[]{ this.id };
                this.id = -1;
                try {
                    GLES20.glDeleteTextures( 1, gl_ids, 0 );
                    err();
                } catch( GLException ex ){
                    ; // Just ignore the error as the instance is junk already
                }
            }
        }

        /**
         * Reads the GL limits used by the constructor; called only while maxTextureSize is -1, so
         * it runs once per process.
         */
        private static void init() throws GLException {
            // Allow pixel rows that are not 4-byte aligned
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            IntBuffer ints = GLHelper.createIntBuffer( 1 );
            GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_SIZE, ints);
            err();
            ints.position( 0 );
            maxTextureSize = ints.get();
            ints.position( 0 );
            GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, ints);
            err();
            ints.position( 0 );
            maxTextureUnits = ints.get();
        }

    }


    /**
     * Checks the GL error flag after a call and turns any error into a GLException with the
     * numeric code and GLU's text.
     */
    static final void err() throws GLException {
        int gl_err = GLES20.glGetError();
        if (gl_err != GLES20.GL_NO_ERROR) {
            String es = GLU.gluErrorString(gl_err);
            String s = "code=" + gl_err + " (0x"+Integer.toHexString(gl_err)+") "+"\"" + es + "\"";
            Log.d( Config.TAG, "OpenGL ES error:" + s );
            throw new GLException("OpenGL ES error:" + s);
        }
    }
    /**
     * Native helpers: each returns false when it could not do its work, and callers then take a
     * fallback or skip the step.
     */
    private static native boolean findBounds( Bitmap bmp, int[] bounds );


    static native boolean fillBuffer( int color, int w, int h, Buffer b );
    static native boolean cutBitmapToBuffer( Bitmap srcBmp, int bx, int by, int bw, int bh, Buffer b );



    /**
     * Corner codes stored in cursorShapeViewPos; UNDEFINED is the value until the first switch.
     */
    class CursorShapeViewPos {
        public static final int UNDEFINED = 0;
        public static final int RIGHT_TOP = 1;
        public static final int LEFT_TOP = 2;
    }


    /**
     * Set by setCursorPosition and cleared by the first posted update that runs, so later posted
     * updates skip their work.
     */
    boolean cursorPositionHasChanged = false;

    private float tmpMat[] = null;

    /**
     * Render instance given to the constructor; this view reads the cursor state, scale matrix,
     * monitor bounds and desktop size from it.
     */
    render vc;
    Options options;


    /**
     * CRC of the cursor shape last drawn into the preview, compared with cursorShapeCrc in
     * showCursorView.
     */
    private int oldCursorShapeCrc = 0;

    /**
     * Cached bubble drawables, made on first use and rebuilt only on a forced redraw.
     */
    private Drawable redBubble = null;
    private Drawable greenBubble = null;

    /**
     * Corner that the cursor-shape preview occupies now.
     */
    int cursorShapeViewPos = CursorShapeViewPos.UNDEFINED;

}
