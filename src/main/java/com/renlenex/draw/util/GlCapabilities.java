package com.renlenex.draw.util;

import android.opengl.GLES20;

public final class GlCapabilities {
    private GlCapabilities() {
    }

    /** Whether the current GL context takes textures whose sides are not powers of two. */
    public static boolean supportsNonPowerOfTwo() {
        String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
        return extensions != null && (extensions.contains("GL_OES_texture_npot")
                || extensions.contains("GL_ARB_texture_non_power_of_two"));
    }
}
