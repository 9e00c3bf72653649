/*
 * Stand-in for the device's EGL (the khronos EGL10 that EGLContext.getEGL() gives), for Robolectric,
 * which has none: displays, configs, contexts and surfaces are plain objects, every call succeeds,
 * eglGetError says EGL_SUCCESS, the current context is kept per thread, and eglQuerySurface gives a
 * surface's size (a pbuffer's from its attributes, a window's from its SurfaceTexture). Nothing is
 * rendered; eglSwapBuffers on a window surface tells the window's consumer (swapListeners), as a
 * codec's input surface is told of each frame.
 */
package gl;

import android.graphics.SurfaceTexture;

import java.util.Map;
import java.util.WeakHashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Answers every EGL call at once with success and renders nothing; a window surface takes its size
 * from the SurfaceTexture's entry in textureSizes, and swapping it runs that window's Runnable in
 * swapListeners.
 */
public class StubEgl10 implements EGL10 {
    public static final StubEgl10 INSTANCE = new StubEgl10();
    /** Sizes of the SurfaceTextures that TextureViews got, for window surfaces made on them. */
    static final Map<SurfaceTexture, int[]> textureSizes = new WeakHashMap<>();
    /** What consumes the frames posted to a window (a Surface), run on each swap. */
    static final Map<Object, Runnable> swapListeners = new WeakHashMap<>();

    private static final EGLDisplay DISPLAY = new EGLDisplay() { };
    private static final EGLConfig CONFIG = new EGLConfig() { };
    private final ThreadLocal<Object[]> current = new ThreadLocal<>();

    static class Context extends EGLContext {
        @Override
        public GL getGL() {
            // A bare GL with no drawing methods, unlike the platform's context, whose GL can be
            // cast to GL10.
            return new GL() { };
        }
    }

    static class Surface extends EGLSurface {
        final int width;
        final int height;
        Object window;

        Surface(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private static int attribute(int[] list, int name, int fallback) {
        for (int i = 0; list != null && i + 1 < list.length && list[i] != EGL_NONE; i += 2) {
            if (list[i] == name) return list[i + 1];
        }
        return fallback;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        // The attribute list is ignored and the one config is always reported, unlike EGL, which
        // gives only the configs that match the attributes.
        if (configs != null && size > 0) configs[0] = CONFIG;
        if (count != null) count[0] = 1;
        return true;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        return new Context();
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return new Surface(attribute(attribs, EGL_WIDTH, 0), attribute(attribs, EGL_HEIGHT, 0));
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
        return new Surface(0, 0);
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        int[] size;
        synchronized (textureSizes) {
            size = textureSizes.get(window);
        }
        Surface surface = size == null ? new Surface(0, 0) : new Surface(size[0], size[1]);
        surface.window = window;
        return surface;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        // Depth and stencil sizes read as 0 here, whatever was asked for when choosing the config.
        value[0] = attribute == EGL_RED_SIZE || attribute == EGL_GREEN_SIZE || attribute == EGL_BLUE_SIZE
                || attribute == EGL_ALPHA_SIZE ? 8 : 0;
        return true;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        return eglChooseConfig(display, null, configs, size, count);
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        Object[] state = current.get();
        return state == null ? EGL_NO_CONTEXT : (EGLContext) state[2];
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return current.get() == null ? EGL_NO_DISPLAY : DISPLAY;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        Object[] state = current.get();
        return state == null ? EGL_NO_SURFACE : (EGLSurface) state[readdraw == EGL_READ ? 1 : 0];
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return DISPLAY;
    }

    @Override
    public int eglGetError() {
        // Always success, so the app's error checks never fire, even after a call that EGL would
        // refuse.
        return EGL_SUCCESS;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] version) {
        if (version != null && version.length >= 2) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        current.set(context == EGL_NO_CONTEXT ? null : new Object[] {draw, read, context});
        return true;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        value[0] = 2;
        return true;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        // Empty, where EGL gives its vendor, version or extension string.
        return "";
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        Surface s = (Surface) surface;
        value[0] = attribute == EGL_WIDTH ? s.width : attribute == EGL_HEIGHT ? s.height : 0;
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Runnable listener;
        synchronized (swapListeners) {
            listener = swapListeners.get(((Surface) surface).window);
        }
        if (listener != null) listener.run();
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public boolean eglReleaseThread() {
        current.remove();
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
