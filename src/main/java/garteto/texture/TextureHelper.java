/*
 * Static GL helpers that create textures, upload pixels, clear and read textures, and copy one
 * texture into another. Clears, reads and copies attach textures to the calling thread's
 * framebuffer from ThreadContexts, and drawTexture also uses that thread's render params and
 * program. Every call therefore needs a current GL context on the calling thread. Several calls
 * leave the bound or attached texture, viewport or clear color changed rather than restoring them.
 */
package garteto.texture;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_NEAREST;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_SCISSOR_TEST;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;
import static android.opengl.GLES20.GL_UNSIGNED_SHORT;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.ByteBufferPool;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import garteto.framebuffer.Framebuffer;
import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;

/** A class that helps create and manage OpenGL textures and copy data between them. */
public class TextureHelper {

  public static int createEmptyTexture(int width, int height) {
    int[] textureIds = new int[1];
    allocateTextures(textureIds, width, height);
    return textureIds[0];
  }

  public static void allocateTextures(int[] textureIds, int width, int height) {
    // Each generated id is bound in turn and given nearest filtering and width x height RGBA
    // storage with null data, so contents are undefined; the last id stays bound on return.
    GlWrapper.bindTexture(GL_TEXTURE_2D, 0);
    GlWrapper.genTextures(textureIds.length, textureIds, 0);
    for (int finalId : textureIds) {
      GlWrapper.bindTexture(GL_TEXTURE_2D, finalId);
      // Nearest-neighbor magnification and minification filters.
      GlWrapper.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
      GlWrapper.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
      // Create empty texture
      GlWrapper.texImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
    }
  }

  /**
   * pixels must hold width * height * 4 bytes of RGBA; returns 0 if no texture id can be made, and
   * unbinds the texture before returning.
   */
  public static int uploadBuffer(Buffer pixels, int width, int height) {
    // Create a new texture object in OpenGL.
    final int[] textureHandle = new int[1];
    GlWrapper.genTextures(1, textureHandle, 0);
    if (textureHandle[0] == 0) {
      Log.w("TextureHelper", "Could not generate a new OpenGL texture object.");
      return 0;
    }

    // Bind to the texture in OpenGL.
    GlWrapper.bindTexture(GL_TEXTURE_2D, textureHandle[0]);
    // Set filtering.
    GlWrapper.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
    GlWrapper.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
    // Set wrapping.
    GlWrapper.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
    GlWrapper.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    // Load the pixels into the bound texture.
    GlWrapper.texImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
    // Unbind from the texture.
    GlWrapper.bindTexture(GL_TEXTURE_2D, 0);
    return textureHandle[0];
  }

  public static int loadBitmap(Bitmap orig) {
    int[] textureHandle = new int[1];
    // Bitmap rows run top-down while GL's first texture row is the bottom, so the bitmap is
    // flipped first; if the flip yields null, 0 is returned.
    Bitmap bitmap = BitmapUtils.flipVertical(orig);
    if (bitmap != null) {
      // Create a new texture object in OpenGL.
      GlWrapper.genTextures(1, textureHandle, 0);
      if (textureHandle[0] == 0) {
        Log.w("TextureHelper", "Could not generate a new OpenGL texture object.");
      } else {
        if (bitmap == null) {
          Log.w("TextureHelper", "Bitmap   could not be decoded.");
          GlWrapper.deleteTextures(1, textureHandle, 0);
        } else {
          // Bind to the texture in OpenGL.
          GlWrapper.bindTexture(GL_TEXTURE_2D, textureHandle[0]);
          // Set filtering.
          GlWrapper.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
          GlWrapper.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
          // Load the bitmap into the bound texture.
          GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
          // Recycle the bitmap, since its data has been loaded into OpenGL.
          bitmap.recycle();
          // Unbind from the texture.
          GlWrapper.bindTexture(GL_TEXTURE_2D, 0);
        }
      }
    }
    return textureHandle[0];
  }

  public static void clear(GlTexture tex) {
    clearTo(tex, FloatColor.NONE);
  }

  /**
   * Leaves the texture attached and the clear color set; the whole texture is cleared only when
   * the scissor test is off or its box covers it.
   */
  public static void clearTo(GlTexture tex, FloatColor color) {

    Framebuffer framebuffer = ThreadContexts.getFramebufferState();
    framebuffer.attachTexture(tex);
    GlWrapper.clearColor(color.red, color.green, color.blue, color.alpha);
    GlWrapper.clear(GL_COLOR_BUFFER_BIT);
  }


  /**
   * bytes needs width * height * 4 bytes, 20000 for a 100x50 texture. Rows arrive bottom first,
   * and the buffer is rewound before and after so both the read and the caller start at the
   * beginning.
   */
  public static void readPixels(GlTexture src, ByteBuffer bytes) {
    bytes.rewind();

    Framebuffer framebuffer = ThreadContexts.getFramebufferState();
    framebuffer.attachTexture(src);
    GlWrapper.viewport(0, 0, src.width, src.height);
    GlWrapper.readPixels(0, 0, src.width, src.height, GL_RGBA, GL_UNSIGNED_BYTE, bytes);
    bytes.position(0);
  }

  /** Converts the texture into the Bitmap. */
  public static Bitmap toBitmap(GlTexture src) {
    // The pooled buffer can be returned before the flip because copyPixelsFromBuffer has already
    // copied its bytes into the bitmap; the flip turns GL's bottom-first rows top-down.
    ByteBuffer glByteBuffer = ByteBufferPool.acquire(src.width * src.height * 4);
    readPixels(src, glByteBuffer);
    Bitmap bitmap = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888);
    bitmap.copyPixelsFromBuffer(glByteBuffer);
    ByteBufferPool.release(glByteBuffer);
    return BitmapUtils.flipVertical(bitmap);
  }


  public static void copyTexture(Framebuffer framebuffer, GlTexture src, GlTexture dst) {
    framebuffer.attachTexture(src);
    // copyTexImage2D reads from the attached src and writes into the texture bound on the active
    // unit, which activate makes dst on unit 0.
    dst.activate();

    GlWrapper.viewport(0, 0, src.width, src.height);
    // Redefines dst's storage at src's size while dst's recorded width and height stay unchanged;
    // the logged glGetError also clears the pending error flag.
    GlWrapper.copyTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, 0, 0, src.width, src.height, 0);

    Log.d("glErrorCopy", "error = " + GlWrapper.getError());
  }

  public static long benchmarkCopy(int width, int height) {
    Framebuffer framebuffer = new Framebuffer();
    GlTexture texture1 = GlTexture.create(width, height, FloatColor.BLUE), texture2 =
        GlTexture.createEmpty(width, height);
    // Timing excludes allocation and clearing; glFinish makes the copy finish on the GPU before
    // the clock stops, and both releases fall inside the measured milliseconds.
    long delay = System.currentTimeMillis();
    TextureHelper.copyTexture(framebuffer, texture1, texture2);
    GLES20.glFinish();
    texture1.release();
    texture2.release();
    delay = System.currentTimeMillis() - delay;
    return delay;
  }

  /** Draw src texture as a plain rect to dst. */
  public static void drawTexture(Framebuffer framebuffer, GlTexture src, GlTexture dst) {

    framebuffer.attachTexture(dst);

    // A transparent clear with scissor and blend off makes the quad overwrite every dst pixel
    // exactly; both stay disabled afterwards. src and dst must differ, since GL leaves sampling a
    // texture that is also being rendered to undefined.
    GlWrapper.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
    GlWrapper.clear(GL_COLOR_BUFFER_BIT);

    GlWrapper.disable(GL_SCISSOR_TEST);
    GlWrapper.disable(GL_BLEND);

    GlWrapper.viewport(0, 0, dst.width, dst.height);

    src.activate();

    // Full-viewport quad in normalized device coordinates.
    ThreadContexts.getRenderParams().setRect(-1.0f, -1.0f, 2.0f, 2.0f);
    // The quad's vertex and index buffers come from the thread's render params; attributes are
    // disabled and program 0 restored after the draw.
    ThreadContexts.getProgramState().use();
    ThreadContexts.getProgramState().setVertexBuffer(ThreadContexts.getRenderParams().getVertexBuffer());
    GLES20.glDrawElements(GL_TRIANGLES, ThreadContexts.getRenderParams().getIndexCount(), GL_UNSIGNED_SHORT, ThreadContexts.getRenderParams()
        .getIndexBuffer());
    ThreadContexts.getProgramState().disableAttributes();

    GlWrapper.useProgram(0);
  }
}
