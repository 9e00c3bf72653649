/*
 * Checks four per-project choice stores against one fresh project. Each loads its defaults from
 * the app's assets, takes a new choice and is told to save. Once waitFor sees the choice in its
 * data file, a new instance built on the same file must read it back. The saves finish in the
 * background, which is why each reopen waits on the file first.
 */
package garteto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.engine.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibrariesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits until the library's background save has written the choice into the file. */
    private static void waitFor(File file, String choice) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!(file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(choice))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(file + " not written", file.exists());
    }

    @Test
    public void librariesLoadTheirAssetsAndKeepTheProjectsChoice() throws Exception {
        DrawEngine.init(app);
        Project project = new Project(new File(DrawEngine.getProjectsDir(), "p"));

        // Each library reads and writes its own file from the project.
        BrushManager brushes = new BrushManager(app, project.getBrushData());
        assertEquals("brush", brushes.getActiveGroup());
        assertEquals("drawer_basic", brushes.getActiveBrushId());
        assertEquals("marker", brushes.getSelectedBrush("brush").author);
        brushes.setActiveGroup("eraser");
        brushes.selectBrush("eraser_artistic");
        brushes.saveIfStale(true);
        waitFor(project.getBrushData(), "eraser_artistic");
        BrushManager reopened = new BrushManager(app, project.getBrushData());
        assertEquals("eraser", reopened.getActiveGroup());
        assertEquals("eraser_artistic", reopened.getActiveBrushId());

        PatternManager patterns = new PatternManager(app, project.getPatternData());
        assertEquals("solid_color", patterns.getActivePattern().getName());
        // Patterns are chosen by index, looked up from the name tile_2; the reopened pattern
        // reports its asset path as key.
        patterns.setActiveIndex(patterns.indexOfPattern("tile_2"));
        patterns.saveIfStale(true);
        waitFor(project.getPatternData(), "tile_2");
        assertEquals("fill_patterns/pattern_2.png",
                new PatternManager(app, project.getPatternData()).getActivePattern().getKey());

        ShapeLibrary shapes = new ShapeLibrary(app, project.getShapeData());
        assertEquals("circle_stroke", shapes.getSelectedShape().getType());
        assertEquals("shapes/circle.svg", shapes.getSelectedShape().getIconPath());
        shapes.selectItem(shapes.getGroupItemIndex("shape_stroke", "square_stroke"), "shape_stroke");
        shapes.saveIfDue(true);
        waitFor(project.getShapeData(), "square_stroke");
        assertEquals("square_stroke", new ShapeLibrary(app, project.getShapeData()).getSelectedShape().getType());

        FontLibrary fonts = new FontLibrary(app, project.getFontData());
        assertEquals("Sans", fonts.getActiveFont().getName());
        assertNotNull(fonts.getActiveFont().getTypeface(app));
        // The blend mode is written as its enum name, which is the text waitFor looks for.
        fonts.setBlendMode(BlendMode.BRUSH_ERASE);
        fonts.saveIfDue(true);
        waitFor(project.getFontData(), "BRUSH_ERASE");
        assertEquals(BlendMode.BRUSH_ERASE, new FontLibrary(app, project.getFontData()).getBlendMode());
    }
}
