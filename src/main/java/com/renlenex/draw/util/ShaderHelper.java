/*
 * Builds a GL program from vertex and fragment GLSL text: each source is compiled, both shaders
 * are attached and linked, and any failure is logged with the driver's info log and answered with
 * 0 after freeing what was made. All calls act on the GL context current on the calling thread.
 */
package com.renlenex.draw.util;

import android.opengl.GLES20;
import android.util.Log;

public final class ShaderHelper {
    private static final String TAG = "ShaderHelper";

    private ShaderHelper() {
    }

    /**
     * Compiles and links a program from GLSL sources; returns 0 when a step fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // GL silently ignores deleting shader name 0, so this pair frees whichever shader did
        // compile.
        if (vertexShader == 0 || fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Attached shaders are only flagged for deletion here; GL frees them when the program
        // itself is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        // A null source yields 0, like a compile failure.
        if (source == null) {
            return 0;
        }
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
