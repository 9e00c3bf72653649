package garteto.video;

import android.content.Context;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.util.math.Rectangle;

import java.util.ArrayList;
import java.util.List;

import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.renderer.CanvasRenderer;
import garteto.renderer.LayerRenderer;
import garteto.snapshot.BackgroundLayer;
import garteto.snapshot.HistoryItem;
import garteto.snapshot.TextureLayer;
import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;
import garteto.viewport.MatrixController;

public class ArtBoardRenderer {
    /**
     * Copy of the below-active list last blended into highlightLayer; it stays null until the
     * first blend, so hasLayersChanged reports a change on that first call.
     */
    private List<TextureLayer> previousLayers;
    private GlTexture textTexture;
    private String textKey;
    private LayerRenderer selectionListener;
    /**
     * Active index from the last accepted updateLayers call; starting at -1 makes the first call
     * differ and composite the below-active layers.
     */
    private int selectedIndex = -1;
    private Context context;
    private int width;
    private int height;
    /**
     * Background layer: updateLayers fills it with the background colour or the tile texture and
     * puts it at the bottom of the stack; it starts white.
     */
    private TextureLayer overlayLayer;
    /**
     * Stack composed by drawLayer, bottom first: the below-active layers (or highlightLayer in
     * their place), then editLayer, then the layers above the active one.
     */
    private List<TextureLayer> renderLayers;
    private CanvasRenderer frameRenderer;
    /**
     * Two canvas-sized scratch targets used when three or more layers are blended, so no pass
     * reads the texture it is writing to.
     */
    private GlTexture[] pingPongTextures;

    /**
     * Stands in for the active layer in renderLayers; copyLayerToEditor copies the active layer's
     * pixels, opacity, blend mode and visibility into it.
     */
    private TextureLayer editLayer;
    private GlTexture outputTexture;
    private Rectangle dirtyRect;
    private MatrixController viewTransform;
    /**
     * Scratch list that each composeLayers call clears and refills; it only holds references.
     */
    private List<TextureLayer> visibleLayers;

    private List<TextureLayer> pendingLayers;

    /**
     * Cache of all layers below the active one blended together, reused until the active index or
     * the below list changes, or a caller passes force.
     */
    private TextureLayer highlightLayer;

    public ArtBoardRenderer(Context context, int viewWidth, int viewHeight, int canvasWidth, int canvasHeight) {
        this.context = context;
        this.width = viewWidth;
        this.height = viewHeight;

        frameRenderer = new CanvasRenderer();
        pingPongTextures = new GlTexture[2];
        pingPongTextures[0] = GlTexture.createEmpty(canvasWidth, canvasHeight);
        pingPongTextures[1] = GlTexture.createEmpty(canvasWidth, canvasHeight);

        outputTexture = GlTexture.create(canvasWidth, canvasHeight, FloatColor.BLACK);
        editLayer = TextureLayer.createBlank(canvasWidth, canvasHeight, FloatColor.NONE);
        overlayLayer = TextureLayer.createBlank(canvasWidth, canvasHeight, FloatColor.WHITE);
        renderLayers = new ArrayList<>();

        highlightLayer = TextureLayer.createBlank(canvasWidth, canvasHeight, FloatColor.NONE);
        // The view matrix is fitted once to the canvas size within the view, and render uses it to
        // place the output on screen.
        viewTransform = new MatrixController(null, viewWidth, viewHeight);
        viewTransform.fitToRect(canvasWidth, canvasHeight);

        visibleLayers = new ArrayList<>();

        pendingLayers = new ArrayList<>();
        dirtyRect = new Rectangle();
    }

    public void setListener(LayerRenderer listener) {
        selectionListener = listener;
    }

    public void drawLayer(TextureLayer activeLayer, boolean allowOverride) {
        GlWrapper.viewport(0, 0, activeLayer.getWidth(), activeLayer.getHeight());
        // editLayer is only in the stack after updateLayers accepted its input, so before that the
        // copy is skipped. With allowOverride false the edit layer keeps its earlier contents. A
        // listener, when one is set, does the drawing in place of copyLayerToEditor.
        if (renderLayers.contains(editLayer)) {
            if (allowOverride) {
                if (selectionListener != null) {
                    selectionListener.draw(activeLayer, editLayer);
                } else {
                    copyLayerToEditor(activeLayer);
                }
            }
        }
        composeLayers(renderLayers, outputTexture);
    }

    public void copyLayerToEditor(TextureLayer activeLayer) {
        // Copying these settings makes composeLayers treat editLayer like the active layer. The
        // texture is drawn at full alpha with no blending, so the layer's opacity is applied only
        // once, at composition time.
        editLayer.opacity = activeLayer.opacity;
        editLayer.blendMode = activeLayer.blendMode;
        editLayer.visible = activeLayer.visible;
        ThreadContexts.getStateHolder().drawLayer(activeLayer.getTexture(), 1.0f, BlendMode.NONE, editLayer.getTexture());
    }

    public void updateLayers(List<TextureLayer> dataLayers, BackgroundLayer background, int activeLayerPosition, boolean force) {
        // An empty list, or an active index at or past the end, leaves renderLayers and the cache
        // as they were.
        if (!dataLayers.isEmpty()) {
            if (activeLayerPosition < dataLayers.size()) {
                renderLayers.clear();
                // Local list that shadows the field of the same name; it collects the background
                // and the visible layers under the active index.
                List<TextureLayer> visibleLayers = new ArrayList<>();
                if (background.visible) {
                    updateTextLayer(background);
                    if (background.isFilledWithColor) {
                        ThreadContexts.getStateHolder().fillColor(background.color, overlayLayer.texture);
                    } else {
                        ThreadContexts.getStateHolder().drawCopy(textTexture, overlayLayer.texture);
                    }
                    visibleLayers.add(overlayLayer);
                }
                for (int i = 0; i < activeLayerPosition; i++) {
                    TextureLayer dataLayer = dataLayers.get(i);
                    if (dataLayer.visible) {
                        visibleLayers.add(dataLayer);
                    }
                }
                // Example: four data layers, active index 2, background and both lower layers
                // visible. Then [overlayLayer, layer 0, layer 1] is blended into highlightLayer,
                // and renderLayers becomes [highlightLayer, editLayer, layer 3]. With one or no
                // lower entry, nothing is pre-blended.
                if (visibleLayers.size() > 1) {
                    // hasLayersChanged compares only ids and visibility, not pixels, so callers
                    // pass force when layer contents may have changed.
                    if (activeLayerPosition != selectedIndex || hasLayersChanged(previousLayers, visibleLayers) || force) {
                        previousLayers = new ArrayList<>(visibleLayers);
                        composeLayers(visibleLayers, highlightLayer.texture);
                    }
                    renderLayers.add(highlightLayer);
                } else {
                    renderLayers.addAll(visibleLayers);
                }
                renderLayers.add(editLayer);
                // Layers above the active one are added whatever their visibility; composeLayers
                // drops the hidden ones.
                renderLayers.addAll(dataLayers.subList(activeLayerPosition + 1, dataLayers.size()));

                selectedIndex = activeLayerPosition;
            }
        }
    }

    /**
     * Reports a change when there is no previous list, when the sizes differ, or when any position
     * differs in layer id or visibility; the same layers in the same order give false.
     */
    private boolean hasLayersChanged(List<TextureLayer> prevLayers, List<TextureLayer> newLayers) {
        if (prevLayers == null) {
            return true;
        }
        if (prevLayers.size() != newLayers.size()) {
            return true;
        }
        for (int i = 0; i < prevLayers.size(); i++) {
            TextureLayer prev = prevLayers.get(i);
            TextureLayer next = newLayers.get(i);
            if (!prev.layerId.equals(next.layerId)) {
                return true;
            }
            if (prev.visible != next.visible) {
                return true;
            }
        }
        return false;
    }

    public void render(boolean canvasVisible) {
        if (canvasVisible) {
            // Unbinding the framebuffer sends the draw to the current window surface instead of a
            // texture. Clearing to opaque white first makes transparent parts of the output show
            // as white.
            ThreadContexts.getFramebufferState().unbind();
            GlWrapper.clearColor(1f, 1f, 1f, 1f);
            GlWrapper.clear(GLES20.GL_COLOR_BUFFER_BIT);
            frameRenderer.drawTextureAlpha(viewTransform, 1f, outputTexture);
        }
    }

    public GlTexture getOutputTexture() {
        return outputTexture;
    }

    private void composeLayers(List<TextureLayer> visibleLayers, GlTexture outputTexture) {
        // Rebuilds the scratch list, bottom first, as overlayLayer (when its visible flag is set)
        // followed by the visible entries of the given list.
        this.visibleLayers.clear();

        if (overlayLayer.visible) {
            this.visibleLayers.add(overlayLayer);
        }

        for (TextureLayer layer : visibleLayers) {
            if (layer.visible) {
                this.visibleLayers.add(layer);
            }
        }

        // Opacity is kept as a percentage and divided by 100, so 50 becomes 0.5. With no layers
        // the target is cleared to transparent; a single layer is copied with its opacity and no
        // blending.
        if (this.visibleLayers.isEmpty()) {
            TextureHelper.clearTo(outputTexture, FloatColor.NONE);
        } else if (this.visibleLayers.size() == 1) {
            TextureLayer layerA = this.visibleLayers.get(0);

            GlTexture texA = layerA.getTexture();

            ThreadContexts.getStateHolder().drawLayer(texA, layerA.opacity / 100f, BlendMode.NONE, outputTexture);

        } else if (this.visibleLayers.size() == 2) {
            // The entry at index 1 is drawn over the one at index 0 using the upper layer's blend
            // mode.
            TextureLayer layerA = this.visibleLayers.get(1);
            TextureLayer layerB = this.visibleLayers.get(0);

            GlTexture texA = layerA.getTexture();
            GlTexture texB = layerB.getTexture();

            ThreadContexts.getStateHolder().drawBlended(texA, layerA.opacity / 100f, texB, layerB.opacity / 100f, layerA.blendMode, outputTexture);

        } else if (this.visibleLayers.size() > 2) {
            TextureLayer layerA = this.visibleLayers.get(1);
            TextureLayer layerB = this.visibleLayers.get(0);

            GlTexture texA = layerA.getTexture();
            GlTexture texB = layerB.getTexture();
            // Blend first two

            ThreadContexts.getStateHolder().drawBlended(texA, layerA.opacity / 100f, texB, layerB.opacity / 100f, layerA.blendMode, pingPongTextures[0]);

            // After each pass and swap, the running result sits in pingPongTextures[1] and the
            // next pass writes into the other texture. Three layers: 0 and 1 go into A, swap; 2
            // over A goes into B, swap; B is copied to the target.
            swapBuffers();

            // Blend from third and forward
            for (int i = 2; i < this.visibleLayers.size(); i++) {
                TextureLayer layer = this.visibleLayers.get(i);
                GlTexture texN = layer.getTexture();
                GlTexture texC = pingPongTextures[1];

                // The running result goes in at full opacity because each layer's opacity was
                // applied when that layer was blended in.
                ThreadContexts.getStateHolder().drawBlended(texN, layer.opacity / 100f, texC, 1.0f, layer.blendMode, pingPongTextures[0]);

                // Swap buffer for the next round
                swapBuffers();
            }

            ThreadContexts.getStateHolder().drawLayer(pingPongTextures[1], 1f, BlendMode.NONE, outputTexture);
        }
    }

    private void updateTextLayer(BackgroundLayer background) {
        String resource = background.tileName;
        boolean fillWithColor = background.isFilledWithColor;
        // With no tile name, or with a colour fill, the tile texture is released so it is not kept
        // while unused.
        if (TextUtils.isEmpty(resource) || fillWithColor) {
            if (textTexture != null) {
                textTexture.release();
                textTexture = null;
            }
            textKey = null;
        } else if (!TextUtils.isEmpty(resource) && !TextUtils.equals(resource, textKey)) {
            // The tile texture is created once at view size and then reused; drawBackground fills
            // it from the named resource whenever tileName differs from textKey.
            if (textTexture == null) {
                textTexture = GlTexture.createEmpty(width, height);
            }
            ThreadContexts.getStateHolder().drawBackground(context, resource, textTexture, width, height);
        }
    }

    /**
     * The null checks let a second call skip resources that are already freed. visibleLayers
     * only holds references to layers owned elsewhere, so it is cleared without disposing them.
     */
    public void release() {
        if (pingPongTextures != null) {
            pingPongTextures[0].release();
            pingPongTextures[1].release();
            pingPongTextures = null;
        }
        if (outputTexture != null) {
            outputTexture.release();
            outputTexture = null;
        }
        if (frameRenderer != null) {
            frameRenderer.release();
            frameRenderer = null;
        }
        viewTransform = null;
        if (visibleLayers != null) {
            visibleLayers.clear();
            visibleLayers = null;
        }
        if (pendingLayers != null) {
            for (HistoryItem visibleLayer : pendingLayers) {
                visibleLayer.dispose();
            }
            pendingLayers.clear();
            pendingLayers = null;
        }
        if (textTexture != null) {
            textTexture.release();
            textTexture = null;
        }
        // This renderer created these three layers, so it disposes them here; layers passed in
        // through updateLayers or drawLayer are not disposed.
        if (overlayLayer != null) {
            overlayLayer.dispose();
            overlayLayer = null;
        }
        if (editLayer != null) {
            editLayer.dispose();
            editLayer = null;
        }
        if (highlightLayer != null) {
            highlightLayer.dispose();
            highlightLayer = null;
        }
        textKey = null;
    }


    /**
     * Exchanges the two scratch textures so that the target of the last pass becomes the source of
     * the next one.
     */
    private void swapBuffers() {
        GlTexture buffer0 = pingPongTextures[0];
        pingPongTextures[0] = pingPongTextures[1];
        pingPongTextures[1] = buffer0;
    }
}
