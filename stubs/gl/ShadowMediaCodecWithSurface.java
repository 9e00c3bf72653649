/*
 * Stand-in, for Robolectric, of the device's hardware video encoder fed through an input surface
 * (Robolectric's MediaCodec shadow has buffer input only): createInputSurface gives a Surface whose
 * every eglSwapBuffers (StubEgl10) queues one frame, stamped with its time, into the codec's
 * buffers; signalEndOfInputStream queues the end-of-stream buffer. Robolectric's shadow then hands
 * them out as output, and its MediaMuxer shadow writes them to the file. Registered in
 * src/test/resources/robolectric.properties.
 */
package gl;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Map;

import javax.microedition.khronos.egl.EGLContext;

@Implements(MediaCodec.class)
public class ShadowMediaCodecWithSurface extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        // The EGL that EGLContext gives is loaded apart from this shadow's copy of StubEgl10.
        Map<Object, Runnable> listeners = ReflectionHelpers.getStaticField(EGLContext.getEGL().getClass(), "swapListeners");
        synchronized (listeners) {
            listeners.put(surface, new Runnable() {
                @Override
                public void run() {
                    queueFrame(0);
                }
            });
        }
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queueFrame(MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private void queueFrame(int flags) {
        int index = codec.dequeueInputBuffer(-1);
        ByteBuffer buffer = codec.getInputBuffer(index);
        int size = 0;
        if (flags == 0) {
            buffer.putLong(System.nanoTime() / 1000);
            size = buffer.position();
        }
        codec.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, flags);
    }
}
