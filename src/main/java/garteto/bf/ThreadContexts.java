/*
 * Caches GL helper objects per thread: two Framebuffer slots, a TextureProgram and a
 * CanvasRenderer, each held by a ThreadLocal whose get() checks the cached object and builds and
 * stores a new one when the check fails. The GL checks query the context current on the calling
 * thread, so an object whose id is not valid there, such as one from a lost or different context,
 * is replaced. renderParams is one static instance shared by all threads.
 */
package garteto.bf;

import garteto.geometry.RectQuad;
import garteto.framebuffer.Framebuffer;
import garteto.shader.TextureProgram;
import garteto.renderer.CanvasRenderer;

public class ThreadContexts
{
   /**
    * Not thread-local: callers on different threads all get this same RectQuad.
    */
   private static final RectQuad renderParams = new RectQuad();

   private static final ThreadLocal<Framebuffer> framebufferState = new ThreadLocal<Framebuffer>()
   {
      @Override
      public Framebuffer get()
      {
         return current();
      }

      public Framebuffer current()
      {
         Framebuffer ret = super.get();
         // super.get() is null on a thread's first call, since initialValue is not overridden;
         // either failed case leads to a fresh Framebuffer.
         if (ret == null || !GlWrapper.isFramebuffer(ret.framebufferId))
         {
            ret = new Framebuffer();
            set(ret);
         }
         return ret;
      }
   };

   private static final ThreadLocal<Framebuffer> framebufferStateAlt = new ThreadLocal<Framebuffer>()
   {
      @Override
      public Framebuffer get()
      {
         return current();
      }

      public Framebuffer current()
      {
         Framebuffer ret = super.get();
         if (ret == null || !GlWrapper.isFramebuffer(ret.framebufferId))
         {
            ret = new Framebuffer();
            set(ret);
         }
         return ret;
      }
   };

   private static final ThreadLocal<TextureProgram> programState = new ThreadLocal<TextureProgram>()
   {
      @Override
      public TextureProgram get()
      {
         return current();
      }

      public TextureProgram current()
      {
         TextureProgram ret = super.get();
         if (ret == null || !GlWrapper.isProgram(ret.getProgramId()))
         {
            ret = new TextureProgram();
            set(ret);
         }
         return ret;
      }
   };

   private static final ThreadLocal<CanvasRenderer> stateHolder = new ThreadLocal<CanvasRenderer>()
   {
      @Override
      public CanvasRenderer get()
      {
         return current();
      }

      public CanvasRenderer current()
      {
         CanvasRenderer ret = super.get();
         // Validity here is CanvasRenderer's own isReady, not a GL query.
         if (ret == null || !ret.isReady())
         {
            ret = new CanvasRenderer();
            set(ret);
         }
         return ret;
      }
   };

   public static Framebuffer getFramebufferState()
   {
      return framebufferState.get();
   }

   public static RectQuad getRenderParams()
   {
      return renderParams;
   }

   public static TextureProgram getProgramState()
   {
      return programState.get();
   }

   public static CanvasRenderer getStateHolder()
   {
      return stateHolder.get();
   }

}
