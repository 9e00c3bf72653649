/*
 * Stand-in for the device's OpenGL ES 2, for Robolectric, which has none: textures, framebuffers,
 * renderbuffers, shaders and programs get ids that glIs* reports as live until they are deleted;
 * shaders compile, programs link and framebuffers are complete. Every other call does nothing, so
 * pixels read back are not real. Registered in src/test/resources/robolectric.properties.
 */
package gl;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(GLES20.class)
public class ShadowGLES20WithIds {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Set<Integer> textures = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<Integer> framebuffers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<Integer> renderbuffers = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<Integer> programs = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<Integer> shaders = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private static void generate(Set<Integer> live, int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            ids[offset + i] = nextId.getAndIncrement();
            live.add(ids[offset + i]);
        }
    }

    private static void delete(Set<Integer> live, int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            live.remove(ids[offset + i]);
        }
    }

    @Implementation
    protected static void glGenTextures(int n, int[] ids, int offset) {
        generate(textures, n, ids, offset);
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] ids, int offset) {
        delete(textures, n, ids, offset);
    }

    @Implementation
    protected static boolean glIsTexture(int id) {
        return textures.contains(id);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] ids, int offset) {
        generate(framebuffers, n, ids, offset);
    }

    @Implementation
    protected static void glDeleteFramebuffers(int n, int[] ids, int offset) {
        delete(framebuffers, n, ids, offset);
    }

    @Implementation
    protected static boolean glIsFramebuffer(int id) {
        return framebuffers.contains(id);
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] ids, int offset) {
        generate(renderbuffers, n, ids, offset);
    }

    @Implementation
    protected static void glDeleteRenderbuffers(int n, int[] ids, int offset) {
        delete(renderbuffers, n, ids, offset);
    }

    @Implementation
    protected static int glCreateShader(int type) {
        int id = nextId.getAndIncrement();
        shaders.add(id);
        return id;
    }

    @Implementation
    protected static void glDeleteShader(int id) {
        shaders.remove(id);
    }

    @Implementation
    protected static int glCreateProgram() {
        int id = nextId.getAndIncrement();
        programs.add(id);
        return id;
    }

    @Implementation
    protected static void glDeleteProgram(int id) {
        programs.remove(id);
    }

    @Implementation
    protected static boolean glIsProgram(int id) {
        return programs.contains(id);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // Any pname on a live shader gives GL_TRUE here, where GLES20 returns the value that pname
        // asks for.
        params[offset] = shaders.contains(shader) ? GLES20.GL_TRUE : GLES20.GL_FALSE;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = programs.contains(program) ? GLES20.GL_TRUE : GLES20.GL_FALSE;
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        // Always an empty log, where a device returns the compiler's messages.
        return "";
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return "";
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        // Every framebuffer is reported complete whatever is bound, unlike a real driver, which
        // checks the attachments.
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        // A fixed 8192 for GL_MAX_TEXTURE_SIZE and 0 for every other pname, where a device reports
        // its own values.
        params[offset] = pname == GLES20.GL_MAX_TEXTURE_SIZE ? 8192 : 0;
    }

    /** Whether the program is live, for tests. */
    public static boolean isLiveProgram(int id) {
        return programs.contains(id);
    }
}
