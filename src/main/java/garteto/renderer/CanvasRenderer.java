/*
 * Issues the OpenGL ES 2.0 draw calls that put textures onto other textures or onto the screen.
 * Calls that target a texture attach it to the thread's framebuffer state and size the viewport to
 * it. Screen calls unbind that framebuffer and take their viewport, and often their matrix, from a
 * MatrixController. Each draw follows the same sequence: set blending, bind textures, fill one of
 * the reused meshes, then select a shader program, push its matrix, opacity and vertex buffer,
 * draw indexed triangles and disable the attributes. The shared transform, meshes and programs are
 * scratch state, so each call rebuilds whatever it needs before drawing.
 */
package garteto.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.SparseArray;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.DrawEngine;
import com.renlenex.draw.engine.canvasobjects.CanvasObject;
import com.renlenex.draw.engine.canvasobjects.ShapeCanvasObject;
import com.renlenex.draw.engine.canvasobjects.SvgCanvasObject;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.FileUtils;
import com.renlenex.draw.util.math.Transform;

import java.io.File;
import java.util.List;

import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.geometry.FillRect;
import garteto.geometry.RectQuad;
import garteto.geometry.RotatedQuad;
import garteto.shader.AlphaTextureProgram;
import garteto.shader.BlendProgram;
import garteto.shader.GrainProgram;
import garteto.shader.LineProgram;
import garteto.texture.GlTexture;
import garteto.viewport.MatrixController;

public class CanvasRenderer {
    /**
     * Line shader for shape objects, created on the first drawCanvasObjects call because its
     * constructor needs a Context.
     */
    private LineProgram effectProgram;
    /**
     * Shader that combines a layer with a second grain texture; both grain draw paths use it.
     */
    private GrainProgram grainProgram;
    // Blend programs cached by blend mode and external-texture flags
    private SparseArray<BlendProgram> programCache = new SparseArray<>(1);
    /**
     * Scratch matrix shared by most draws. Each caller resets it with setBounds before use, so one
     * call's preConcat never leaks into the next.
     */
    private final Transform transform = new Transform();
    /**
     * Passed to the blend program as texture matrices, but only when the first blended texture is
     * external.
     */
    private float[] translationX;
    private float[] translationY;
    /**
     * Full-target quad for drawBlended. The other meshes serve the remaining draws and are
     * rewritten on every call, so their contents hold only until the next draw.
     */
    private RectQuad quadMesh = new RectQuad();
    private RectQuad texturedQuad = new RectQuad();
    private RotatedQuad warpMesh = new RotatedQuad();
    /**
     * Strip geometry for shape strokes: a rectangle one unit long that the object's transform
     * stretches.
     */
    private FillRect strokeMesh = new FillRect();
    /**
     * Main textured-quad shader used by most draws; isReady checks its program id.
     */
    private AlphaTextureProgram quadProgram = new AlphaTextureProgram();

    public CanvasRenderer() {
        this.grainProgram = new GrainProgram();
    }

    /**
     * True only while the quad shader's id still names a live GL program in the current context.
     */
    public boolean isReady() {
        return this.quadProgram != null && GlWrapper.isProgram(this.quadProgram.getProgramId());
    }

    /**
     * Looks up the program for this mode and flag combination, building and caching it on a miss,
     * so each combination is built once per renderer.
     */
    private BlendProgram getBlendProgram(BlendMode blendMode, boolean externalSrc, boolean externalDst) {
        int key = computeKey(blendMode, externalSrc, externalDst);
        BlendProgram value = this.programCache.get(key);
        if (value != null) {
            return value;
        }
        value = new BlendProgram(blendMode, externalSrc, externalDst);
        this.programCache.put(key, value);
        return value;
    }

    /**
     * Mixes two textures in the blend shader and writes the result straight into dst.
     * Fixed-function blending is switched off for the draw so the shader output replaces dst's
     * pixels, then switched back on so later draws blend again.
     */
    public void drawBlended(GlTexture texture1, float opacity1, GlTexture texture2, float opacity2, BlendMode blendMode, GlTexture dst) {
        BlendProgram program = getBlendProgram(blendMode, texture1.external, texture2.external);
        program.use();
        this.quadMesh.setRect(0.0f, 0.0f, (float) dst.width, (float) dst.height);
        GlWrapper.disable(GLES20.GL_BLEND);
        ThreadContexts.getFramebufferState().attachTexture(dst);
        this.transform.setBounds(0.0f, 0.0f, (float) dst.width, (float) dst.height);
        GlWrapper.viewport(0, 0, dst.width, dst.height);
        texture1.bind(GLES20.GL_TEXTURE0);
        texture2.bind(GLES20.GL_TEXTURE1);
        program.setMatrix(this.transform.getValues());
        if (texture1.external) {
            // Texture matrices are set only for an external first texture; the second texture's
            // external flag only affects which program is chosen.
            program.setTexMatrices(this.translationX, this.translationY);
        }
        program.setOpacities(opacity1, opacity2);
        program.setTextures(0, 1);
        program.setVertexPointers(this.quadMesh.getVertexBuffer());
        program.enableAttributes();
        // Six indices draw the quad as two triangles.
        program.drawElements(6, this.quadMesh.getIndexBuffer());
        GlWrapper.enable(GLES20.GL_BLEND);
    }

    /**
     * Composites src over the whole of dst with the mode's blend function and no extra transform.
     */
    public void drawLayer(GlTexture src, float opacity, BlendMode blendMode, GlTexture dst) {
        drawLayerWithTransform(src, opacity, blendMode, Transform.IDENTITY, dst);
    }

    public void drawLayerWithTransform(GlTexture src, float opacity, BlendMode blendMode, Transform transform, GlTexture dst) {
        drawLayerTransformed(src, opacity, blendMode, transform, dst, 0.0f, 0.0f, (float) dst.width, (float) dst.height);
    }

    /**
     * Performs the same draw as drawLayerWithTransform.
     */
    public void renderLayer(GlTexture src, float opacity, BlendMode blendMode, Transform transform, GlTexture dst) {
        drawLayerWithTransform(src, opacity, blendMode, transform, dst);
    }

    /**
     * Draws a quad covering the given rect, in dst pixels, textured by src into dst with the
     * mode's GL blend function. The matrix first maps dst's pixel bounds, then has texTransform
     * pre-concatenated, so texTransform moves the quad within dst's pixel space before that
     * mapping. Passing IDENTITY gives a plain placement.
     */
    public void drawLayerTransformed(GlTexture src, float opacity, BlendMode blendMode, Transform texTransform, GlTexture dst, float x, float y, float width, float height) {
        this.transform.setBounds(0.0f, 0.0f, (float) dst.width, (float) dst.height);
        this.transform.getMatrix().preConcat(texTransform.getMatrix());
        src.bind(GLES20.GL_TEXTURE0);
        blendMode.applyBlendFunc();
        ThreadContexts.getFramebufferState().attachTexture(dst);
        GlWrapper.viewport(0, 0, dst.width, dst.height);
        this.texturedQuad.setRect(x, y, width, height);
        this.quadProgram.use();
        this.quadProgram.setMatrix(this.transform.getValues());
        this.quadProgram.setOpacity(opacity);
        this.quadProgram.setTexture(0);
        this.quadProgram.setVertexBuffer(this.texturedQuad.getVertexBuffer());
        this.quadProgram.drawElements(this.texturedQuad.getIndexCount(), this.texturedQuad.getIndexBuffer());
        this.quadProgram.disableAttributes();
    }

    /**
     * Works like drawLayer over the full dst, but through the grain shader. src goes on unit 0 and
     * alphaTex on unit 1, and offset, scale and depth are sent as the u_Grain uniforms.
     */
    public void drawGrainedLayer(GlTexture src, float opacity, BlendMode blendMode, GlTexture dst, GlTexture alphaTex, PointF offset, PointF scale, float depth) {
        this.transform.setBounds(0.0f, 0.0f, (float) dst.width, (float) dst.height);
        src.bind(GLES20.GL_TEXTURE0);
        alphaTex.bind(GLES20.GL_TEXTURE1);
        blendMode.applyBlendFunc();
        ThreadContexts.getFramebufferState().attachTexture(dst);
        GlWrapper.viewport(0, 0, dst.width, dst.height);
        this.texturedQuad.setRect(0.0f, 0.0f, (float) dst.width, (float) dst.height);
        this.grainProgram.use();
        this.grainProgram.setMatrix(this.transform.getValues());
        this.grainProgram.setUniform2f("u_GrainOffset", offset.x, offset.y);
        this.grainProgram.setUniform2f("u_GrainScale", scale.x, scale.y);
        this.grainProgram.setUniform1f("u_GrainDepth", depth);
        this.grainProgram.setOpacity(opacity);
        this.grainProgram.setTextures(0, 1);
        this.grainProgram.setVertexBuffer(this.texturedQuad.getVertexBuffer());
        this.grainProgram.drawElements(this.texturedQuad.getIndexCount(), this.texturedQuad.getIndexBuffer());
        this.grainProgram.disableAttributes();
    }

    /**
     * Screen version of the grain draw. It targets the default framebuffer with normal blending
     * and the controller's view matrix, and sizes the quad to the texture's own pixels.
     */
    public void drawGrainedTexture(MatrixController matrixController, GlTexture texture, float opacity, GlTexture grainTexture, PointF offset, PointF scale, float depth) {
        texture.bind(GLES20.GL_TEXTURE0);
        grainTexture.bind(GLES20.GL_TEXTURE1);
        ThreadContexts.getFramebufferState().unbind();
        BlendMode.NORMAL.applyBlendFunc();
        GlWrapper.viewport(0, 0, matrixController.getWidth(), matrixController.getHeight());
        this.texturedQuad.setRect(0.0f, 0.0f, (float) texture.width, (float) texture.height);
        // The filter flag follows the zoom: it is true up to a controller scale of 10 and false
        // beyond it.
        texture.setFilter(true, matrixController.getScale() <= 10.0f);
        this.grainProgram.use();
        this.grainProgram.setMatrix(matrixController.getTransformValues());
        this.grainProgram.setUniform2f("u_GrainOffset", offset.x, offset.y);
        this.grainProgram.setUniform2f("u_GrainScale", scale.x, scale.y);
        this.grainProgram.setUniform1f("u_GrainDepth", depth);
        this.grainProgram.setOpacity(opacity);
        this.grainProgram.setTextures(0, 1);
        this.grainProgram.setVertexBuffer(this.texturedQuad.getVertexBuffer());
        this.grainProgram.drawElements(this.texturedQuad.getIndexCount(), this.texturedQuad.getIndexBuffer());
        this.grainProgram.disableAttributes();
    }

    /**
     * Overwrites dst with src. Blending is off, so src's colour and alpha replace dst's pixels
     * instead of mixing with them; GL_BLEND is re-enabled afterwards.
     */
    public void drawCopy(GlTexture src, GlTexture dst) {
        this.transform.setBounds(0.0f, 0.0f, (float) dst.width, (float) dst.height);
        GlWrapper.disable(GLES20.GL_BLEND);
        src.bind(GLES20.GL_TEXTURE0);
        ThreadContexts.getFramebufferState().attachTexture(dst);
        GlWrapper.viewport(0, 0, dst.width, dst.height);
        this.texturedQuad.setRect(0.0f, 0.0f, (float) dst.width, (float) dst.height);
        this.quadProgram.use();
        this.quadProgram.setMatrix(this.transform.getValues());
        this.quadProgram.setOpacity(1.0f);
        this.quadProgram.setVertexBuffer(this.texturedQuad.getVertexBuffer());
        this.quadProgram.drawElements(this.texturedQuad.getIndexCount(), this.texturedQuad.getIndexBuffer());
        this.quadProgram.disableAttributes();
        GlWrapper.enable(GLES20.GL_BLEND);
    }

    /**
     * Clears the whole of dst to one ARGB colour, with each channel scaled from 0..255 to 0..1.
     * For example, -1 has all bits set, so every channel becomes 1.0 and dst is cleared to opaque
     * white.
     */
    public void fillColor(int color, GlTexture dst) {
        ThreadContexts.getFramebufferState().attachTexture(dst);
        GlWrapper.clearColor(Color.red(color) / 255.0f, Color.green(color) / 255.0f, Color.blue(color) / 255.0f, Color.alpha(color) / 255.0f);
        // 16384 = GL_COLOR_BUFFER_BIT
        GlWrapper.clear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Fills dst with a background image scaled to width x height. A file of that name under the
     * engine's data directory is tried first, then the backgrounds asset folder. If neither
     * exists, dst is cleared to opaque white instead.
     */
    public void drawBackground(Context context, String backgroundPath, GlTexture dst, int width, int height) {
        File backgroundFile = new File(new StringBuilder(String.valueOf(DrawEngine.getDataDirectory())).append(File.separator).append(backgroundPath).toString());
        if (backgroundFile.exists()) {
            Bitmap bkgBitmap = BitmapUtils.loadBitmapFromUri(context, Uri.fromFile(backgroundFile));
            if (bkgBitmap != null) {
                GlTexture bkgTexture = GlTexture.fromBitmap(BitmapUtils.scaleToFill(bkgBitmap, width, height));
                drawCopy(bkgTexture, dst);
                // The temporary texture is needed only for the copy, so it is released straight
                // away.
                bkgTexture.release();
                return;
            } else {
                // A file that exists but decodes to null also gives white, and the asset folder is
                // not tried.
                fillColor(-1, dst);
                return;
            }
        }
        if (context != null && FileUtils.assetExists(context, "backgrounds", backgroundPath)) {
            GlTexture bkgTexture = GlTexture.fromBitmap(BitmapUtils.scaleToFill(BitmapUtils.loadBitmapAsset(context.getAssets(), "backgrounds/" + backgroundPath), width, height));
            drawCopy(bkgTexture, dst);
            bkgTexture.release();
            return;
        }
        fillColor(-1, dst);
    }

    public void drawTexture(MatrixController matrixController, GlTexture texture) {
        drawTextureAlpha(matrixController, 1.0f, texture);
    }

    public void drawTextureBlend(MatrixController matrixController, GlTexture texture, BlendMode blendMode) {
        drawTextureWithBlend(matrixController, 1.0f, texture, blendMode);
    }

    public void drawTextureAlpha(MatrixController matrixController, float alpha, GlTexture texture) {
        drawTextureWithBlend(matrixController, alpha, texture, BlendMode.NORMAL);
    }

    /**
     * Shared screen draw: renders the texture at its own pixel size through the controller's
     * matrix, blending into the default framebuffer. GL_BLEND is enabled explicitly so the mode's
     * blend function takes effect whatever state earlier calls left.
     */
    private void drawTextureWithBlend(MatrixController matrixController, float alpha, GlTexture texture, BlendMode blendMode) {
        ThreadContexts.getFramebufferState().unbind();
        GlWrapper.enable(GLES20.GL_BLEND);
        GlWrapper.viewport(0, 0, matrixController.getWidth(), matrixController.getHeight());
        blendMode.applyBlendFunc();
        this.texturedQuad.setRect(0.0f, 0.0f, (float) texture.width, (float) texture.height);
        texture.bind(GLES20.GL_TEXTURE0);
        texture.setFilter(true, matrixController.getScale() <= 10.0f);
        this.quadProgram.use();
        this.quadProgram.setMatrix(matrixController.getTransformValues());
        this.quadProgram.setOpacity(alpha);
        this.quadProgram.setVertexBuffer(this.texturedQuad.getVertexBuffer());
        this.quadProgram.drawElements(this.texturedQuad.getIndexCount(), this.texturedQuad.getIndexBuffer());
        this.quadProgram.disableAttributes();
    }

    /**
     * Draws a width x height quad on screen. The last two quad values grow with both the
     * size-to-texture ratio and the zoom; for example, width 200 over a 100-pixel texture at scale
     * 2 gives 200/100*2 = 4.
     */
    public void drawTextureScaled(MatrixController matrixController, GlTexture texture, int width, int height) {
        float scale = matrixController.getScale();
        ThreadContexts.getFramebufferState().unbind();
        GlWrapper.viewport(0, 0, matrixController.getWidth(), matrixController.getHeight());
        BlendMode.NORMAL.applyBlendFunc();
        this.texturedQuad.setQuad(0.0f, 0.0f, (float) width, (float) height, 0.0f, 0.0f, (float) width / texture.width * scale, (float) height / texture.height * scale);
        texture.bind(GLES20.GL_TEXTURE0);
        texture.setFilter(true, scale <= 10.0f);
        this.quadProgram.use();
        this.quadProgram.setMatrix(matrixController.getTransformValues());
        this.quadProgram.setOpacity(1.0f);
        this.quadProgram.setVertexBuffer(this.texturedQuad.getVertexBuffer());
        this.quadProgram.drawElements(this.texturedQuad.getIndexCount(), this.texturedQuad.getIndexBuffer());
        this.quadProgram.disableAttributes();
    }

    /**
     * Draws each object's texture as a quad centred on the object's local origin, so the object's
     * transform places, scales and rotates it about its centre. For example, a 100x40 object spans
     * -50..50 by -20..20 before the transform is applied.
     */
    public void drawObjects(List<CanvasObject> canvasObjects, GlTexture dst) {
        BlendMode.NORMAL.applyBlendFunc();
        ThreadContexts.getFramebufferState().attachTexture(dst);
        GlWrapper.viewport(0, 0, dst.width, dst.height);
        this.quadProgram.use();
        this.quadProgram.setOpacity(1.0f);
        for (CanvasObject canvasObject : canvasObjects) {
            // Reset for every object, because preConcat accumulates and would otherwise stack each
            // object's transform onto the earlier ones.
            this.transform.setBounds(0.0f, 0.0f, (float) dst.width, (float) dst.height);
            this.transform.getMatrix().preConcat(canvasObject.getTransform().buildMatrix());
            this.texturedQuad.setRect(((float) (-canvasObject.getWidth())) / 2.0f, ((float) (-canvasObject.getHeight())) / 2.0f, (float) canvasObject.getWidth(), (float) canvasObject.getHeight());
            canvasObject.getTexture().activate();
            this.quadProgram.setMatrix(this.transform.getValues());
            this.quadProgram.setVertexBuffer(this.texturedQuad.getVertexBuffer());
            this.quadProgram.drawElements(this.texturedQuad.getIndexCount(), this.texturedQuad.getIndexBuffer());
        }
        // Attributes are disabled once, after the whole list has been drawn.
        this.quadProgram.disableAttributes();
    }

    /**
     * Works like drawObjects, except that each object also applies its own blend function, and
     * shape objects are drawn as strokes by the line shader instead of as textured quads.
     */
    public void drawCanvasObjects(List<SvgCanvasObject> canvasObjects, GlTexture dst, Context context) {
        if (this.effectProgram == null) {
            this.effectProgram = new LineProgram(context);
        }
        ThreadContexts.getFramebufferState().attachTexture(dst);
        GlWrapper.viewport(0, 0, dst.width, dst.height);
        for (SvgCanvasObject obj : canvasObjects) {
            this.transform.setBounds(0.0f, 0.0f, (float) dst.width, (float) dst.height);
            this.transform.getMatrix().preConcat(obj.getTransform().buildMatrix());
            obj.shapeProperties.getBlendMode().applyBlendFunc();
            if (obj instanceof ShapeCanvasObject) {
                ShapeCanvasObject shape = (ShapeCanvasObject) obj;
                // Builds a strip from x 0 to 1, centred on y 0 with the stroke's thickness; for
                // example, stroke 6 spans y -3..3. The object's transform stretches it, and the
                // shader receives the transform's scaleX and the stroke size as the rect size.
                this.strokeMesh.setRect(0.0f, (-obj.getStrokeSize()) / 2.0f, 1.0f, obj.getStrokeSize());
                this.effectProgram.use();
                this.effectProgram.setMatrix(this.transform.getValues());
                this.effectProgram.setOpacity(shape.getOpacity());
                this.effectProgram.setRectSize(obj.getTransform().getScaleX(), obj.getStrokeSize());
                this.effectProgram.setColor(shape.getParams());
                this.effectProgram.setVertexBuffer(this.strokeMesh.getVertexBuffer());
                this.effectProgram.drawElements(this.strokeMesh.getIndexCount(), this.strokeMesh.getIndexBuffer());
                this.effectProgram.disableAttributes();
            } else {
                // The quad program is selected again for every object, because an earlier shape
                // object leaves the line program in use.
                this.quadProgram.use();
                this.quadProgram.setOpacity(1.0f);
                this.texturedQuad.setRect(((float) (-obj.getWidth())) / 2.0f, ((float) (-obj.getHeight())) / 2.0f, (float) obj.getWidth(), (float) obj.getHeight());
                obj.getTexture().activate();
                this.quadProgram.setMatrix(this.transform.getValues());
                this.quadProgram.setVertexBuffer(this.texturedQuad.getVertexBuffer());
                this.quadProgram.drawElements(this.texturedQuad.getIndexCount(), this.texturedQuad.getIndexBuffer());
                this.quadProgram.disableAttributes();
            }
        }
    }

    /**
     * Draws the texture on screen with a rotated mesh built from width, height, the texture size
     * and the angle. The matrix comes from the screen bounds, not from the controller's view
     * transform.
     */
    public void drawWarped(MatrixController matrixController, GlTexture texture, float width, float height, float rotation) {
        this.transform.setBounds(0.0f, 0.0f, (float) matrixController.getWidth(), (float) matrixController.getHeight());
        ThreadContexts.getFramebufferState().unbind();
        BlendMode.NORMAL.applyBlendFunc();
        this.warpMesh.setRect(width, height, (float) texture.width, (float) texture.height, rotation);
        texture.activate();
        GlWrapper.viewport(0, 0, matrixController.getWidth(), matrixController.getHeight());
        this.quadProgram.use();
        this.quadProgram.setMatrix(this.transform.getValues());
        this.quadProgram.setOpacity(1.0f);
        this.quadProgram.setVertexBuffer(this.warpMesh.getVertexBuffer());
        this.quadProgram.drawElements(this.warpMesh.getIndexCount(), this.warpMesh.getIndexBuffer());
        this.quadProgram.disableAttributes();
    }

    public void drawWarpedDefault(MatrixController matrixController, GlTexture texture, float width, float height) {
        drawWarped(matrixController, texture, width, height, 0.0f);
    }

    /**
     * Draws a quad from the given corners with the texture repeating across it. The horizontal
     * texture coordinate runs 0..srcX/srcY and the vertical one 0..1, so srcX 300 and srcY 100
     * tile the texture three times across. srcY must be non-zero.
     */
    public void drawTiled(GlTexture texture, MatrixController matrixController, float width, float height, float x2, float y2, float x3, float y3, float x4, float y4, float srcX, float srcY) {
        this.transform.setBounds(0.0f, 0.0f, (float) matrixController.getWidth(), (float) matrixController.getHeight());
        ThreadContexts.getFramebufferState().unbind();
        BlendMode.NORMAL.applyBlendFunc();
        texture.bind(GLES20.GL_TEXTURE0);
        // GL_REPEAT wrapping on both texture axes
        GlWrapper.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GlWrapper.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        this.warpMesh.setVertices(width, height, x2, y2, x3, y3, x4, y4, 0.0f, 0.0f, 0.0f, 1.0f, srcX / srcY, 1.0f, srcX / srcY, 0.0f);
        GlWrapper.viewport(0, 0, matrixController.getWidth(), matrixController.getHeight());
        this.quadProgram.use();
        this.quadProgram.setMatrix(this.transform.getValues());
        this.quadProgram.setOpacity(1.0f);
        this.quadProgram.setVertexBuffer(this.warpMesh.getVertexBuffer());
        this.quadProgram.drawElements(this.warpMesh.getIndexCount(), this.warpMesh.getIndexBuffer());
        this.quadProgram.disableAttributes();
    }

    /**
     * Draws the texture along a cubic curve on the screen, from (x0, y0) through the controls to
     * (x3, y3), repeating it every tileWidth pixels of the curve's length; the texture's
     * width-to-height ratio sets the strip's thickness.
     */
    public void drawCurve(GlTexture texture, MatrixController matrixController, float x0, float y0, float x1, float y1,
                          float x2, float y2, float x3, float y3, float length, float tileWidth) {
        // The segment count is length/8 rounded up and clamped to 4..64: length 100 gives 13,
        // length 10 gives 4, length 1000 gives 64.
        int segments = Math.max(4, Math.min(64, (int) Math.ceil(length / 8f)));
        // Half the strip's thickness, chosen so one tile keeps the texture's aspect ratio; for
        // example, tileWidth 40 with a 64x16 texture gives 40*16/64/2 = 5.
        float halfThickness = tileWidth * texture.height / texture.width / 2f;
        this.transform.setBounds(0.0f, 0.0f, (float) matrixController.getWidth(), (float) matrixController.getHeight());
        ThreadContexts.getFramebufferState().unbind();
        BlendMode.NORMAL.applyBlendFunc();
        texture.bind(GLES20.GL_TEXTURE0);
        // GL_REPEAT along the curve
        GlWrapper.texParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GlWrapper.viewport(0, 0, matrixController.getWidth(), matrixController.getHeight());
        this.quadProgram.use();
        this.quadProgram.setMatrix(this.transform.getValues());
        this.quadProgram.setOpacity(1.0f);
        float px = x0;
        float py = y0;
        for (int i = 1; i <= segments; i++) {
            // Evaluates the cubic Bezier at t and joins that point to the previous one with a
            // single quad.
            float t = i / (float) segments;
            float u = 1 - t;
            float qx = u * u * u * x0 + 3 * u * u * t * x1 + 3 * u * t * t * x2 + t * t * t * x3;
            float qy = u * u * u * y0 + 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t * y3;
            float dx = qx - px;
            float dy = qy - py;
            float d = (float) Math.hypot(dx, dy);
            // Coincident points are skipped to avoid dividing by a zero length, but the current
            // point still advances below.
            if (d > 0) {
                // The segment's unit perpendicular, scaled to half the thickness, pushes both ends
                // out to each side.
                float nx = -dy / d * halfThickness;
                float ny = dx / d * halfThickness;
                // Texture u spreads the length evenly over the segments, in tile units. For
                // example, length 64, 8 segments and tileWidth 16 give 0.5 per segment, so the
                // texture repeats every two segments.
                float u0 = (i - 1) * length / segments / tileWidth;
                float u1 = i * length / segments / tileWidth;
                this.warpMesh.setVertices(px - nx, py - ny, px + nx, py + ny, qx + nx, qy + ny, qx - nx, qy - ny,
                        u0, 0.0f, u0, 1.0f, u1, 1.0f, u1, 0.0f);
                this.quadProgram.setVertexBuffer(this.warpMesh.getVertexBuffer());
                this.quadProgram.drawElements(this.warpMesh.getIndexCount(), this.warpMesh.getIndexBuffer());
            }
            px = qx;
            py = qy;
        }
        this.quadProgram.disableAttributes();
    }

    /** Draws the texture at its own size, centred on the screen point (x, y). */
    public void drawHandle(MatrixController matrixController, GlTexture texture, float x, float y) {
        this.transform.setBounds(0.0f, 0.0f, (float) matrixController.getWidth(), (float) matrixController.getHeight());
        ThreadContexts.getFramebufferState().unbind();
        BlendMode.NORMAL.applyBlendFunc();
        texture.bind(GLES20.GL_TEXTURE0);
        GlWrapper.viewport(0, 0, matrixController.getWidth(), matrixController.getHeight());
        // The half-size offsets use float division, so a texture with odd dimensions is centred on
        // half pixels.
        this.texturedQuad.setRect(x - texture.width / 2f, y - texture.height / 2f, (float) texture.width, (float) texture.height);
        this.quadProgram.use();
        this.quadProgram.setMatrix(this.transform.getValues());
        this.quadProgram.setOpacity(1.0f);
        this.quadProgram.setVertexBuffer(this.texturedQuad.getVertexBuffer());
        this.quadProgram.drawElements(this.texturedQuad.getIndexCount(), this.texturedQuad.getIndexBuffer());
        this.quadProgram.disableAttributes();
    }

    public void release() {
    }

    /**
     * Combines the two flags and the mode's hash by multiplying by 31. With mode hash h, the flag
     * pairs (false,false), (false,true), (true,false) and (true,true) give 506447+h, 506478+h,
     * 507408+h and 507439+h, so the four variants of one mode get different keys.
     */
    private int computeKey(BlendMode blendMode, boolean externalSrc, boolean externalDst) {
        int i = 1;
        int result = ((externalSrc ? 1 : 0) + 527) * 31;
        if (!externalDst) {
            i = 0;
        }
        return ((result + i) * 31) + blendMode.hashCode();
    }
}
