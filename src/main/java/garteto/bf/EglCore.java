package garteto.bf;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Owns one EGL display and one rendering context, created in the constructor and held until
 * release(). Every surface made here uses the config the context was created with.
 */
public final class EglCore
{
   private static final String TAG = "ArtBoard";

   /**
    * Flag for requesting a config that supports recordable window surfaces (EGL_RECORDABLE_ANDROID).
    */
   public static final int FLAG_RECORDABLE = 0x01;

   /**
    * Flag for getting an OpenGL ES 3 context.
    */
   public static final int FLAG_TRY_GLES3 = 0x02;

   /**
    * Attribute key that chooseConfig writes into the config list when FLAG_RECORDABLE is set.
    */
   private static final int EGL_RECORDABLE_ANDROID = 0x3142;

   private EGL10 egl;

   // EGLDisplay in use
   private EGLDisplay display = EGL10.EGL_NO_DISPLAY;

   // EGLContext in use
   private EGLContext context = EGL10.EGL_NO_CONTEXT;

   // EGLConfig that was used to create the context
   private EGLConfig config = null;

   /**
    * Stays -1 until a context exists, then holds 3 or 2 for the context actually created.
    */
   private int glVersion = -1;

   /**
    * Prepares EGL with no shared context and no flags.
    */
   public EglCore()
   {
      this(null, 0);
   }

   /**
    * Prepares EGL, optionally sharing with an existing context.
    */
   public EglCore(EGLContext sharedContext, int flags)
   {
      if (display != EGL10.EGL_NO_DISPLAY)
      {
         throw new RuntimeException("EGL already setToRectangle up");
      }

      // Null means the new context shares no GL objects with another context.
      if (sharedContext == null)
      {
         sharedContext = EGL10.EGL_NO_CONTEXT;
      }

      egl = (EGL10) EGLContext.getEGL();
      display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

      if (display == EGL10.EGL_NO_DISPLAY)
      {
         throw new RuntimeException("unable to get EGL10 display");
      }
      int[] version = new int[2];
      // On success, version holds the EGL major and minor numbers. They are not used afterwards.
      if (!egl.eglInitialize(display, version))
      {
         display = null;
         throw new RuntimeException("unable to initialize EGL10");
      }

      // Try to get a GLES3 context, if requested.
      if ((flags & FLAG_TRY_GLES3) != 0)
      {
         // A null config or a failed create here is not an error. The fields stay unset and the
         // GLES2 path below runs.
         EGLConfig config = chooseConfig(flags, 3);
         if (config != null)
         {
            int[] attrib3_list = {
               EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
               EGL14.EGL_NONE
            };
            EGLContext context = egl.eglCreateContext(display, config, sharedContext, attrib3_list);
            // Success is judged from eglGetError rather than from the returned context.
            int err = egl.eglGetError();

            if (err == EGL14.EGL_SUCCESS)
            {
               this.config = config;
               this.context = context;
               glVersion = 3;
            }
         }
      }

      // If GLES3 context does not exist - create GLES2 context.
      if (context == EGL10.EGL_NO_CONTEXT)
      {
         // Reached when GLES3 was not requested or could not be created. A failure at this level
         // throws.
         final EGLConfig config = chooseConfig(flags, 2);
         if (config == null)
         {
            throw new RuntimeException("Unable to find a suitable EGLConfig");
         }
         final int[] attrib2_list = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
         };
         final EGLContext context = egl.eglCreateContext(display, config, sharedContext, attrib2_list);
         checkEglError("eglCreateContext");
         this.config = config;
         this.context = context;
         glVersion = 2;
      }

      // Confirm with query.
      final int[] values = new int[1];
      // context here is the field, since the locals above are out of scope. The value read back is
      // only logged.
      egl.eglQueryContext(display, context, EGL14.EGL_CONTEXT_CLIENT_VERSION, values);
      Log.d(TAG, "EGLContext created, client version " + values[0]);
   }

   /**
    * Finds an RGBA8888 configuration for a GLES 2 or 3 renderer, optionally supporting recordable window surfaces.
    *
    * @param flags      rendering flags.
    * @param version    GLES version. Should be 2 or 3.
    */
   private EGLConfig chooseConfig(int flags, int version)
   {
      // Construct required configuration options.
      int[] attrib = {
         EGL14.EGL_RED_SIZE, 8,
         EGL14.EGL_GREEN_SIZE, 8,
         EGL14.EGL_BLUE_SIZE, 8,
         EGL14.EGL_ALPHA_SIZE, 8,
         EGL14.EGL_RENDERABLE_TYPE, (version >= 3) ? (EGLExt.EGL_OPENGL_ES3_BIT_KHR | EGL14.EGL_OPENGL_ES2_BIT) : EGL14.EGL_OPENGL_ES2_BIT,
         EGL14.EGL_NONE, 0,
         EGL14.EGL_NONE
      };

      // Add option for recording surface support.
      if ((flags & FLAG_RECORDABLE) != 0)
      {
         // Replaces the EGL_NONE, 0 placeholder pair and keeps the final EGL_NONE terminator. The
         // list has 13 entries, so indices 10 and 11 are overwritten.
         attrib[attrib.length - 3] = EGL_RECORDABLE_ANDROID;
         attrib[attrib.length - 2] = 1;
      }

      // Only one config is requested, so the first match in EGL's sort order is used.
      final EGLConfig[] configs = new EGLConfig[1];
      final int[] configCount = new int[1];
      if (!egl.eglChooseConfig(display, attrib, configs, configs.length, configCount))
      {
         Log.w(TAG, "unable to find RGB8888 / " + version + " EGLConfig");
         return null;
      }
      return configs[0];
   }

   public void release()
   {
      if (display != EGL10.EGL_NO_DISPLAY)
      {
         // Unbinds the context from this thread before destroying it. A second call finds
         // EGL_NO_DISPLAY and only resets the fields.
         egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
         egl.eglDestroyContext(display, context);
         egl.eglTerminate(display);
      }
      display = EGL10.EGL_NO_DISPLAY;
      context = EGL10.EGL_NO_CONTEXT;
      config = null;
   }

   /**
    * Fallback for instances that were never released. It runs on the finalizer thread, so the
    * unbind in release() affects that thread only.
    */
   @Override
   protected void finalize() throws Throwable
   {
      try
      {
         if (display != EGL10.EGL_NO_DISPLAY)
         {
            // Not released explicitly; release the EGL state now.
            Log.w(TAG, "WARNING: EglCore was not explicitly released -- state may be leaked");
            release();
         }
      }
      finally
      {
         super.finalize();
      }
   }

   /**
    * Destroys the specified surface. Note the EGLSurface won't actually be destroyed if it's still current in a context.
    */
   public void destroySurface(EGLSurface surface)
   {
      egl.eglDestroySurface(display, surface);
   }

   /**
    * Creates an EGL surface associated with a Surface, SurfaceTexture or SurfaceView.
    */
   public EGLSurface createWindowSurface(Object surface)
   {
      // Only these three types are passed to EGL. Anything else, including null, throws.
      if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture)
          && !(surface instanceof SurfaceView)
      )
      {
         throw new RuntimeException("invalid surface: " + surface);
      }

      // Create a window surface, and attach it to the Surface we received.
      int[] surfaceAttribs = {EGL14.EGL_NONE};
      // Uses the config the context was created with, so the surface matches the context.
      final EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, surface, surfaceAttribs);
      checkEglError("eglCreateWindowSurface");
      if (eglSurface == null)
      {
         throw new RuntimeException("surface was null");
      }
      return eglSurface;
   }

   /**
    * Creates an EGL surface associated with an offscreen buffer.
    */
   public EGLSurface createPbufferSurface(int width, int height)
   {
      // Sizes are in pixels, and the list must end with EGL_NONE.
      int[] surfaceAttribs = {
         EGL14.EGL_WIDTH, width,
         EGL14.EGL_HEIGHT, height,
         EGL14.EGL_NONE
      };
      final EGLSurface eglSurface = egl.eglCreatePbufferSurface(display, config, surfaceAttribs);
      checkEglError("eglCreatePbufferSurface");
      if (eglSurface == null)
      {
         throw new RuntimeException("surface was null");
      }
      return eglSurface;
   }

   /**
    * Makes our EGL context and surface current.
    */
   public void makeCurrent(EGLSurface eglSurface)
   {
      // Only logged; eglMakeCurrent below still runs.
      if (display == EGL10.EGL_NO_DISPLAY)
      {
         // Called makeCurrent() before create?
         Log.d(TAG, "NOTE: makeCurrent w/o display");
      }
      // The same surface is used for both drawing and reading.
      if (!egl.eglMakeCurrent(display, eglSurface, eglSurface, context))
      {
         throw new RuntimeException("eglMakeCurrent failed");
      }
   }

   /**
    * Makes our EGL context and surface current.
    *
    * @return false on failure
    */
   public boolean tryMakeCurrent(EGLSurface eglSurface)
   {
      if (display == EGL10.EGL_NO_DISPLAY)
      {
         // Called makeCurrent() before create?
         Log.d(TAG, "NOTE: makeCurrent w/o display");
      }
      return egl.eglMakeCurrent(display, eglSurface, eglSurface, context);
   }

   /**
    * Makes no context current.
    */
   public void makeNothingCurrent()
   {
      // Detaches any context from the calling thread, and throws on failure.
      if (!egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                              EGL10.EGL_NO_CONTEXT))
      {
         throw new RuntimeException("eglMakeCurrent failed");
      }
   }

   /**
    * Calls eglSwapBuffers.  Use this to "publish" the current frame.
    *
    * @return false on failure
    */
   public boolean swapBuffers(EGLSurface eglSurface)
   {
      // A failure is returned, not thrown.
      return egl.eglSwapBuffers(display, eglSurface);
   }

   /**
    * Queries a surface attribute.
    */
   public int querySurface(EGLSurface eglSurface, int what)
   {
      final int[] value = new int[1];
      // The boolean result is not checked, and value[0] starts at 0.
      egl.eglQuerySurface(display, eglSurface, what, value);
      return value[0];
   }

   /**
    * Returns the EGL context current on the calling thread.
    */
   public EGLContext getCurrentContext()
   {
      // May be another context or EGL_NO_CONTEXT, not necessarily the one owned here.
      return egl.eglGetCurrentContext();
   }

   /**
    * Checks for EGL10 errors. Throws an exception if one is found.
    */
   private void checkEglError(String msg)
   {
      // eglGetError reports the error of the most recent EGL call, so this must run directly after
      // the call it checks.
      final int error = egl.eglGetError();
      if (error != EGL10.EGL_SUCCESS)
      {
         throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
      }
   }
}
