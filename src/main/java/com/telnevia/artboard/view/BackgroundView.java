/*
 * Shows the canvas background, a texture supplied by the drawing engine laid over a tiled
 * transparency pattern, in a TextureView rendered on its own GL thread. When a surface appears,
 * the view asks the engine for a shared EGL context. On the GL thread it then builds the window
 * surface and camera, runs any deferred action and marks itself ready. submitCommand asks the
 * engine for a background texture and draws it when it arrives. Destroying the surface releases
 * the GL objects and quits the thread, which is started again for the next surface.
 */
package com.telnevia.artboard.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.TextureView;

import com.hdsldjjf.hfskfs.R;
import com.telnevia.artboard.activity.DrawingActivity;
import com.renlenex.draw.engine.Command;
import com.renlenex.draw.engine.DrawingEngine;
import com.renlenex.draw.util.Callback2;

import javax.microedition.khronos.egl.EGLContext;

import garteto.viewport.MatrixController;
import garteto.bf.EglCore;
import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.bf.WindowSurface;
import garteto.texture.GlTexture;

public class BackgroundView extends TextureView implements TextureView.SurfaceTextureListener {
    private EglCore eglContext;
    private WindowSurface windowSurface;
    private MatrixController camera;
    /**
     * True from the end of GL setup until teardown begins; it is read and set under this object's
     * lock together with pendingAction.
     */
    private boolean renderer;
    private DrawingEngine engine;
    private GlTexture transparencyTexture;
    private Handler handler;
    /**
     * Cleared while a background request is in flight, so repeated submitCommand calls are
     * dropped; it is set again after a frame is shown or when a new surface arrives.
     */
    private boolean readyToDraw;
    private Runnable pendingAction;
    private boolean glThreadQuit;

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startGlThread();
        // The view only works inside a DrawingActivity; any other context makes this cast throw.
        engine = ((DrawingActivity)getContext()).getDrawingEngine();
        setSurfaceTextureListener(this);
    }

    private void startGlThread() {
        HandlerThread glThread = new HandlerThread("GLThreadForBackground");
        glThread.start();
        handler = new Handler(glThread.getLooper());
    }

    public MatrixController getCamera() {
        return camera;
    }

    /**
     * If setup has finished, the action runs at once on the caller's thread. Otherwise it is
     * stored and later run on the GL thread, and only the last stored action is kept.
     */
    public void runWhenReady(Runnable pendingAction) {
        boolean ready;
        synchronized (this) {
            ready = renderer;
            if (!ready) {
                this.pendingAction = pendingAction;
            }
        }
        if (ready) {
            pendingAction.run();
        }
    }

    public void submitCommand(final boolean import_, final boolean hasTransparency,
                              final int size, final String pathOfImage) {
        if (!readyToDraw) return;
        readyToDraw = false;
        engine.applyCommand(Command.getBackgroundTexture(import_, hasTransparency, size,
                pathOfImage, new Callback2<GlTexture>() {
            @Override
            public void accept(final GlTexture texture) {
                // The texture may arrive on another thread, so drawing is posted to the GL thread,
                // where the window surface is current.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the surface was torn down in the meantime, nothing is drawn and
                        // readyToDraw stays false until the next surface arrives.
                        if (renderer) {
                            camera.fitToRect(texture.width, texture.height);
                            GlWrapper.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
                            // Clearing to transparent, then drawing the pattern at the texture's
                            // size and the texture over it, lets transparent parts of the
                            // background show the pattern.
                            GlWrapper.clear(GLES20.GL_COLOR_BUFFER_BIT);
                            ThreadContexts.getStateHolder().drawTextureScaled(camera, transparencyTexture,
                                    texture.width, texture.height);
                            ThreadContexts.getStateHolder().drawTexture(camera, texture);
                            windowSurface.swapBuffers();
                            readyToDraw = true;
                        }
                    }
                });
            }
        }));
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        // onSurfaceTextureDestroyed quits the looper, so a returning surface needs a fresh GL
        // thread before anything is posted.
        if (glThreadQuit) {
            startGlThread();
            glThreadQuit = false;
        }
        readyToDraw = true;
        // The new EGL context shares the engine's context, which lets textures created by the
        // engine be drawn here.
        engine.applyCommand(Command.getGlSharedContext(new Callback2<EGLContext>() {
            @Override
            public void accept(final EGLContext shareContext) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        eglContext = new EglCore(shareContext, 2);
                        if (windowSurface != null) {
                            windowSurface.release();
                        }
                        windowSurface = new WindowSurface(eglContext, surface);
                        windowSurface.makeCurrent();
                        camera = new MatrixController(null, getWidth(), getHeight());
                        GlWrapper.disable(GLES20.GL_CULL_FACE);
                        GlWrapper.disable(GLES20.GL_DEPTH_TEST);
                        GlWrapper.disable(GLES20.GL_STENCIL_TEST);
                        // The stored action is taken under the same lock that runWhenReady uses,
                        // before renderer turns true. A concurrent call therefore either is picked
                        // up here or runs directly.
                        synchronized (BackgroundView.this) {
                            if (pendingAction != null) {
                                pendingAction.run();
                                pendingAction = null;
                            }
                            renderer = true;
                        }
                        transparencyTexture
                                = GlTexture.fromResource(getResources(), R.drawable.img_transparency);
                        // Repeat wrapping makes the pattern tile when it is drawn larger than its
                        // own size.
                        transparencyTexture.setWrap(GLES20.GL_REPEAT, GLES20.GL_REPEAT);
                    }
                });
            }
        }));
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, int width, int height) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (windowSurface == null) {
                    windowSurface = new WindowSurface(eglContext, BackgroundView.this, true);
                    windowSurface.makeCurrent();
                }
                camera = new MatrixController(null, getWidth(), getHeight());
                windowSurface.swapBuffers();
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                renderer = false;
                if (windowSurface != null) {
                    windowSurface.release();
                    windowSurface = null;
                }
                if (eglContext != null) eglContext.release();
            }
        });
        // quitSafely still lets the release task posted above run before the thread ends.
        handler.getLooper().quitSafely();
        glThreadQuit = true;
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
