/*
 * Stand-in for the device's javax.microedition.khronos.egl.EGLContext, on the test class path
 * ahead of the Android jar: getEGL() gives gl.StubEgl10 instead of the native EGL library, which
 * the JVM does not have.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    public static EGL getEGL() {
        return gl.StubEgl10.INSTANCE;
    }

    public abstract GL getGL();
}
