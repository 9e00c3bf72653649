package com.renlenex.draw.engine.floodfill;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.renlenex.draw.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.geometry.RectQuad;
import garteto.shader.BucketFillProgram;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;

/**
 * The paint bucket. The region is found on the CPU: every pixel joined to the tapped one whose
 * colour differs from the tapped pixel's by at most the fill's tolerance (0 to 100, of the largest
 * channel difference). The layer is then redrawn through the bucket-fill program with that region
 * as its mask, in the fill colour or, for a "tile" fill, the pattern named by the fill's key. The
 * fill is drawn at once, on screen as offscreen (when the history replays it).
 */
public class FloodFillController {
    private final Context context;
    private final Size size;
    private final RectQuad quad = new RectQuad();
    private final com.renlenex.draw.util.math.Transform transform = new com.renlenex.draw.util.math.Transform();
    private BucketFillProgram program;
    private ParameterGroup fill;

    public FloodFillController(Context context, Size size) {
        this.context = context;
        this.size = size;
    }

    /** The fill is drawn at once, on screen or offscreen alike. */
    public void setOffscreen(boolean offscreen) {
    }

    public void setFill(ParameterGroup fill) {
        this.fill = fill;
    }

    /** Fills the region around canvas point (x, y) of the texture with the colour. */
    public void fill(int color, float x, float y, GlTexture texture, boolean animate) {
        int width = texture.width;
        int height = texture.height;
        int px = (int) x;
        int py = (int) y;
        if (px < 0 || py < 0 || px >= width || py >= height) {
            return;
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        TextureHelper.readPixels(texture, pixels);
        byte[] rgba = new byte[width * height * 4];
        pixels.get(rgba);
        float tolerance = fill == null ? 0 : fill.getValue("tolerance", 0);
        boolean[] region = findRegion(rgba, width, height, px, py, Math.round(tolerance * 255 / 100f));
        // Bitmap rows run top down and GL rows bottom up, so the rows go in reversed; the upload
        // turns them back.
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[((height - 1 - i / width) * width) + i % width] = region[i] ? 0xffffffff : 0;
        }
        GlTexture mask = GlTexture.fromBitmap(Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888));
        GlTexture source = texture.duplicate();
        GlTexture pattern = fill != null && "tile".equals(fill.getCategory()) && fill.getKey() != null
                ? GlTexture.fromAsset(context.getAssets(), fill.getKey()) : null;

        if (program == null) {
            program = new BucketFillProgram(context, "shaders/flood_fill_preview/vertex_shader.glsl",
                    "shaders/flood_fill_preview/fragment_shader.glsl");
        }
        ThreadContexts.getFramebufferState().attachTexture(texture);
        GlWrapper.viewport(0, 0, width, height);
        GlWrapper.disable(GLES20.GL_BLEND);
        quad.setRect(0, 0, width, height);
        transform.setBounds(0, 0, width, height);
        program.use();
        source.bind(GLES20.GL_TEXTURE0);
        mask.bind(GLES20.GL_TEXTURE1);
        program.setTextures(0, 1);
        program.setMatrix(transform.getValues());
        program.setFillColor(color);
        program.setOpacity(fill == null ? 1f : fill.getValue("opacity", 100) / 100f);
        program.setHardness(fill == null ? 1f : fill.getValue("hardness", 100) / 100f);
        // the mask alone decides which pixels are filled
        program.setTolerance(4f);
        program.setBaseColor(0, 0, 0, 0);
        program.setStartPosition(x, y);
        program.setMaxRadius((float) Math.hypot(width, height));
        program.setTileFill(pattern != null);
        if (pattern != null) {
            float scale = fill.getValue("scale", 100) / 100f;
            pattern.bind(GLES20.GL_TEXTURE2);
            pattern.setWrap(GLES20.GL_REPEAT, GLES20.GL_REPEAT);
            program.setPattern(2);
            program.setPatternScale(width / (pattern.width * scale), height / (pattern.height * scale));
            program.setPatternOffset(0, 0);
        }
        program.setVertexPointers(quad.getVertexBuffer());
        program.enableAttributes();
        program.drawElements(quad.getIndexCount(), quad.getIndexBuffer());
        GlWrapper.enable(GLES20.GL_BLEND);
        source.release();
        mask.release();
        if (pattern != null) {
            pattern.release();
        }
    }

    /**
     * The pixels joined to (x, y) whose every RGBA channel is within the tolerance of that pixel's,
     * indexed by row (row 0 first) and column.
     */
    static boolean[] findRegion(byte[] rgba, int width, int height, int x, int y, int tolerance) {
        boolean[] mask = new boolean[width * height];
        int seed = (y * width + x) * 4;
        int[] stack = new int[width * height];
        boolean[] seen = new boolean[width * height];
        int top = 0;
        stack[top++] = y * width + x;
        seen[y * width + x] = true;
        while (top > 0) {
            int p = stack[--top];
            if (!similar(rgba, p * 4, seed, tolerance)) {
                continue;
            }
            mask[p] = true;
            int px = p % width;
            int py = p / width;
            int[] next = {px > 0 ? p - 1 : -1, px < width - 1 ? p + 1 : -1, py > 0 ? p - width : -1, py < height - 1 ? p + width : -1};
            for (int n : next) {
                if (n >= 0 && !seen[n]) {
                    seen[n] = true;
                    stack[top++] = n;
                }
            }
        }
        return mask;
    }

    private static boolean similar(byte[] rgba, int a, int b, int tolerance) {
        for (int c = 0; c < 4; c++) {
            if (Math.abs((rgba[a + c] & 0xff) - (rgba[b + c] & 0xff)) > tolerance) {
                return false;
            }
        }
        return true;
    }

    public void release() {
        if (program != null) {
            program.delete();
            program = null;
        }
    }
}
