/*
 * Wraps one GL texture id with its size, the texture unit it was last bound to, and a released
 * flag. Static factories create storage (empty, cleared, or uploaded from a bitmap, resource,
 * asset or file) through TextureHelper. The constructor then switches filtering to linear and
 * wrapping to clamp-to-edge. A static byte counter grows on construction and shrinks on release,
 * and copies are made by drawing this texture into a new blank one through a framebuffer.
 */
package garteto.texture;

import static android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_NEAREST;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.Size;

import java.io.File;
import java.nio.ByteBuffer;

import garteto.framebuffer.Framebuffer;
import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;

/** Manages a single GL texture object. */
public class GlTexture {
  /**
   * Estimated memory held by live textures at 4 bytes per pixel: a 512x256 texture adds 524288.
   */
  public static long allocatedBytes = 0;

  /**
   * GL texture id.
   */
  public final int textureId;

  public final int width;
  public final int height;
  public final boolean external;
  private int activeUnit;
  private boolean released;

  public static GlTexture fromSize(Size size) {
    return createEmpty(size.width, size.height);
  }

  public static GlTexture createEmpty(int width, int height) {
    return create(width, height, FloatColor.TRANSPARENT);
  }

  /**
   * Storage is allocated without data, so contents are undefined until drawn into; use create or
   * createEmpty when a known color is needed.
   */
  public static GlTexture createBlank(int width, int height) {
    return new GlTexture(TextureHelper.createEmptyTexture(width, height), width, height, false);
  }

  public static GlTexture create(int width, int height, FloatColor color) {
    int textureId = TextureHelper.createEmptyTexture(width, height);
    GlTexture result = new GlTexture(textureId, width, height, false);
    TextureHelper.clearTo(result, color);
    return result;
  }

  /**
   * @param bmp    source bitmap
   * @param width  texture width
   * @param height texture height
   * @return texture wrapper.
   */
  public static GlTexture fromBitmapSized(Bitmap bmp, int width, int height) {
    // The given width and height are recorded as-is and are not checked against the bitmap.
    return new GlTexture(TextureHelper.loadBitmap(bmp), width, height, false);
  }

  public static GlTexture fromBitmap(Bitmap bmp) {
    int width = bmp.getWidth();
    int height = bmp.getHeight();
    return new GlTexture(TextureHelper.loadBitmap(bmp), width, height, false);
  }

  public static GlTexture fromResource(Resources res, int resourceId) {
    return fromBitmap(BitmapUtils.loadBitmapResource(res, resourceId));
  }

  public static GlTexture fromAsset(AssetManager assetManager, String assetPath) {
    return fromBitmap(BitmapUtils.loadBitmapAsset(assetManager, assetPath));
  }

  public static GlTexture fromFile(File file, int width, int height) {
    // Names ending in .cmp are inflated into width * height * 4 bytes of RGBA; other files are
    // read raw. If GL cannot make a texture id, the wrapper holds id 0.
    ByteBuffer buffer = file.getName().endsWith(".cmp") ?
        BitmapUtils.readInflated(file, width * height * 4) :
        BitmapUtils.readFileToBuffer(file);
    return new GlTexture(TextureHelper.uploadBuffer(buffer, width, height), width, height, false);
  }

  private GlTexture(int textureId, int width, int height, boolean external) {
    this.textureId = textureId;
    this.width = Math.abs(width);
    this.height = Math.abs(height);
    this.external = external;
    released = false;
    // GL_TEXTURE0 is the unit until bind picks another; setFilter and setWrap rebind this
    // remembered unit before changing parameters, leaving other units' bindings alone.
    activeUnit = GL_TEXTURE0;
    allocatedBytes += width * height * 4;
    // Replaces the nearest filtering TextureHelper sets at creation.
    setSmooth(true);
    setWrap(GL_CLAMP_TO_EDGE, GL_CLAMP_TO_EDGE);
  }

  public boolean isValid() {
    // Checks both the local flag and GL, so a released id, or one GL no longer knows, reads as
    // invalid.
    return !released && GlWrapper.isTexture(textureId);
  }

  public void activate() {
    bind(GL_TEXTURE0);
  }

  public void bind(int textureUnit) {
    GlWrapper.activeTexture(textureUnit);
    if (external)
      GlWrapper.bindTexture(GL_TEXTURE_EXTERNAL_OES, textureId);
    else
      GlWrapper.bindTexture(GL_TEXTURE_2D, textureId);
    activeUnit = textureUnit;
  }

  public void setFilter(boolean minSmooth, boolean magSmooth) {
    bind(activeUnit);
    GlWrapper.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, minSmooth ? GL_LINEAR : GL_NEAREST);
    GlWrapper.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, !magSmooth ? GL_NEAREST : GL_LINEAR);
  }

  public void setWrap(int wrapS, int wrapT) {
    bind(activeUnit);
    GlWrapper.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrapS);
    GlWrapper.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrapT);
  }

  public void setSmooth(boolean smooth) {
    setFilter(smooth, smooth);
  }

  /*======== Data Ops ========*/

  public GlTexture duplicate() {
    return copyThrough(ThreadContexts.getFramebufferState());
  }

  public GlTexture copyThrough(Framebuffer framebuffer) {
    // drawTexture clears the copy and draws this texture over its whole area, leaving the copy
    // attached to the framebuffer.
    GlTexture copy = createBlank(width, height);
    TextureHelper.drawTexture(framebuffer, this, copy);
    return copy;
  }

  public void release() {
    GlWrapper.deleteTextures(1, new int[]{textureId}, 0);
    released = true;
    allocatedBytes -= width * height * 4;
  }

  @Override public String toString() {
    return "[id : " + textureId + ", width : " + width + ", height : " + height + "]";
  }
}
