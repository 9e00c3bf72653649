package com.renlenex.draw.engine.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGLContext;

import garteto.bf.EglCore;
import garteto.bf.OffscreenSurface;
import garteto.bf.WindowSurface;

/**
 * The canvas on screen. All of the engine's GL work runs on this view's render thread, in one EGL
 * context made when the view is; other threads share that context. Until the view has a surface,
 * a small offscreen surface is current, so work can start at once.
 */
public class DrawingView extends TextureView implements TextureView.SurfaceTextureListener {
    private final Handler handler;
    private EglCore eglCore;
    private OffscreenSurface offscreenSurface;
    private WindowSurface windowSurface;
    private volatile EGLContext eglContext;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        HandlerThread renderThread = new HandlerThread("GLThread");
        renderThread.start();
        handler = new Handler(renderThread.getLooper());
        setSurfaceTextureListener(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                eglCore = new EglCore(null, EglCore.FLAG_TRY_GLES3);
                offscreenSurface = new OffscreenSurface(eglCore, 1, 1);
                offscreenSurface.makeCurrent();
                eglContext = eglCore.getCurrentContext();
            }
        });
    }

    /** Runs the task now when called on the render thread, else posts it there. */
    public void runOnRenderThread(Runnable task) {
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    public void postTask(Runnable task) {
        handler.post(task);
    }

    public void postTask(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    public void removeTask(Runnable task) {
        handler.removeCallbacks(task);
    }

    /** Shows what was drawn to the screen, once the view has its surface; on the render thread. */
    public void present() {
        if (windowSurface != null) {
            windowSurface.swapBuffers();
        }
    }

    /** The render thread's context, for threads that share its textures; null until it is made. */
    public EGLContext getEglContext() {
        return eglContext;
    }

    /**
     * The screen that holds this view is destroyed, so its render thread and context end here,
     * after the work already posted.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.post(new Runnable() {
            @Override
            public void run() {
                releaseWindowSurface();
                offscreenSurface.release();
                eglCore.release();
                handler.getLooper().quitSafely();
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                windowSurface = new WindowSurface(eglCore, surface);
                windowSurface.makeCurrent();
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                releaseWindowSurface();
                surface.release();
            }
        });
        return false;
    }

    /** On the render thread: the window surface goes, and the offscreen surface is current again. */
    private void releaseWindowSurface() {
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
            offscreenSurface.makeCurrent();
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
