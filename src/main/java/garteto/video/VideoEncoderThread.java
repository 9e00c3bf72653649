/*
 * Starts a named background thread that prepares a Looper and runs it until stopRecording quits
 * it. The constructor blocks on the lock until that thread has published its Looper. encodeFrame
 * and stopRecording call the encoder directly on the caller's thread and turn an
 * IllegalStateException from the codec into an ErrorListener callback.
 */
package garteto.video;

import android.os.Looper;
import android.util.Log;

class VideoEncoderThread implements Runnable {
    private final Object lock = new Object();
    private ErrorListener errorListener;
    private VideoEncoder encoder;
    private boolean ready;
    private boolean running;
    private Looper looper;

    VideoEncoderThread(VideoEncoder encoder, ErrorListener errorListener) {
        this.errorListener = errorListener;
        Log.d("ArtBoard", "Encoder: startRecording()");
        this.encoder = encoder;
        synchronized (lock) {
            if (running) {
                Log.w("ArtBoard", "Encoder thread already running");
                return;
            }
            running = true;
            new Thread(this, "TextureMovieEncoder").start();
            // The loop re-checks ready, so a spurious wakeup or an interrupt only keeps it waiting
            // until run sets the flag.
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void run() {
        // Establish a Looper for this thread.
        Looper.prepare();
        synchronized (lock) {
            looper = Looper.myLooper();
            ready = true;
            lock.notify();    // signal the waiting constructor
        }

        // Blocks until stopRecording quits the Looper, then clears both flags under the lock.
        Looper.loop();

        Log.d("ArtBoard", "Encoder thread exiting");
        synchronized (lock) {
            running = false;
            ready = false;
        }
    }

    /**
     * Writes out whatever encoded output the codec already has, stamped with ptsUsec; it does not
     * wait for more.
     */
    public void encodeFrame(long ptsUsec) {
        try {
            encoder.drainEncoder(false, ptsUsec);
        } catch (IllegalStateException e) {
            if (errorListener != null) {
                errorListener.onError();
                Log.d("errorMessage", "IllegalStateException error message " + e.getMessage());
            }
        }
    }

    public void stopRecording(long handleStopRecording) {
        Log.d("ArtBoard", "handleStopRecording");
        // release() runs even if the end-of-stream drain throws.
        try {
            encoder.drainEncoder(true, handleStopRecording);
        } catch (IllegalStateException e) {
            if (errorListener != null) {
                errorListener.onError();
            }
        } finally {
            encoder.release();
            // looper is published by run on the other thread, so it is read under the same lock.
            synchronized (lock) {
                if (looper != null) {
                    looper.quit();
                }
            }
        }
    }

    public interface ErrorListener {
        void onError();
    }
}
