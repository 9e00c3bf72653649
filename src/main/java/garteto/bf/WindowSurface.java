package garteto.bf;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * EGL window surface. Release it explicitly with release().
 */
public class WindowSurface
   extends EglSurfaceBase
{
   private Object surface;
   /**
    * When true, release() also releases the Surface. A SurfaceTexture or SurfaceView is never
    * released here.
    */
   private boolean ownsSurface;

   // Associates an EGL surface with the native window surface. Set releaseSurface to true if you want to close the Surface when this
   // surface is released.
   public WindowSurface(EglCore eglCore, Object surface, boolean releaseSurface)
   {
      super(eglCore);
      createSurface(surface);
      this.surface = surface;
      ownsSurface = releaseSurface;
   }

   // Associates an EGL surface with the SurfaceTexture.
   public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture)
   {
      // The SurfaceTexture is not stored, so release() destroys only the EGL surface and the
      // caller keeps the SurfaceTexture.
      super(eglCore);
      createSurface(surfaceTexture);
   }

   // Releases any resources associated with the surface.
   public void release()
   {
      // The EGL surface is destroyed before the native Surface it wraps.
      releaseSurface();
      if (surface != null)
      {
         if (ownsSurface && surface instanceof Surface)
         {
            ((Surface) surface).release();
         }
         surface = null;
      }
   }
}
