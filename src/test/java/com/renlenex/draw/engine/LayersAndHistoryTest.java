/*
 * Drives layer, history and save/load commands through a DrawingEngine and checks the results by
 * asking the engine back through callback commands. ask posts a command carrying a Callback2 and
 * spins the main looper until it answers. describe flattens the layer list and the background into
 * one comparable string. The save test opens a second engine on the saved project's directory to
 * show that the state plus the action log restore the same layers. The tile test checks that
 * producing a result image does not grow the texture byte count.
 */
package com.renlenex.draw.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Pair;

import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.engine.view.DrawingView;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import garteto.texture.GlTexture;

/**
 * The layer commands, undo/redo and save/load, through the engine as the drawing screen drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayersAndHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an engine on a fresh view over a 64x48 canvas; a non-null project is opened instead
     * of a new canvas.
     */
    private DrawingEngine engine(Project project) {
        Configuration.Builder builder = new Configuration.Builder(new Size(64, 48));
        if (project != null) builder.setProject(project);
        return DrawingEngineFactory.create(builder.build(), new DrawingView(app, null), null, null);
    }

    /** Sends the command and waits for its answer. */
    private static <T> T ask(DrawingEngine engine, java.util.function.Function<Callback2<T>, Command> command) throws Exception {
        final AtomicReference<T> answer = new AtomicReference<>();
        // A one-element array lets the anonymous callback set a flag that the loop reads.
        final boolean[] done = {false};
        engine.applyCommand(command.apply(new Callback2<T>() {
            public void accept(T value) {
                answer.set(value);
                done[0] = true;
            }
        }));
        // Waits up to 10 s, idling the main looper each round so answers posted there are
        // delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no answer", done[0]);
        return answer.get();
    }

    private static List<LayerInfo> layers(DrawingEngine engine) throws Exception {
        Pair<List<LayerInfo>, BackgroundLayerInfo> layers = ask(engine, Command::getLayers);
        return layers.first;
    }

    /**
     * Each layer prints as blendMode/opacity, with /hidden and /locked when set, then bg: and
     * either the fill colour in hex or the tile name; for example, a hidden multiply layer at 40%
     * reads MULTIPLY/40/hidden.
     */
    private static String describe(DrawingEngine engine) throws Exception {
        Pair<List<LayerInfo>, BackgroundLayerInfo> layers = ask(engine, Command::getLayers);
        StringBuilder s = new StringBuilder();
        for (LayerInfo l : layers.first) {
            s.append(l.blendMode).append('/').append((int) l.opacity).append(l.visible ? "" : "/hidden")
                    .append(l.locked ? "/locked" : "").append(' ');
        }
        BackgroundLayerInfo b = layers.second;
        return s.append("bg:").append(b.filledWithColor ? Integer.toHexString(b.fillColor) : b.tileAssetName).toString();
    }

    @Test
    public void layerCommandsChangeTheListAndUndoRedoStepThroughIt() throws Exception {
        DrawingEngine engine = engine(null);
        assertEquals(1, layers(engine).size());
        assertFalse(ask(engine, Command::canUndo));

        engine.applyCommand(Command.addEmptyLayer(1, null));
        // Opacity and blend mode apply to the selected layer, which is the one just added.
        engine.applyCommand(Command.setLayerOpacity(40));
        engine.applyCommand(Command.setLayerBlendMode(BlendMode.MULTIPLY));
        engine.applyCommand(Command.copyActiveLayer());
        // Three layers: the starting one, the added one and its copy, which becomes selected at
        // position 2.
        assertEquals(3, layers(engine).size());
        assertEquals(2, (int) ask(engine, Command::getSelectedLayerPosition));
        engine.applyCommand(Command.toggleLayerVisibility(0));
        engine.applyCommand(Command.toggleLayerLock(1));
        // as the layers panel sends a drag: the preview moves, the end logs the move
        engine.applyCommand(Command.moveLayerPreview(2, 0));
        engine.applyCommand(Command.moveLayerFinal(2, 0));
        engine.applyCommand(Command.setBackgroundColor(0xff336699, false));
        engine.applyCommand(Command.fillLayer(0xff00ff00));
        // Traced: the copy moved from 2 to 0 now leads; the original, hidden while at 0, is now at
        // 1; the added layer, locked while at 1, is now at 2. The fill changes pixels only, so it
        // does not show here.
        assertEquals("MULTIPLY/40 NORMAL/100/hidden MULTIPLY/40/locked bg:ff336699", describe(engine));

        engine.applyCommand(Command.selectLayer(2));
        // Merging the selected top layer and then removing index 0 leaves a single layer.
        engine.applyCommand(Command.mergeLayer());
        engine.applyCommand(Command.removeLayer(0));
        assertEquals(1, layers(engine).size());

        // Undoing the removal and the merge restores all three layers, and one redo repeats only
        // the merge.
        engine.applyCommand(Command.undo());
        engine.applyCommand(Command.undo());
        assertEquals(3, layers(engine).size());
        assertTrue(ask(engine, Command::canRedo));
        engine.applyCommand(Command.redo());
        assertEquals(2, layers(engine).size());
        assertTrue(ask(engine, Command::canUndo));
        // the actions are counted: the new canvas, 11 changes, two undos and a redo
        assertEquals(15, (int) ask(engine, Command::getActionsCount));
    }

    @Test
    public void savedProjectLoadsBackWithItsLayersAndLaterActions() throws Exception {
        DrawEngine.init(app);
        DrawingEngine first = engine(null);
        first.applyCommand(Command.addEmptyLayer(1, null));
        first.applyCommand(Command.setLayerOpacity(25));
        first.applyCommand(Command.setLayerBlendMode(BlendMode.SCREEN));
        first.applyCommand(Command.toggleLayerLock(0));
        // the history's background saver writes each new layer's state as it comes; let it finish
        ask(first, Command::emptyCall);
        Thread.sleep(500);
        // The save must answer true; the files it writes are checked further down.
        assertTrue(ask(first, Command::saveState));
        // logged after the save, so the load replays them
        first.applyCommand(Command.setBackgroundTile("paper"));
        first.applyCommand(Command.toggleLayerVisibility(1));
        String before = describe(first);
        // Layer 0 is locked NORMAL at full opacity, the added SCREEN/25 layer is hidden by the
        // later toggle, and the background is the paper tile.
        assertEquals("NORMAL/100/locked SCREEN/25/hidden bg:paper", before);

        List<Project> projects = DrawEngine.getProjects();
        // The engine's new canvas was saved as the only listed project.
        assertEquals(1, projects.size());
        Project project = projects.get(0);
        assertTrue(project.getStateFile().exists());
        assertTrue(project.getThumbnailFile().exists());
        // the worker writes the log in the background
        long end = System.currentTimeMillis() + 5000;
        while (project.getActionsFile().length() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        // A further pause after the log file becomes non-empty, since the worker may still be
        // writing it.
        Thread.sleep(300);

        // A new engine opened on the same directory loads the saved state and replays the two
        // later actions, so it must describe identically.
        DrawingEngine second = engine(new Project(project.getDirectory()));
        assertEquals(before, describe(second));
    }

    @Test
    public void aDownloadedTileBackgroundIsDrawnIntoEachResultWithoutKeepingATexture() throws Exception {
        DrawEngine.init(app);
        // the gallery downloads the tiles into the data directory
        try (FileOutputStream out = new FileOutputStream(new File(DrawEngine.getDataDirectory(), "canvas"))) {
            // An 8x8 PNG saved under the name canvas is the tile that the background command looks
            // up.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DrawingEngine engine = engine(null);
        engine.applyCommand(Command.setBackgroundTile("canvas"));
        // The first result may allocate textures that stay cached, so the baseline is taken only
        // after it.
        ask(engine, Command::getResultImage);
        // the history's background saver releases its copies of the states; let it finish
        Thread.sleep(500);
        long allocated = GlTexture.allocatedBytes;
        ask(engine, Command::getResultImage);
        // A second result must leave the allocated byte count unchanged, so the tile is drawn
        // without a lasting texture.
        assertEquals(allocated, GlTexture.allocatedBytes);
    }
}
