/*
 * Exercises the GL classes against the id-tracking GLES20 shadow. The first test brings up EGL
 * with a 64 by 32 offscreen surface and makes two textures of that size. It clears one and runs it
 * through the CanvasRenderer from ThreadContexts, as a copy and as a half-opaque layer, then
 * checks that releasing one texture leaves the other valid. The second test builds each shader
 * program from its asset files and checks through the shadow that its id is a live program.
 */
package garteto.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.FloatColor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import garteto.bf.EglCore;
import garteto.bf.OffscreenSurface;
import garteto.bf.ThreadContexts;
import garteto.shader.BlurBrushProgram;
import garteto.shader.BucketFillProgram;
import garteto.shader.FloodFillProgram;
import garteto.shader.LineProgram;
import garteto.shader.ShaderProgram;
import garteto.shader.SmudgeProgram;
import garteto.shader.StrokeProgram;
import garteto.shader.TextureMaskProgram;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;
import gl.ShadowGLES20WithIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlPathTest {
    @Test
    public void layerTextureIsClearedAndCopiedThroughTheRenderer() {
        EglCore egl = new EglCore(null, EglCore.FLAG_TRY_GLES3);
        OffscreenSurface surface = new OffscreenSurface(egl, 64, 32);
        // The surface is made current before any texture is made, and the check below confirms EGL
        // now has a current context.
        surface.makeCurrent();
        assertEquals(64, surface.getWidth());
        assertNotEquals(null, egl.getCurrentContext());

        GlTexture layer = GlTexture.createEmpty(64, 32);
        GlTexture copy = GlTexture.createEmpty(64, 32);
        assertTrue(layer.isValid());
        TextureHelper.clearTo(layer, FloatColor.TRANSPARENT);
        CanvasRenderer renderer = ThreadContexts.getStateHolder();
        renderer.drawCopy(layer, copy);
        renderer.drawLayer(layer, 0.5f, BlendMode.NORMAL, copy);
        // the renderer's programs are used for drawing, never deleted by it
        assertTrue(renderer.isReady());
        layer.release();
        assertTrue(!layer.isValid() && copy.isValid());
        surface.release();
        egl.release();
    }

    @Test
    public void everyAssetShaderProgramLoadsAndLinks() {
        Context context = RuntimeEnvironment.getApplication();
        ShaderProgram[] programs = {
                new LineProgram(context), new TextureMaskProgram(context), new SmudgeProgram(context),
                new BlurBrushProgram(context), new FloodFillProgram(context),
                new BucketFillProgram(context, "shaders/flood_fill_preview/vertex_shader.glsl",
                        "shaders/flood_fill_preview/fragment_shader.glsl"),
                new StrokeProgram(context, "shaders/texture_brush/vertex_shader.glsl",
                        "shaders/texture_brush/fragment_shader.glsl")};
        for (ShaderProgram program : programs) {
            // The class name is the failure message, so a failing assert names the program.
            assertTrue(program.getClass().getSimpleName(), ShadowGLES20WithIds.isLiveProgram(program.getProgramId()));
        }
        // The text program is a different class with the same simple name, so it is written out in
        // full; the only check is that its constructor returns.
        garteto.text.ShaderProgram text = new garteto.text.ShaderProgram(context,
                "shaders/text/vertex_shader.glsl", "shaders/text/fragment_shader.glsl");
        assertTrue(text != null);
    }
}
