/*
 * Replays a saved action history onto an offscreen canvas and records the replay as a video. The
 * constructor builds the encoder and its thread and reports any failure on the main thread. run
 * then makes an EGL surface over the encoder's input, loads the actions and lets the operation
 * runner step through them. Each step moves a virtual clock forward by an even share of the clip
 * duration, and a frame is encoded only when the clock has moved at least one sixtieth of a second
 * since the last encoded frame.
 */
package garteto.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import garteto.history.ActionLog;
import garteto.history.OperationRunner;
import garteto.bf.EglCore;
import garteto.bf.WindowSurface;
import garteto.undo.UndoAction;
import garteto.resources.R;
import garteto.snapshot.ProjectSnapshot;

public class VideoRecorder implements Runnable {

    // Minimum time between two encoded frames (60 frames per second)
    private static final long FRAME_DURATION_US = TimeUnit.SECONDS.toMicros(1) / 60;

    private Context context;
    private ActionLog clipExporter;
    private VideoEncoderThread encoderThread;
    private VideoEncoder encoder;
    private EglCore offscreen;
    private int videoWidth;
    private int videoHeight;
    private int canvasWidth;
    private int canvasHeight;
    private int durationMinutes;
    private File outputFile;
    private RecordingCallback callback;
    /**
     * Written by setCancelled from another thread and read on each replay step, so it is volatile.
     */
    private volatile boolean cancelled;
    private long durationSeconds;
    private Handler mainHandler;
    private long elapsedUs;
    private long recordedUs;
    private long frameStepUs;

    public VideoRecorder(Context context, int canvasWidth, int canvasHeight, int videoWidth, int videoHeight, int durationMinutes, File outputFile, ActionLog clipExporter, RecordingCallback callback) {
        this.context = context;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.durationMinutes = durationMinutes;
        this.outputFile = outputFile;
        this.callback = callback;
        this.clipExporter = clipExporter;
        this.durationSeconds = durationMinutes * 60;
        mainHandler = new Handler(Looper.getMainLooper());
        try {
            encoder = new VideoEncoder(videoWidth, videoHeight, 6 * 1000 * 1000, outputFile, TimeUnit.SECONDS.toMicros(durationMinutes));
            encoderThread = new VideoEncoderThread(encoder, new VideoEncoderThread.ErrorListener() {
                @Override
                public void onError() {
                    reportError();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            reportError();
        } catch (IllegalStateException e) {
            reportError();
        }
    }

    /**
     * Runs on the main thread: it deletes any partial file, then reports to the callback with code
     * 0.
     */
    private void reportError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (outputFile != null && outputFile.exists()) {
                    outputFile.delete();
                }
                VideoRecorder.this.callback.onFileReady(outputFile, 0);
            }
        });
    }

    @Override
    public void run() {
        // This happens when the encoder could not be built in the constructor. In that case
        // nothing is rendered and the error has already been reported.
        if (encoderThread == null || encoder == null) {
            return;
        }
        // The EGL window surface wraps the encoder's input surface, so each swapBuffers call hands
        // the rendered frame to the codec.
        offscreen = new EglCore(null, 1);
        WindowSurface windowSurface = new WindowSurface(offscreen, encoder.getInputSurface(), false);
        windowSurface.makeCurrent();

        final ProjectSnapshot snapshot = ProjectSnapshot.createEmpty(canvasWidth, canvasHeight);
        // Each progress report from loading posts the toast through the main-thread handler,
        // because a Toast must be shown from a Looper thread.
        final List<UndoAction> actions = clipExporter.loadActionsFrom(context, 0, new ActionLog.ProgressListener() {
            @Override
            public void onProgress(int actionIndex, int count, int x, float y, float z) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.cant_create_video_with_all_actions, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        final ArtBoardRenderer renderer = new ArtBoardRenderer(context, videoWidth, videoHeight, canvasWidth, canvasHeight);
        int totalCount = 0;
        for (UndoAction action : actions) {
            totalCount += action.getItemCount();
        }
        encoder.setPtsBase(FRAME_DURATION_US);
        if (totalCount > 0 && !cancelled) {
            final int totalFrames = totalCount;
            // Example: durationMinutes 2 gives 2,000,000 µs, and 500 items give a frameStepUs of
            // 4000. FRAME_DURATION_US is 16666, so a frame is encoded on every fifth step, at
            // 20000, 40000 and so on.
            frameStepUs = TimeUnit.SECONDS.toMicros(durationMinutes) / totalCount;
            encoder.setPtsOffset(frameStepUs);
            final long[] lastRecordedUs = {0};
            OperationRunner.runOperationsSized(context, actions, canvasWidth, canvasHeight, renderer, snapshot, true, new OperationRunner.StepListener() {
                @Override
                public void onBegin() {
                    callback.onFinished(totalFrames);
                }

                @Override
                public boolean onStep(int i, boolean ops) {
                    if (!cancelled) {
                        if (ops) {
                            renderer.updateLayers(snapshot.getLayers(), snapshot.getBackground(), snapshot.getActiveLayerPosition(), true);
                        }
                        callback.onProgress(i);

                        elapsedUs += frameStepUs;

                        // elapsedUs is only 0 here when frameStepUs rounded down to 0 because
                        // there are more items than microseconds; in that case every step is
                        // encoded.
                        if (elapsedUs == 0 || elapsedUs - lastRecordedUs[0] >= FRAME_DURATION_US) {
                            // allowOverride is the inverse of ops, so the edit layer is refreshed
                            // from the active layer only on steps that did not change the layer
                            // structure.
                            renderer.drawLayer(snapshot.getActiveLayer(), !ops);
                            lastRecordedUs[0] = elapsedUs;
                            renderer.render(true);
                            windowSurface.swapBuffers();
                            encoderThread.encodeFrame(elapsedUs);
                        }

                        recordedUs = elapsedUs;
                        return true;
                    }
                    return false;
                }

                @Override
                public void onEnd(int index) {
                    snapshot.release();
                    renderer.release();
                    finishRecording();
                    // An index of -1 is taken as success. Any other value deletes the file and
                    // reports a null file with that index.
                    if (index != -1) {
                        outputFile.delete();
                        callback.onFileReady(null, index);
                    } else {
                        callback.onFileReady(outputFile, index);
                    }
                }
            });
        } else if (cancelled) {
            // If cancelled before the replay, the callback gets code 1; if the history is empty,
            // it gets code 0. Both paths stop the encoder first.
            releaseResources(snapshot, renderer);
            callback.onFileReady(null, 1);
        } else {
            releaseResources(snapshot, renderer);
            callback.onFileReady(null, 0);
        }

    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    private void releaseResources(ProjectSnapshot snapshot, ArtBoardRenderer renderer) {
        snapshot.release();
        renderer.release();
        finishRecording();
    }

    private void finishRecording() {
        // The end-of-stream timestamp is one step past the last clock value, so it falls after any
        // encoded frame. The EGL core is released only after the encoder has stopped.
        encoderThread.stopRecording(elapsedUs + frameStepUs);
        offscreen.release();
    }

    public interface RecordingCallback {
        void onFinished(int frameCount);

        void onProgress(int position);

        void onFileReady(File outputFile, int code);
    }
}
