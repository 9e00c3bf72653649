/*
 * Holds one EGL surface, window or pbuffer, created through a shared EglCore, and forwards
 * make-current and swap calls to it with that surface. A surface is created once, used, then
 * released with releaseSurface before this instance can create another.
 */
package garteto.bf;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

public class EglSurfaceBase
{
   private static final String TAG = "ArtBoard";

   protected EglCore eglCore;

   /**
    * Both create methods throw while this is set, so an instance never holds two EGL surfaces at
    * once.
    */
   private EGLSurface surface = null;

   /**
    * -1 means unknown: only pbuffers record a size, so for a window surface the getters ask EGL on
    * each call.
    */
   private int width = -1;
   private int height = -1;

   // Constructs an empty surface.
   protected EglSurfaceBase(EglCore eglCore)
   {
      this.eglCore = eglCore;
   }

   public void createSurface(Object surface)
   {
      if (this.surface != null)
      {
         throw new IllegalStateException("surface already created");
      }
      this.surface = eglCore.createWindowSurface(surface);
   }

   public void createPbufferSurface(int width, int height)
   {
      if (surface != null)
      {
         throw new IllegalStateException("surface already created");
      }
      surface = eglCore.createPbufferSurface(width, height);
      this.width = width;
      this.height = height;
   }

   /**
    * Returns the surface's width, in pixels.
    */
   public int getWidth()
   {
      if (width < 0)
      {
         return eglCore.querySurface(surface, EGL10.EGL_WIDTH);
      }
      else
      {
         return width;
      }
   }

   public int getHeight()
   {
      if (height < 0)
      {
         return eglCore.querySurface(surface, EGL10.EGL_HEIGHT);
      }
      else
      {
         return height;
      }
   }

   public void releaseSurface()
   {
      eglCore.destroySurface(surface);
      surface = null;
      // Reset so that a later window surface on this instance is not reported with the old pbuffer
      // size.
      height = width = -1;
   }

   // Makes our EGL context and surface current.
   public void makeCurrent()
   {
      eglCore.makeCurrent(surface);
   }

   public boolean tryMakeCurrent()
   {
      return eglCore.tryMakeCurrent(surface);
   }

   public boolean swapBuffers()
   {
      boolean result = eglCore.swapBuffers(surface);
      if (!result)
      {
         Log.d(TAG, "WARNING: swapBuffers() failed");
      }
      return result;
   }
}
