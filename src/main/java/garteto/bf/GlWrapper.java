/*
 * Static pass-throughs to the GLES 2.0 bindings, each acting on whatever GL context is current on
 * the calling thread, so callers need an EglCore context made current first. The only state added
 * is the public textureCount, which genTextures raises and deleteTextures lowers under the class
 * lock, giving a running tally of texture allocation calls.
 */
package garteto.bf;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.util.concurrent.Semaphore;

public class GlWrapper
{
   private static final Semaphore glLock = new Semaphore(1);

   public static void activeTexture(int textureUnit)
   {
      GLES20.glActiveTexture(textureUnit);
   }

   public static void attachShader(int program, int shader)
   {
      GLES20.glAttachShader(program, shader);
   }

   public static void bindFramebuffer(int target, int framebuffer)
   {
      // Binding 0 sends drawing back to the surface made current through EGL rather than to an
      // offscreen framebuffer.
      GLES20.glBindFramebuffer(target, framebuffer);
   }

   public static void bindTexture(int target, int texture)
   {
      GLES20.glBindTexture(target, texture);
   }

   public static void blendEquation(int mode)
   {
      GLES20.glBlendEquation(mode);
   }

   public static void blendFunc(int sfactor, int dfactor)
   {
      // Has an effect only while GL_BLEND is enabled through enable.
      GLES20.glBlendFunc(sfactor, dfactor);
   }

   public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha)
   {
      GLES20.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
   }

   public static void clear(int mask)
   {
      GLES20.glClear(mask);
   }

   public static void clearColor(float red, float green, float blue, float alpha)
   {
      GLES20.glClearColor(red, green, blue, alpha);
   }

   public static void compileShader(int shader)
   {
      GLES20.glCompileShader(shader);
   }

   public static void copyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border)
   {
      // Copies from the framebuffer currently bound, so the bindFramebuffer call before it decides
      // the source.
      GLES20.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border);
   }

   public static int createProgram()
   {
      return GLES20.glCreateProgram();
   }

   public static int createShader(int type)
   {
      return GLES20.glCreateShader(type);
   }

   public static void deleteFramebuffers(int n, int[] framebuffers, int offset)
   {
      // Deleting the framebuffer that is currently bound reverts the binding to 0, the EGL
      // surface.
      GLES20.glDeleteFramebuffers(n, framebuffers, offset);
   }

   public static void deleteProgram(int program)
   {
      GLES20.glDeleteProgram(program);
   }

   public static void deleteShader(int shader)
   {
      GLES20.glDeleteShader(shader);
   }

   public static void deleteTextures(int n, int[] textures, int offset)
   {
      GLES20.glDeleteTextures(n, textures, offset);
      // Lowered by exactly one per call whatever n is; a call deleting three textures subtracts 1,
      // so the tally counts calls, not names.
      synchronized (GlWrapper.class)
      {
         textureCount--;
      }
   }

   public static void disable(int cap)
   {
      GLES20.glDisable(cap);
   }

   public static void disableVertexAttribArray(int index)
   {
      GLES20.glDisableVertexAttribArray(index);
   }

   public static void drawArrays(int mode, int first, int count)
   {
      GLES20.glDrawArrays(mode, first, count);
   }

   public static void drawElements(int mode, int count, int type, Buffer indices)
   {
      GLES20.glDrawElements(mode, count, type, indices);
   }

   public static void enable(int cap)
   {
      GLES20.glEnable(cap);
   }

   public static void enableVertexAttribArray(int index)
   {
      GLES20.glEnableVertexAttribArray(index);
   }

   /**
    * Blocks until all previously issued GL commands have completed.
    */
   public static void finish()
   {
      GLES20.glFinish();
   }

   public static void framebufferTexture2D(int target, int attachment, int textarget, int texture, int level)
   {
      GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
   }

   public static void genFramebuffers(int n, int[] framebuffers, int offset)
   {
      GLES20.glGenFramebuffers(n, framebuffers, offset);
   }

   public static void genTextures(int n, int[] textures, int offset)
   {
      GLES20.glGenTextures(n, textures, offset);
      // Raised by one per call, matching deleteTextures: genTextures(2, ids, 0) adds 1.
      synchronized (GlWrapper.class)
      {
         textureCount++;
      }
   }

   public static int getAttribLocation(int program, String name)
   {
      return GLES20.glGetAttribLocation(program, name);
   }

   public static int getError()
   {
      // GL keeps error flags until they are read; each call returns and clears one, so draining
      // them all needs a loop until GL_NO_ERROR.
      return GLES20.glGetError();
   }

   public static void getProgramiv(int program, int pname, int[] params, int offset)
   {
      GLES20.glGetProgramiv(program, pname, params, offset);
   }

   public static String getProgramInfoLog(int program)
   {
      return GLES20.glGetProgramInfoLog(program);
   }

   public static void getShaderiv(int shader, int pname, int[] params, int offset)
   {
      GLES20.glGetShaderiv(shader, pname, params, offset);
   }

   public static String getShaderInfoLog(int shader)
   {
      return GLES20.glGetShaderInfoLog(shader);
   }

   public static String getString(int name)
   {
      return GLES20.glGetString(name);
   }

   public static int getUniformLocation(int program, String name)
   {
      // Returns -1 for a name that is not an active uniform in the linked program; the uniform
      // setters below ignore location -1 without raising an error.
      return GLES20.glGetUniformLocation(program, name);
   }

   public static boolean isFramebuffer(int framebuffer)
   {
      // False for a name that was generated but never bound, and for names that belong to a
      // different, non-shared context, which is how ThreadContexts spots stale cached objects.
      return GLES20.glIsFramebuffer(framebuffer);
   }

   public static boolean isProgram(int program)
   {
      return GLES20.glIsProgram(program);
   }

   public static boolean isTexture(int texture)
   {
      return GLES20.glIsTexture(texture);
   }

   public static void linkProgram(int program)
   {
      GLES20.glLinkProgram(program);
   }

   public static void readPixels(int x, int y, int width, int height, int format, int type, Buffer pixels)
   {
      GLES20.glReadPixels(x, y, width, height, format, type, pixels);
   }

   public static void scissor(int x, int y, int width, int height)
   {
      // Clips drawing only while GL_SCISSOR_TEST is enabled.
      GLES20.glScissor(x, y, width, height);
   }

   public static void shaderSource(int shader, String string)
   {
      GLES20.glShaderSource(shader, string);
   }

   public static void texImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels)
   {
      // A null pixels buffer allocates the texture storage without filling it, as render targets
      // need.
      GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
   }

   public static void texParameterf(int target, int pname, float param)
   {
      GLES20.glTexParameterf(target, pname, param);
   }

   public static void texParameteri(int target, int pname, int param)
   {
      GLES20.glTexParameteri(target, pname, param);
   }

   public static void uniform1f(int location, float x)
   {
      GLES20.glUniform1f(location, x);
   }

   public static void uniform1i(int location, int x)
   {
      GLES20.glUniform1i(location, x);
   }

   public static void uniform2f(int location, float x, float y)
   {
      GLES20.glUniform2f(location, x, y);
   }

   public static void uniform4f(int location, float x, float y, float z, float w)
   {
      GLES20.glUniform4f(location, x, y, z, w);
   }

   public static void uniform4fv(int location, int count, float[] v, int offset)
   {
      GLES20.glUniform4fv(location, count, v, offset);
   }

   public static void uniformMatrix3fv(int location, int count, boolean transpose, float[] value, int offset)
   {
      // GLES 2.0 accepts only false for transpose; true raises GL_INVALID_VALUE and sets nothing.
      GLES20.glUniformMatrix3fv(location, count, transpose, value, offset);
   }

   public static void useProgram(int program)
   {
      GLES20.glUseProgram(program);
   }

   private static void vertexAttribPointerRaw(int indx, int size, int type, boolean normalized, int stride, Buffer buffer, int rem)
   {
      // GL keeps a reference to this client memory, starting at the buffer's current position, and
      // reads it at draw time, so the buffer must stay unchanged until drawArrays or drawElements
      // runs.
      GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, buffer);
   }

   public static void vertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer buffer)
   {
      // remaining() dereferences the buffer, so a null buffer fails with NullPointerException
      // before any GL call.
      vertexAttribPointerRaw(indx, size, type, normalized, stride, buffer, buffer.remaining());
   }

   public static void viewport(int x, int y, int width, int height)
   {
      GLES20.glViewport(x, y, width, height);
   }

   /**
    * Written only under the GlWrapper class lock, by the two texture methods.
    */
   public static int textureCount = 0;
}
