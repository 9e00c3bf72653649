/*
 * Drives the drawing engine through touch strokes on a 120x80 canvas and exports them in two ways.
 * One is GIF frames, one per logged action, encoded with GifEncoder; the other is a video through
 * VideoRecorder. Each export reports through a callback object that the test polls while pumping
 * the main looper with ToolsTest.pass. Each export is also started and then cancelled, to check
 * that no finished result arrives. Native graphics mode makes bitmaps hold real pixels, so frames
 * can be read back and encoded.
 */
package com.renlenex.draw.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.renlenex.draw.engine.gifencoder.GifEncoder;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import garteto.library.BrushManager;
import garteto.video.VideoRecorder;

/** GIF frames and the video replayed from the project's actions, as the export screens ask. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Records what GIF generation reports: expected stays -1 until onStarted, and paths stays null
     * until onFinished, which is the condition the polling loop waits on.
     */
    private static class Frames extends GifEncoder.GifOptions {
        int expected = -1;
        int added;
        ArrayList<String> paths;
        int width;

        public void onStarted(int count, File framesFolder) {
            expected = count;
        }

        public void onFrameAdded() {
            added++;
        }

        public void onFinished(ArrayList<String> framePaths, int errorCode, int width, int height) {
            // A finished run must report -1 as its error code; any other value fails the test
            // inside the callback.
            assertEquals(-1, errorCode);
            this.width = width;
            paths = framePaths;
        }
    }

    @Test
    public void gifFramesAreReplayedFromTheActionsAndACancelStopsThem() throws Exception {
        DrawEngine.init(app);
        DrawingView view = new DrawingView(app, null);
        view.layout(0, 0, 200, 200);
        DrawingEngine engine = DrawingEngineFactory.create(new Configuration.Builder(new Size(120, 80)).build(), view, null, null);
        engine.applyCommand(Command.setBrush(new BrushManager(app, null).getGroupActiveBrush("drawer_basic")));
        for (int i = 0; i < 3; i++) {
            ToolsTest.drag(view, 20 + 30 * i, 30, 60 + 30 * i, 150, 6);
        }
        int actions = ToolsTest.actions(engine);
        Thread.sleep(300);

        Frames frames = new Frames();
        engine.applyCommand(Command.generateGif(frames));
        // Polls up to 500 passes of 10 ms each, idling the looper and sleeping, until onFinished
        // sets the paths.
        for (int i = 0; i < 500 && frames.paths == null; i++) ToolsTest.pass(10);
        // One frame per action: the three drags plus whatever actions the new canvas logs, as
        // counted by ToolsTest.actions.
        assertEquals(actions, frames.expected);
        assertEquals(actions, frames.added);
        assertEquals(120, frames.width);
        // Frame files are named by their zero-based index, so the last one ends with actions - 1.
        assertTrue(frames.paths.get(frames.paths.size() - 1).endsWith(File.separator + (actions - 1)));

        File gif = new File(app.getCacheDir(), "a.gif");
        GifEncoder encoder = new GifEncoder();
        // Width and height match the canvas, so each frame's pixel array fits the encoder's frame.
        encoder.init(gif.getPath(), 120, 80, 256, 10, 60);
        for (String path : frames.paths) {
            Bitmap frame = BitmapUtils.readBitmap(new File(path));
            int[] pixels = new int[120 * 80];
            // Pixels are copied with a stride of 120, the frame width, into one array of 120*80
            // ints.
            frame.getPixels(pixels, 0, 120, 0, 0, 120, 80);
            encoder.addFrame(pixels);
        }
        encoder.close();
        byte[] head = new byte[6];
        try (FileInputStream in = new FileInputStream(gif)) {
            in.read(head);
        }
        // A written GIF starts with the six-byte signature GIF89a.
        assertEquals("GIF89a", new String(head, "US-ASCII"));

        Frames cancelled = new Frames();
        engine.applyCommand(Command.generateGif(cancelled));
        // A cancel right after the start must stop generation before onFinished; the following
        // hundred passes leave time for a result to show up if it were still coming.
        engine.applyCommand(Command.cancelGifGeneration());
        for (int i = 0; i < 100; i++) ToolsTest.pass(10);
        assertFalse(cancelled.paths != null);
    }

    /**
     * code starts at 2, which the test treats as not yet reported; file and code are volatile so
     * the polling thread sees the callback's writes.
     */
    private static class Recording implements VideoRecorder.RecordingCallback {
        int frames = -1;
        volatile File file;
        volatile int code = 2;

        public void onFinished(int frameCount) {
            frames = frameCount;
        }

        public void onProgress(int position) {
        }

        public void onFileReady(File outputFile, int code) {
            this.code = code;
            file = outputFile;
        }
    }

    @Test
    public void aVideoIsRecordedFromTheActionsAndACancelStopsIt() throws Exception {
        DrawEngine.init(app);
        DrawingView view = new DrawingView(app, null);
        view.layout(0, 0, 200, 200);
        DrawingEngine engine = DrawingEngineFactory.create(new Configuration.Builder(new Size(120, 80)).build(), view, null, null);
        engine.applyCommand(Command.setBrush(new BrushManager(app, null).getGroupActiveBrush("drawer_basic")));
        ToolsTest.drag(view, 20, 30, 60, 150, 6);
        ToolsTest.actions(engine);
        Thread.sleep(300);

        Recording recording = new Recording();
        engine.applyCommand(Command.generateVideo(recording, 320, 240, 1));
        // Waits until onFileReady replaces the initial code 2.
        for (int i = 0; i < 500 && recording.code == 2; i++) ToolsTest.pass(10);
        // -1 signals a finished recording, with at least one frame and a non-empty file.
        assertEquals(-1, recording.code);
        assertTrue(recording.frames > 0);
        assertTrue(recording.file.length() > 0);

        // both commands go to the engine together, so the cancel cannot come after a short
        // recording has already finished
        final Recording cancelled = new Recording();
        view.runOnRenderThread(() -> {
            engine.applyCommand(Command.generateVideo(cancelled, 320, 240, 1));
            engine.applyCommand(Command.cancelVideoGeneration());
        });
        for (int i = 0; i < 500 && cancelled.code == 2; i++) ToolsTest.pass(10);
        // A cancelled recording reports some code other than -1 and hands over no file.
        assertTrue(cancelled.code != -1 && cancelled.file == null);
    }
}
