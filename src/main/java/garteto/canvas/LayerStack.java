/*
 * Keeps an ordered list of bitmap layers, a separate background image layer, the selected index,
 * the canvas size and a changed flag. The stack is filled by initBlank, importImage or syncWith;
 * syncWith rebuilds the list from a project snapshot, reusing existing layer objects by id and
 * releasing the ones the snapshot no longer holds. Editing methods add, remove, copy, move and
 * merge layers and update the selection through setCurrentIndex, which clamps the index and tells
 * the selection listener. renderLayer draws one layer into a reusable GL texture and reads the
 * pixels back into a caller's Bitmap, and reset releases everything.
 */
package garteto.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.engine.state.layer.BitmapLayer;
import com.renlenex.draw.engine.state.layer.ImageLayer;
import com.renlenex.draw.engine.state.layer.Layer;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.util.BitmapUtils;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.TransparencyFinder;
import com.renlenex.draw.util.math.MathUtils;
import com.renlenex.draw.util.math.Transform;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import garteto.texture.GlTexture;
import garteto.texture.TextureHelper;
import garteto.bf.ThreadContexts;
import garteto.snapshot.BackgroundLayer;
import garteto.snapshot.HistoryItem;
import garteto.snapshot.ProjectSnapshot;
import garteto.snapshot.TextureLayer;

public class LayerStack {

    /**
     * When false, syncWith returns 3 without touching any layer and renderLayer does nothing.
     */
    private boolean            editable;

    /**
     * Set by initBlank, importImage and syncWith; getWidth, getHeight, addLayer and mergeDown read
     * it, so it must be set before they run.
     */
    private Size               size;

    private Context            context;
    /**
     * Layer order is the one that currentIndex, moveLayer and the snapshot positions refer to; the
     * background is never in this list.
     */
    private List<BitmapLayer>  layers;
    /**
     * Index -1 stands for this layer in isLayerVisible, renderLayer and getBackgroundInfo.
     */
    private ImageLayer         background;
    /**
     * Changed only through setCurrentIndex, so it is clamped to the list's range and every change
     * reaches the listener.
     */
    private int                currentIndex;

    private int                brushColor;
    /**
     * Set to true by initBlank, importImage and syncWith and cleared only by reset.
     */
    private boolean            changed;

    private SelectionListener  listener;

    /**
     * Scratch target for renderLayer, kept between calls and rebuilt when it is invalid or its
     * size differs from the target bitmap.
     */
    private GlTexture          texture;
    /**
     * Sized from the rendered bitmap and reused while the bitmap size stays the same.
     */
    private ByteBuffer         pixelBuffer;

    public LayerStack(final Context context) {
        this.context = context;
        layers = new ArrayList<BitmapLayer>(2);
        currentIndex = 0;
    }

    public void setEditable(final boolean editable) {
        this.editable = editable;
    }

    public void setSize(int width, int height) {
        size = new Size(width, height);
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public Size getSize() {
        return size;
    }

    public int getWidth() {
        return size.width;
    }

    public int getHeight() {
        return size.height;
    }

    public void setBrushColor(int brushColor) {
        this.brushColor = brushColor;
    }

    public int getBrushColor() {
        return brushColor;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Adds one empty layer of the given size, creates a new background and selects index 0.
     */
    public void initBlank(final Size size) {
        setSize(size);
        this.background = new ImageLayer(size.width, size.height);
        final BitmapLayer blank = BitmapLayer.fromDimensions(size.width, size.height);
        layers.add(blank);
        setCurrentIndex(0);
        changed = true;
    }

    public void importImage(final Size size, String pngPath, File resultPath) {
        Bitmap image = BitmapUtils.readBitmap(new File(pngPath));
        // A source whose size differs from the canvas is centre-cropped, so the layer always
        // matches the canvas size.
        if (image != null && (image.getWidth() != size.width || image.getHeight() != size.height)) {
            image = BitmapUtils.cropCenter(image, size.width, size.height);
        }
        setSize(size);
        background = new ImageLayer(size.width, size.height);
        // When the native transparency check returns 1, the background is hidden.
        if (image != null && TransparencyFinder.nativeTransparencyFinder(image, image.getWidth(), image.getHeight()) == 1) {
            background.setVisible(false);
        }
        if (image != null) {
            // addBitmapLayer selects the new layer, so getCurrentLayer at the end returns it.
            addBitmapLayer(image);
        } else {
            final BitmapLayer blank = BitmapLayer.fromSize(size);
            layers.add(blank);
            setCurrentIndex(0);
        }
        changed = true;
        // The PNG is read and cropped a second time, then written into the resultPath directory
        // under the current layer's id as the file name.
        image = BitmapUtils.readBitmap(new File(pngPath));
        if (image != null && (image.getWidth() != size.width || image.getHeight() != size.height)) {
            image = BitmapUtils.cropCenter(image, size.width, size.height);
        }
        if (image != null && !image.isRecycled()) {
            BitmapUtils.saveCompressedBitmap(new File(resultPath, getCurrentLayer().getId().toString()), image, Bitmap.CompressFormat.PNG);
        }
    }

    // Returns 3 when not editable or when the background content differs, 1 when the background settings differ,
    // 0 when the layers differ, otherwise 4 plus the index of the first layer with changed content (0 if none).
    public int syncWith(final ProjectSnapshot oldSnap, final ProjectSnapshot snap) {
        int layerCompareResult;
        if (!editable) {
            layerCompareResult = 3;
        } else {
            // The selected layer's id is taken before the list is rebuilt, and only when there is
            // an old snapshot; in that case layers must not be empty.
            final int prevCurrentIndex = currentIndex;
            final UUID currentId = oldSnap != null ? layers.get(prevCurrentIndex).getId() : null;
            boolean backgroundChanged = false;
            // Starts as true, so a missing old snapshot or a different layer count counts as a
            // structural change; for example, oldSnap null gives result 0.
            boolean structureChanged = true;
            if (oldSnap != null && oldSnap.getLayers().size() == snap.getLayers().size()) {
                List<TextureLayer> oldLayerStates;
                List<TextureLayer> layerStates;
                oldLayerStates = oldSnap.getLayers();
                layerStates = snap.getLayers();
                structureChanged = false;
                for (int i = 0; i < layerStates.size(); ++i) {
                    final HistoryItem oldItem = oldLayerStates.get(i);
                    final HistoryItem item = layerStates.get(i);
                    // Layers are compared by position, so a reorder shows up as an id mismatch
                    // even when the same layers are present.
                    if (!oldItem.layerId.equals(item.layerId) || oldItem.opacity != item.opacity || !oldItem.blendMode.equals(item.blendMode) || oldItem.visible != item.visible) {
                        structureChanged = true;
                        break;
                    }
                }
                final BackgroundLayer oldC = oldSnap.getBackground();
                final BackgroundLayer newC = snap.getBackground();
                // Checks the fill mode, then the colour when filled or the tile name when not,
                // then visibility; backgroundChanged outranks structureChanged in the result.
                if (oldC.isFilledWithColor != newC.isFilledWithColor || (oldC.isFilledWithColor && oldC.color != newC.color) || (!oldC.isFilledWithColor && !TextUtils.equals(oldC.tileName, newC.tileName)) || oldC.visible != newC.visible) {
                    structureChanged = true;
                    backgroundChanged = true;
                }
            }
            // Stays 0 when no snapshot id differs; -1 marks a changed background content snapshot,
            // which maps to result 3.
            int firstNonMatchingLayerIndex = 0;
            if (!structureChanged) {
                List<TextureLayer> oldLayerStates2 = oldSnap.getLayers();
                List<TextureLayer> layerStates2 = snap.getLayers();
                if (!oldSnap.getBackground().snapshotId.equals(snap.getBackground().snapshotId)) {
                    firstNonMatchingLayerIndex = -1;
                } else {
                    for (int i = 0; i < oldLayerStates2.size(); ++i) {
                        final HistoryItem oldItem = oldLayerStates2.get(i);
                        final HistoryItem item = layerStates2.get(i);
                        // Example: snapshot ids differ at positions 2 and 3, so the index is 2 and
                        // the result is 4 + 2 = 6.
                        if (!oldItem.snapshotId.equals(item.snapshotId)) {
                            firstNonMatchingLayerIndex = i;
                            break;
                        }
                    }
                }
            }
            // Existing layers, the background included, are looked up by id so they keep their
            // objects and only get the new state applied.
            final Map<UUID, Layer> layerMap = new HashMap<UUID, Layer>();
            if (background != null) {
                layerMap.put(background.getId(), background);
            }
            for (final Layer layer : layers) {
                layerMap.put(layer.getId(), layer);
            }
            // Each reused layer is removed from this copy; the ones left at the end are no longer
            // in the snapshot and get released.
            final List<BitmapLayer> leftoverLayers = new ArrayList<BitmapLayer>(layers);
            layers.clear();
            final BackgroundLayer backgroundState = snap.getBackground();
            // With no background state in the snapshot, the current background object is kept as
            // it is.
            if (backgroundState != null) {
                background = (ImageLayer)layerMap.get(backgroundState.layerId);
                if (background != null) {
                    background.applyState(context, (HistoryItem)backgroundState);
                } else {
                    background = ImageLayer.fromState(context, backgroundState);
                }
            }
            final List<TextureLayer> layerStates3 = snap.getLayers();
            // Gives the size for replacement textures and for the canvas, so the snapshot must
            // hold at least one layer.
            final HistoryItem firstState = layerStates3.get(0);
            for (int j = 0; j < layerStates3.size(); ++j) {
                final TextureLayer state = layerStates3.get(j);
                BitmapLayer layer3 = (BitmapLayer)layerMap.get(state.layerId);
                if (layer3 != null) {
                    layer3.applyState(context, state);
                    // Only the first layer with changed content gets the snapshot texture drawn
                    // into its bitmap; since the index defaults to 0, layer 0 is also redrawn when
                    // no id differs.
                    if (!structureChanged && firstNonMatchingLayerIndex == j) {
                        TextureHelper.drawTexture(ThreadContexts.getFramebufferState(), state.getTexture(), layer3.getBitmapHandle());
                    }
                    leftoverLayers.remove(layer3);
                    layers.add(layer3);
                } else {
                    // An invalid snapshot texture is replaced by an empty one sized like the first
                    // layer before a new layer is built from it.
                    if (state.texture != null && !state.texture.isValid()) {
                        state.texture = GlTexture.createEmpty(firstState.getWidth(), firstState.getHeight());
                    }
                    layer3 = BitmapLayer.fromState(state);
                    layers.add(layer3);
                }
            }
            for (final BitmapLayer leftoverLayer : leftoverLayers) {
                leftoverLayer.getBitmapHandle().release();
            }
            // The selection jumps to the snapshot's active position when there is no old snapshot
            // or the old selected layer moved; otherwise currentIndex is kept.
            if (oldSnap == null || snap.indexOfLayer(currentId) != oldSnap.indexOfLayer(currentId)) {
                setCurrentIndex(snap.getActiveLayerPosition());
            }
            setSize(firstState.getWidth(), firstState.getHeight());
            changed = true;
            // Example: same layers and background, only layer 1's content snapshot differs, so the
            // result is 4 + 1 = 5.
            layerCompareResult = (backgroundChanged ? 1 : (structureChanged ? 0 : ((firstNonMatchingLayerIndex >= 0) ? (4 + firstNonMatchingLayerIndex) : 3)));
        }
        return layerCompareResult;
    }

    private void notifySelectionChanged(final int prevIndex, final int currentIndex) {
        if (listener != null) {
            listener.onSelectionChanged(prevIndex, currentIndex);
        }
    }

    public List<BitmapLayer> getLayers() {
        // Read-only view over the live list, so later edits to the stack show through it.
        return Collections.unmodifiableList(layers);
    }

    public List<LayerInfo> getLayerInfos() {
        final List<LayerInfo> result = new ArrayList<LayerInfo>(layers.size());
        for (int i = 0; i < layers.size(); ++i) {
            result.add(this.getLayerInfo(i));
        }
        return result;
    }

    public LayerInfo getLayerInfo(final int index) {
        LayerInfo result = null;
        // An out-of-range index gives null instead of throwing.
        if (!layers.isEmpty() && index >= 0 && index < layers.size()) {
            final Layer layer = layers.get(index);
            result = new LayerInfo(layer.getId(), index, layer.getBlendMode(), layer.getOpacity(), layer.isVisible(), layer.getWidth(), layer.getHeight(), layer.isLocked());
        }
        return result;
    }

    public BackgroundLayerInfo getBackgroundInfo() {
        // Uses -1 as the index, the same marker the other methods use for the background; needs a
        // background, which reset clears.
        return new BackgroundLayerInfo(background.getId(), -1, background.getBlendMode(), background.getOpacity(), background.isVisible(), background.getWidth(), background.getHeight(), background.getColor(), background.getAssetName(), background.isPlaceholder());
    }
    
    /**
     * Linear search by id; returns -1 when no layer has it.
     */
    public int indexOfLayer(UUID layerId) {
        for (int i = 0; i < layers.size(); ++i) {
            final Layer layer = layers.get(i);
            if (layer.getId().equals(layerId)) {
                return i;
            }
        }
        return -1;
    }

    public int getLayerCount() {
        return layers.size();
    }

    public BitmapLayer getCurrentLayer() {
        // Returns null when the list is empty or currentIndex is past its end.
        return layers.isEmpty() || currentIndex >= layers.size() ? null : layers.get(currentIndex);
    }

    public ImageLayer getBackground() {
        return background;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: index 5 with 3 layers becomes 2; the listener is told even when the index does
        // not change.
        index = MathUtils.clamp(index, 0, layers.size() - 1);
        final int prevIndex = currentIndex;
        notifySelectionChanged(prevIndex, currentIndex = index);
    }

    public void addLayer(final int config) {
        // The new layer has the canvas size, is set up from the ARGB int, is appended at the end
        // and becomes selected.
        final BitmapLayer layer = BitmapLayer.fromDimensionsAndConfig(size.width, size.height, FloatColor.fromArgb(config));
        layers.add(layer);
        setCurrentIndex(layers.size() - 1);
    }

    public void addBitmapLayer(final Bitmap bitmap) {
        // The bitmap goes into a temporary texture that is copied into a new empty one of the same
        // size; the copy becomes the layer's storage and the temporary is released.
        final GlTexture imageTexture = GlTexture.fromBitmap(bitmap);
        final GlTexture newTexture = GlTexture.createEmpty(imageTexture.width, imageTexture.height);
        TextureHelper.drawTexture(ThreadContexts.getFramebufferState(), imageTexture, newTexture);
        imageTexture.release();
        final BitmapLayer layer = BitmapLayer.fromTexture(newTexture);
        layers.add(layer);
        setCurrentIndex(layers.size() - 1);
    }

    public boolean removeLayer(final int index) {
        boolean result;
        // An index out of range gives false and leaves the list as it was.
        if (index < 0 || index > layers.size() - 1) {
            result = false;
        } else {
            layers.remove(index);
            final int prevIndex = currentIndex;
            // Removing at or below the selection moves it down by one, not below 0; example:
            // selection 2, removing 1 gives 1, removing 3 keeps 2.
            setCurrentIndex((index <= currentIndex) ? Math.max(currentIndex - 1, 0) : prevIndex);
            result = true;
        }
        return result;
    }

    public boolean removeCurrentLayer() {
        return removeLayer(currentIndex);
    }

    public void duplicateCurrentLayer() {
        // The copy goes right above the current position and becomes selected; a current layer
        // must exist.
        final BitmapLayer layer = getCurrentLayer().copy();
        layers.add(currentIndex + 1, layer);
        setCurrentIndex(currentIndex + 1);
    }

    public void mergeDown() {
        final BitmapLayer currLayer = getCurrentLayer();
        // The layer at currentIndex - 1 is merged with the current one, so currentIndex must be at
        // least 1.
        final BitmapLayer nextLayer = layers.get(getCurrentIndex() - 1);
        final BitmapLayer newLayer = BitmapLayer.fromDimensions(size.width, size.height);
        newLayer.setBlendMode(nextLayer.getBlendMode());
        // Both layers are blended into a new canvas-sized layer using each layer's opacity and the
        // current layer's blend mode.
        ThreadContexts.getStateHolder().drawBlended(currLayer.getBitmapHandle(), currLayer.getOpacityRatio(), nextLayer.getBitmapHandle(), nextLayer.getOpacityRatio(), currLayer.getBlendMode(), newLayer.getBitmapHandle());
        currLayer.release();
        nextLayer.release();
        newLayer.setBlendMode(nextLayer.getBlendMode());
        layers.remove(currLayer);
        layers.remove(nextLayer);
        // After both removals, currentIndex - 1 is the lower layer's old position; example:
        // merging at 2 puts the result at 1 and selects it.
        layers.add(currentIndex - 1, newLayer);
        setCurrentIndex(currentIndex - 1);
    }

    public void setBlendMode(final int config) {
        final BitmapLayer layer = getCurrentLayer();
        // The ARGB int is turned into a FloatColor and applied to the current layer as its config.
        layer.applyConfig(FloatColor.fromArgb(config));
    }

    public void setBackgroundColor(final int config) {
        background.setVisible(true);
        // The placeholder flag makes renderLayer fill the background with this colour instead of
        // drawing its bitmap.
        background.setPlaceholder(true);
        background.setColor(config);
        background.reloadImage(null);
    }

    public void setBackgroundImage(final Context context, final String assetName) {
        background.setVisible(true);
        // Clearing the placeholder flag makes renderLayer copy the background bitmap loaded from
        // the asset.
        background.setPlaceholder(false);
        background.setAssetName(assetName);
        background.reloadImage(context);
    }

    public void clearLayer(final int index) {
        if (index >= 0 && index < layers.size()) {
            // Flips the visibility of the layer at index; an index out of range is ignored.
            layers.get(index).toggleVisible();
        }
    }

    public void setBackgroundVisible(boolean visible) {
        background.setVisible(visible);
    }

    public void commitLayer(final int index) {
        // Flips the lock state, with no range check on index.
        layers.get(index).toggleLocked();
    }

    public boolean isLayerVisible(final int index) {
        // Index -1 reads the background's visibility.
        return index == -1 ? background.isVisible() : layers.get(index).isVisible();
    }

    public boolean isLayerEnabled(final int index) {
        // Returns the lock state that commitLayer toggles.
        return layers.get(index).isLocked();
    }

    public void setBlendMode(final BlendMode blendMode) {
        getCurrentLayer().setBlendMode(blendMode);
    }

    public void setOpacity(final float value) {
        getCurrentLayer().setOpacity(value);
    }

    public boolean moveLayer(final int from, final int to) {
        // Any index out of range gives false and changes nothing.
        if (from < 0 || to < 0 || from >= layers.size() || to >= layers.size()) {
            return false;
        }
        final BitmapLayer curr = this.getCurrentLayer();
        final BitmapLayer layer = layers.remove(from);
        if (layer != null) {
            layers.add(to, layer);
            // The selection follows the layer object: with A,B,C and B selected, moving 0 to 2
            // gives B,C,A and the selection becomes 0.
            final int newIndex = layers.indexOf(curr);
            if (newIndex != this.currentIndex) {
                setCurrentIndex(newIndex);
            }
        }
        return true;
    }

    public void renderLayer(final int index, final Bitmap bitmap) {
        if (editable) {
            // Index -1 picks the background; any other index is clamped into the layer range.
            final int clampedIndex = MathUtils.clamp(index, 0, layers.size() - 1);
            Layer layer;
            if (index == -1) {
                layer = background;
            } else {
                layer = layers.get(clampedIndex);
            }
            if (layer == null) {
                return;
            }
            if (texture == null || !texture.isValid() || texture.width != bitmap.getWidth()
                    || texture.height != bitmap.getHeight()) {
                if (texture != null) {
                    texture.release();
                }
                texture = GlTexture.createEmpty(bitmap.getWidth(), bitmap.getHeight());
            }
            // Four bytes per pixel, so a 100 x 50 bitmap needs a 20000-byte buffer; the buffer is
            // kept while that size stays the same.
            if (pixelBuffer == null || pixelBuffer.capacity() != bitmap.getWidth() * bitmap.getHeight() * 4) {
                pixelBuffer = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 4).order(
                        ByteOrder.LITTLE_ENDIAN);
            }
            Transform transform = new Transform();
            // The flip about the texture centre applies only to bitmap layers; the buffer is then
            // cleared so readPixels fills it from the start.
            transform.getMatrix().setScale(1.0f, -1.0f, texture.width / 2.0f, texture.height / 2.0f);
            ((Buffer)pixelBuffer).clear();
            if (layer instanceof BitmapLayer) {
                // The layer is drawn at full opacity, so its own opacity setting does not affect
                // the result.
                ThreadContexts.getStateHolder().drawLayerWithTransform(((BitmapLayer)layer).getBitmapHandle(),
                        1.0f, BlendMode.ALPHA_MULTIPLIED_SRC, transform, texture);
            }
            else {
                // A placeholder background is a plain colour fill; otherwise its bitmap is copied
                // as is.
                if (background.isPlaceholder()) {
                    ThreadContexts.getStateHolder().fillColor(background.getColor(), texture);
                } else {
                    ThreadContexts.getStateHolder().drawCopy(background.getBitmapHandle(), texture);
                }
            }
            TextureHelper.readPixels(texture, pixelBuffer);
            // Copies only when the buffer matches the bitmap's pixel count.
            if (pixelBuffer.capacity() / 4 == bitmap.getWidth() * bitmap.getHeight()) {
                bitmap.copyPixelsFromBuffer(pixelBuffer);
            }
        }
    }

    public void reset() {
        // Releases every layer and the background, empties the list and drops the listener;
        // editable, size, currentIndex and the scratch texture and buffer are kept.
        changed = false;

        for (BitmapLayer layer : layers) {
            layer.release();
        }

        if (background != null) {
            background.release();
            background = null;
        }

        layers.clear();
        listener = null;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Receives the previous and new selected index on each setCurrentIndex call.
     */
    public static interface SelectionListener {
        public void onSelectionChanged(int prevIndex, int currentIndex);
    }
}
