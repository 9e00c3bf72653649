/*
 * Composites an ordered list of bitmap layers, bottom first, into canvas-sized textures and
 * presents the result on screen. updateLayers builds layersToDraw around the layer being edited:
 * the visible layers below it are merged into a cached group layer, the edited layer is
 * represented by a placeholder that the listener refills, and the layers above follow unchanged.
 * drawDocumentRect blends that list into compositeTexture inside a scissored dirty region and then
 * downsamples it, while drawDocument paints a checkerboard and the composite to the default
 * framebuffer. pickColor reads one pixel back from a half-size texture, so a matching composite
 * must have been drawn first.
 */
package garteto.canvas;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.EngineTool;
import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.state.layer.ImageLayer;
import com.renlenex.draw.engine.state.layer.Layer;
import com.renlenex.draw.util.BufferFactory;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.Rectangle;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import garteto.viewport.MatrixController;
import garteto.resources.AppResources;
import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.geometry.FillRect;
import garteto.shader.ColorProgram;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;

import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_REPEAT;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_SCISSOR_TEST;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;

public class LayerCompositor {

    /**
     * Two canvas-sized scratch targets for blending three or more layers; a pass cannot read the
     * texture it renders into, so each step reads one and writes the other.
     */
    private GlTexture[] pingPongTextures;
    private GlTexture compositeTexture;

    /**
     * Half the canvas size in each dimension; holds the first downsampling step of
     * compositeTexture and is what pickColor reads when not fullscreen.
     */
    private GlTexture tempTexture;
    /**
     * Half-size copy of outputTexture made by renderLayers, read by pickColor in fullscreen mode.
     */
    private GlTexture halfTexture;

    /**
     * Full-size target of renderLayers, returned to its caller.
     */
    private GlTexture outputTexture;
    private GlTexture resultTexture;

    private Size canvasSize;
    private EngineTool listener;
    private boolean enabled;

    /**
     * Receives a copy, or a color fill, of the ImageLayer passed to updateLayers and joins the
     * merged group below the edited layer.
     */
    private BitmapLayer topLayer;
    private BitmapLayer backgroundLayer;
    /**
     * Placeholder standing in for the edited layer in layersToDraw; drawDocumentRect asks the
     * listener to refill it before each blend.
     */
    private BitmapLayer emptyLayer;
    /**
     * Holds the merged result of the layers below the edited one, reused while cachedLayers and
     * cachedIndex still match.
     */
    private BitmapLayer groupLayer;

    /**
     * cachedLayers is the list last merged into groupLayer and cachedIndex the edited-layer index
     * it was built for; -1 means nothing is cached yet.
     */
    private List<BitmapLayer> cachedLayers;
    private int cachedIndex = -1;

    private List<BitmapLayer> layersToDraw;
    /**
     * Scratch list cleared and refilled by every blendLayers call, so its contents hold only until
     * the next call.
     */
    private List<BitmapLayer> visibleLayers;

    private GlTexture transparencyTexture;
    private ColorProgram colorProgram;
    private FillRect fillRect;

    /**
     * One-int buffer for a single RGBA pixel read, created on the first pickColor and reused
     * afterwards.
     */
    private IntBuffer pixelBuffer;

    private Rectangle dirtyRect;

    public LayerCompositor(Context context, Size canvasSize) {
        this.canvasSize = canvasSize;
        this.pingPongTextures = new GlTexture[2];
        this.pingPongTextures[0] = GlTexture.fromSize(canvasSize);
        this.pingPongTextures[1] = GlTexture.fromSize(canvasSize);

        // Target size for the reduced result: a third of the canvas width, clamped to 128..512. A
        // 1200x900 canvas gives 400, so scale = min(1, 400/1200, 400/900) = 1/3.
        int size = Math.max(canvasSize.width / 3, 128);
        size = Math.min(size, 512);
        float scale = Math.min(1.0f, Math.min((float) size / canvasSize.width, (float) size / canvasSize.height));

        this.compositeTexture = GlTexture.fromSize(canvasSize);
        this.tempTexture = GlTexture.createEmpty(canvasSize.width / 2, canvasSize.height / 2);

        // A side below 512 keeps its full size; otherwise it is scaled. For 1200x900 both sides
        // are at least 512, giving a 400x300 result texture.
        int width = canvasSize.width < 512 ? canvasSize.width : Math.round(canvasSize.width * scale);
        int height = canvasSize.height < 512 ? canvasSize.height : Math.round(canvasSize.height * scale);
        this.resultTexture = GlTexture.createEmpty(width, height);

        this.groupLayer = BitmapLayer.fromSize(canvasSize);
        this.emptyLayer = BitmapLayer.fromSize(canvasSize);
        this.topLayer = BitmapLayer.fromSize(canvasSize);

        this.outputTexture = GlTexture.fromSize(canvasSize);
        this.halfTexture = GlTexture.createEmpty(canvasSize.width / 2, canvasSize.height / 2);
        this.backgroundLayer = BitmapLayer.fromSize(canvasSize);
        this.layersToDraw = new ArrayList<>();
        this.visibleLayers = new ArrayList<>();

        this.fillRect = new FillRect();
        this.fillRect.setRect(0, 0, canvasSize.width, canvasSize.height);
        this.colorProgram = new ColorProgram();
        this.colorProgram.use();
        this.colorProgram.setColor(0.63f, 0.63f, 0.63f, 1);

        Resources res = context.getResources();
        int transparency = AppResources.DrawableIds.img_transparency;
        this.transparencyTexture = GlTexture.fromResource(res, transparency);
        // Repeat wrapping lets the pattern tile when texture coordinates run past 0..1 as it is
        // stretched over the canvas in clearAndPresent.
        this.transparencyTexture.setWrap(GL_REPEAT, GL_REPEAT);

        this.dirtyRect = new Rectangle();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setListener(EngineTool listener) {
        this.listener = listener;
    }

    public GlTexture getResultTexture() {
        return this.resultTexture;
    }

    public GlTexture getCompositeTexture() {
        return this.compositeTexture;
    }

    public void drawFullCanvas(LayerStack layerStack) {
        drawDocumentRect(layerStack, 0, 0, canvasSize.width, canvasSize.height);
    }

    public void drawDocumentClipped(LayerStack layerStack, Rectangle rect) {
        drawDocumentRect(layerStack, rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Does nothing until setEnabled(true) and while compositeTexture is invalid. Coordinates are
     * canvas pixels; only the blend is limited to the dirty region, the downsampling copies always
     * process the whole composite.
     */
    public void drawDocumentRect(LayerStack layerStack, float x, float y, float w, float h) {
        if (!enabled) {
            return;
        }

        if (!compositeTexture.isValid()) {
            return;
        }

        // Constrain the requested rectangle to the canvas bounds before it becomes a scissor box.
        dirtyRect.set(x, y, w, h);
        dirtyRect.normalize(0, 0, canvasSize.width, canvasSize.height);

        BitmapLayer layer = layerStack.getCurrentLayer();

        // Round outward to whole pixels so partly covered pixels are redrawn: x = 10.4 and width =
        // 5.2 give x = 10 and width = ceil(15.6) - 10 = 6.
        int dirtyRectX = (int) Math.floor(dirtyRect.x);
        int dirtyRectY = (int) Math.floor(dirtyRect.y);
        int dirtyRectWidth = (int) Math.ceil(dirtyRect.x + dirtyRect.width) - dirtyRectX;
        int dirtyRectHeight = (int) Math.ceil(dirtyRect.y + dirtyRect.height) - dirtyRectY;

        // The viewport spans the whole canvas, so the scissor box is in canvas pixels. The scissor
        // limits the compositing below to the dirty region; it is disabled before the downsampling
        // copies, whose targets are smaller than the canvas.
        GlWrapper.enable(GL_SCISSOR_TEST);
        GlWrapper.viewport(0, 0, canvasSize.width, canvasSize.height);
        GlWrapper.scissor(dirtyRectX, dirtyRectY, dirtyRectWidth, dirtyRectHeight);

        // The placeholder is only in the list after updateLayers; refreshing it here lets the
        // listener copy the current layer and overlay in-progress content before blending.
        if (layersToDraw.contains(emptyLayer) && listener != null) {
            listener.onLayerUpdated(layer, emptyLayer);
        }

        blendLayers(layersToDraw, compositeTexture);

        GlWrapper.disable(GL_SCISSOR_TEST);

        // Composite goes to the half-size tempTexture and from there to resultTexture; tempTexture
        // is also what non-fullscreen pickColor samples.
        ThreadContexts.getStateHolder().drawLayer(compositeTexture, 1.0f, BlendMode.NONE, tempTexture);
        ThreadContexts.getStateHolder().drawLayer(tempTexture, 1.0f, BlendMode.NONE, resultTexture);
    }

    public void drawDocument(MatrixController controller) {
        presentLayers(controller);
        if (listener != null) {
            listener.onDocumentDrawn();
        }
    }

    private void presentLayers(MatrixController controller) {
        // Order matters: the checkerboard is drawn first so transparent parts of the composite
        // show it, then the composite is alpha-blended over it.
        clearAndPresent(controller);
        ThreadContexts.getStateHolder().drawTextureBlend(controller, compositeTexture, BlendMode.ALPHA_BLEND_NO_PREMULT);
    }

    private void clearAndPresent(MatrixController controller) {
        // Render to the default framebuffer and clear everything around the canvas to light gray.
        ThreadContexts.getFramebufferState().unbind();
        GlWrapper.clearColor(0.93f, 0.93f, 0.93f, 1.0f);
        GlWrapper.clear(GL_COLOR_BUFFER_BIT);

        ThreadContexts.getStateHolder().drawTextureScaled(controller, transparencyTexture, canvasSize.width, canvasSize.height);
    }

    /**
     * Blends the visible entries of layers into result, index 0 at the bottom, using each layer's
     * opacity and the upper layer's blend mode. The case split avoids the scratch textures for
     * zero, one or two visible layers.
     */
    private void blendLayers(List<BitmapLayer> layers, GlTexture result) {
        visibleLayers.clear();

        if (pingPongTextures == null) {
            pingPongTextures = new GlTexture[2];
        }

        // Recreate scratch textures that are no longer valid before they are written.
        if (!pingPongTextures[0].isValid()) {
            pingPongTextures[0] = GlTexture.fromSize(canvasSize);
        }
        if (!pingPongTextures[1].isValid()) {
            pingPongTextures[1] = GlTexture.fromSize(canvasSize);
        }

        for (BitmapLayer bitmapLayer : layers) {
            if (bitmapLayer.isVisible()) {
                visibleLayers.add(bitmapLayer);
            }
        }

        if (visibleLayers.size() == 0) {
            // No visible layers: the result becomes fully transparent.
            TextureHelper.clearTo(result, FloatColor.NONE);
        } else if (visibleLayers.size() == 1) {
            BitmapLayer direct = visibleLayers.get(0);
            // A single layer is copied with its opacity and no blending.
            ThreadContexts.getStateHolder().drawLayer(direct.getBitmapHandle(), direct.getOpacityRatio(), BlendMode.NONE, result);
        } else if (visibleLayers.size() == 2) {
            BitmapLayer top = visibleLayers.get(1);
            BitmapLayer bottom = visibleLayers.get(0);
            GlTexture topTex = top.getBitmapHandle();
            GlTexture bottomTex = bottom.getBitmapHandle();
            ThreadContexts.getStateHolder().drawBlended(topTex, top.getOpacityRatio(),
                    bottomTex, bottom.getOpacityRatio(),
                    top.getBlendMode(), result);
        } else if (visibleLayers.size() > 2) {
            // The bottom two go into pingPongTextures[0]; after each swap the running result sits
            // in pingPongTextures[1]. With four visible layers: L0+L1 -> A, L2 over A -> B, L3
            // over B -> C, then C is copied to result.
            BitmapLayer top = visibleLayers.get(1);
            BitmapLayer bottom = visibleLayers.get(0);
            GlTexture topTex = top.getBitmapHandle();
            GlTexture bottomTex = bottom.getBitmapHandle();
            ThreadContexts.getStateHolder().drawBlended(topTex, top.getOpacityRatio(),
                    bottomTex, bottom.getOpacityRatio(),
                    top.getBlendMode(), pingPongTextures[0]);
            swapBuffers();
            // Each further layer is blended over the previous result, alternating between the two textures
            for (int i = 2; i < visibleLayers.size(); i++) {
                BitmapLayer layer = visibleLayers.get(i);
                GlTexture texture = layer.getBitmapHandle();
                // The running result already includes every layer's opacity, so it is read at full
                // opacity.
                GlTexture currResult = pingPongTextures[1];
                ThreadContexts.getStateHolder().drawBlended(texture, layer.getOpacityRatio(),
                        currResult, 1.0f,
                        layer.getBlendMode(), pingPongTextures[0]);
                swapBuffers();
            }
            ThreadContexts.getStateHolder().drawLayer(pingPongTextures[1], 1.0f, BlendMode.NONE, result);
        }
    }

    /**
     * Flattens the given layers, optionally over a background filled from a color value or drawn
     * from an asset, into outputTexture and returns it. The half-size copy feeds fullscreen
     * pickColor, and finish blocks until the GL commands complete so the returned texture is
     * ready.
     */
    public GlTexture renderLayers(Context context,
                                final List<BitmapLayer> layersToDraw,
                                boolean drawBackground,
                                boolean fromTexture,
                                int texture,
                                String assetPath) {
        List<BitmapLayer> drawLayers = new ArrayList<>();
        BitmapLayer backgroundLayer = this.backgroundLayer;
        // Visibility is set because blendLayers skips invisible layers; the flag stays on the
        // shared background layer after return.
        backgroundLayer.setVisible(drawBackground);

        if (drawBackground) {
            if (fromTexture) {
                ThreadContexts.getStateHolder().fillColor(texture, backgroundLayer.getBitmapHandle());
            } else {
                ThreadContexts.getStateHolder().drawBackground(context, assetPath, backgroundLayer.getBitmapHandle(),
                        canvasSize.width, canvasSize.height);
            }
            // Added first, so it is the bottom of the stack.
            drawLayers.add(backgroundLayer);
        }
        drawLayers.addAll(layersToDraw);

        blendLayers(drawLayers, outputTexture);
        ThreadContexts.getStateHolder().drawLayer(outputTexture, 1.0f, BlendMode.NONE, halfTexture);
        GlWrapper.finish();
        return outputTexture;
    }

    /**
     * Rebuilds layersToDraw for editing the layer at index i as [merged group or single lower
     * layer, placeholder, layers above i]. Nothing changes when layers is empty or i is past the
     * end. The cache check compares only ids and visibility, so pixel changes below i need
     * forceUpdate.
     */
    public void updateLayers(List<BitmapLayer> layers, ImageLayer currentLayer, int i, boolean forceUpdate) {
        if (!layers.isEmpty() && i < layers.size()) {
            layersToDraw.clear();
            List<BitmapLayer> updateLayers = new ArrayList<>();

            // currentLayer is copied into topLayer, or filled with its color when it is a
            // placeholder; being added first, it sits at the bottom of the merged group.
            if (currentLayer.isVisible()) {
                if (currentLayer.isPlaceholder()) {
                    ThreadContexts.getStateHolder().fillColor(currentLayer.getColor(), topLayer.getBitmapHandle());
                } else {
                    ThreadContexts.getStateHolder().drawCopy(currentLayer.getBitmapHandle(), topLayer.getBitmapHandle());
                }
                updateLayers.add(topLayer);
            }

            // Only visible layers below i join the group, since invisible ones would not change
            // the merge.
            for (int j = 0; j < i; j++) {
                BitmapLayer layer = layers.get(j);
                if (layer.isVisible()) {
                    updateLayers.add(layer);
                }
            }

            // Layers below the edited one are merged into one cached layer, rebuilt only when they change
            if (updateLayers.size() > 1) {
                // Editing index 3 again with the same lower layers reuses groupLayer; switching to
                // index 2 causes a new merge.
                if (i != cachedIndex || layersChanged(cachedLayers, updateLayers) || forceUpdate) {
                    cachedLayers = new ArrayList<>(updateLayers);
                    blendLayers(updateLayers, groupLayer.getBitmapHandle());
                }
                layersToDraw.add(groupLayer);
            } else {
                // Zero or one layer needs no merge and is drawn directly.
                layersToDraw.addAll(updateLayers);
            }

            layersToDraw.add(emptyLayer);
            // Layers above i are added whatever their visibility; blendLayers filters them at draw
            // time.
            layersToDraw.addAll(layers.subList(i + 1, layers.size()));
            cachedIndex = i;
        }
    }

    /**
     * Position-wise comparison: a change is reported when nothing is cached, the counts differ, or
     * any slot holds a different id or visibility.
     */
    private boolean layersChanged(List<BitmapLayer> cachedLayers, List<BitmapLayer> updateLayers) {
        if (cachedLayers == null) {
            return true;
        }
        if (cachedLayers.size() != updateLayers.size()) {
            return true;
        }
        for (int i = 0; i < cachedLayers.size(); i++) {
            Layer layerA = cachedLayers.get(i);
            Layer layerB = updateLayers.get(i);
            if (!layerA.getId().equals(layerB.getId())) {
                return true;
            }
            if (layerA.isVisible() != layerB.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps references only; no texture contents are copied.
     */
    private void swapBuffers() {
        GlTexture temp = pingPongTextures[0];
        pingPongTextures[0] = pingPongTextures[1];
        pingPongTextures[1] = temp;
    }

    /**
     * Returns the color at canvas point (x, y) from a downsampled composite: halfTexture when
     * fullscreen, tempTexture otherwise.
     */
    public int pickColor(float x, float y, boolean fullscreen) {
        // Rewind a reused buffer so readPixels writes at its start.
        if (pixelBuffer == null) {
            pixelBuffer = BufferFactory.createIntBuffer(1);
        } else {
            ((Buffer) pixelBuffer).position(0);
        }
        if (fullscreen) {
            // Attach the texture to the framebuffer so readPixels reads its pixels, with a
            // viewport of its size.
            ThreadContexts.getFramebufferState().attachTexture(halfTexture);
            GlWrapper.viewport(0, 0, halfTexture.width, halfTexture.height);
        } else {
            ThreadContexts.getFramebufferState().attachTexture(tempTexture);
            GlWrapper.viewport(0, 0, tempTexture.width, tempTexture.height);
        }

        // The sampled textures are half the canvas size
        float x1 = x / 2;
        float y1 = y / 2;
        // Coordinates are truncated: canvas point (101, 40) reads half-size pixel (50, 20).
        GlWrapper.readPixels((int) x1, (int) y1, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, pixelBuffer);
        ((Buffer) pixelBuffer).position(0);
        // The buffer was rewound just above, so get() returns the pixel just written.
        int color = FloatColor.toAndroidColor(pixelBuffer.get());

        // Fully transparent pixels are returned as they are; any other color gets full alpha, so
        // 0x80336699 becomes 0xFF336699.
        if (color == Color.TRANSPARENT) {
            return Color.TRANSPARENT;
        }

        return color | 0xff000000;
    }

}
