package garteto.bf;

/**
 * Off-screen rendering surface.
 */
public class OffscreenSurface
   extends EglSurfaceBase
{
   // Creates a offscreen surface.
   public OffscreenSurface(EglCore eglCore, int width, int height)
   {
      super(eglCore);
      // The size is fixed here, and getWidth and getHeight return it without querying EGL.
      createPbufferSurface(width, height);
   }

   // Releases any resources associated with the surface.
   public void release()
   {
      releaseSurface();
   }
}
