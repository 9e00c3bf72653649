/*
 * Describes one engine request as an immutable value: a Type tag, an optional result callback and
 * a positional argument array, built only through the static factory methods because the
 * constructor is private. Each factory fixes its Type, whether it takes a callback and the order
 * in which it packs its arguments. Whatever code consumes a Command must therefore read args by
 * index in that same order and cast both the args and the wildcard callback back to the types the
 * factory accepted. Primitive arguments are autoboxed on the way in, so an int arrives as Integer,
 * a float as Float and a boolean as Boolean.
 */
package com.renlenex.draw.engine;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.renlenex.draw.engine.brush.symmetry.SymmetryMode;
import com.renlenex.draw.engine.floodfill.ParameterGroup;
import com.renlenex.draw.engine.gifencoder.GifEncoder.GifOptions;
import com.renlenex.draw.engine.shape.ShapeModel;
import com.renlenex.draw.engine.state.layer.BackgroundLayerInfo;
import com.renlenex.draw.engine.state.layer.LayerInfo;
import com.renlenex.draw.util.Callback2;
import com.renlenex.draw.util.Size;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import java.io.File;
import java.util.List;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLContext;

import garteto.brush.Brush2;
import garteto.text.FontFamily;
import garteto.video.VideoRecorder;
import garteto.texture.GlTexture;

@SuppressWarnings({"unused"})
public class Command {

    // Package-private, so only classes in com.renlenex.draw.engine can name these constants and
    // dispatch on them, while outside code can only build commands through the public factories.
    // Query constants such as CAN_UNDO or GET_COLOR are built by factories that take a callback.
    enum Type {
        ADD_EMPTY_LAYER, ADD_PHOTO_LAYER, ADD_CAMERA_LAYER, REMOVE_LAYER,
        REMOVE_ACTIVE_LAYER, MOVE_LAYER_PREVIEW, MOVE_LAYER_FINAL, MOVE_LAYER_UP,
        MOVE_LAYER_DOWN, MERGE_LAYER, COPY_ACTIVE_LAYER, SET_BACKGROUND_COLOR,
        SET_BACKGROUND_TILE, LAYER_FILL, TOGGLE_LAYER_VISIBILITY, TOGGLE_BACKGROUND_LAYER_VISIBILITY,
        LAYER_TOGGLE_LOCK, LAYER_TOGGLE_LOCK_BY_ID, LAYER_SET_BLEND_MODE, LAYER_SET_OPACITY, LAYER_SET_OPACITY_PREVIEW, LAYER_SET_SELECTION,
        SET_BRUSH, SET_SYMMETRY, SET_TEXT_BRUSH_FONT_DATA, SET_TEXT_BRUSH_BLEND_MODE, GET_TEXT_BRUSH_BLEND_MODE, SET_FILL_PATTERN,
        SET_SHAPE, GET_CURRENT_SHAPE_DATA, GET_SHAPES_COUNT, APPLY_SHAPES,
        SET_COLOR, GET_COLOR,
        CAMERA_FIT, UNDO, CAN_UNDO, REDO, CAN_REDO, ROTATE_IMAGE_CW, ROTATE_IMAGE_CCW, FLIP_IMAGE_HORIZONTAL, FLIP_IMAGE_VERTICAL, ROTATE_LAYER_CW,
        ROTATE_LAYER_CCW, FLIP_LAYER_HORIZONTAL, FLIP_LAYER_VERTICAL, APPLY_LAYER_TRANSFORM, APPLY_IMAGE_EDITING,
        ITEM_ADD_IMAGE, ITEM_ADD_SVG,
        GET_LAYERS, GET_LAYER, GET_LAYER_COUNT, GET_LAYER_BY_ID, GET_SELECTED_LAYER_POSITION, GET_BACKGROUND_LAYER,
        CAN_SAVE_STATE, SAVE_STATE, SAVE_IMAGE, GET_RESULT_IMAGE, REMOVE_PROJECT,
        GENERATE_VIDEO, GENERATE_GIF, CANCEL_GIF_GENERATION, CANCEL_VIDEO_GENERATION,
        PICK_COLOR, GET_LAYER_THUMBNAIL, GET_ACTIONS_COUNT, CREATE_BRUSH_THUMBNAIL, SET_MODE, GET_MODE, SET_SKIP_FIRST_TAP_FLAG,
        EMPTY_CALL, TOUCH_BLOCK, GET_CAMERA_ZOOM, SHOW_EYE_DROPPER, DISMISS_EYE_DROPPER, GET_GL_SHARED_CONTEXT, GET_BACKGROUND_TEXTURE
    }

    // Shares the class's name, so a consumer reaches it as someCommand.Command.
    public final Type Command;
    // Null for factories that take no callback. The wildcard type drops the element type the
    // factory demanded, e.g. Callback2<Integer> for getColor, so the consumer must cast it back
    // before passing a value.
    public final Callback2<?> callback;
    // A zero-length array when a factory passes no arguments, and null only where a factory passes
    // (Object[]) null.
    public final Object[] args;

    // With varargs, a call like new Command(Type.UNDO, null) binds null to callback and leaves
    // args as a zero-length array.
    private Command(Type Command, Callback2<?> callback, Object... args) {
        this.Command = Command;
        this.callback = callback;
        this.args = args;
    }

    @NonNull
    public static Command addEmptyLayer(int index, @Nullable Callback2<Void> callback) {
        // Args: [Integer index]. A Callback2<Void> can only ever receive null, so it acts purely
        // as a completion signal.
        return new Command(Type.ADD_EMPTY_LAYER, callback, index);
    }

    @NonNull
    public static Command addPhotoLayer(@NonNull Uri uri, @Nullable Bitmap high, @Nullable Callback2<Integer> callback) {
        // Args: [Uri uri, Bitmap high]. A null high still occupies slot 1, so the consumer cannot
        // infer it from args.length.
        return new Command(Type.ADD_PHOTO_LAYER, callback, uri, high);
    }

    @NonNull
    public static Command copyActiveLayer() {
        // The null binds to callback, leaving args empty.
        return new Command(Type.COPY_ACTIVE_LAYER, null);
    }

    @NonNull
    public static Command addImageItem(@NonNull Uri uri, @Nullable Bitmap high, @Nullable Callback2<Integer> callback) {
        // Packs the same [Uri, Bitmap] pair as addPhotoLayer; only the Type distinguishes the two.
        return new Command(Type.ITEM_ADD_IMAGE, callback, uri, high);
    }

    // END: LAYERS ADDING

    @NonNull
    public static Command removeLayer(int index) {
        // Args: [Integer index], which addresses the layer by position, unlike moveLayerUp,
        // moveLayerDown and toggleLayerLockById, which address it by UUID.
        return new Command(Type.REMOVE_LAYER, null, index);
    }

    @NonNull
    public static Command moveLayerPreview(int from, int to) {
        // Args: [Integer from, Integer to]. This is the same layout as moveLayerFinal, so the two
        // differ only in Type.
        return new Command(Type.MOVE_LAYER_PREVIEW, null, from, to);
    }

    @NonNull
    public static Command moveLayerFinal(int from, int to) {
        return new Command(Type.MOVE_LAYER_FINAL, null, from, to);
    }

    @NonNull
    public static Command moveLayerUp(UUID id) {
        // Args: [UUID id]. The id is not checked for null here.
        return new Command(Type.MOVE_LAYER_UP, null, id);
    }

    @NonNull
    public static Command moveLayerDown(UUID id) {
        return new Command(Type.MOVE_LAYER_DOWN, null, id);
    }

    @NonNull
    public static Command mergeLayer() {
        return new Command(Type.MERGE_LAYER, null);
    }

    @NonNull
    public static Command removeActiveLayer() {
        // Carries no index, so the consumer must choose the target layer itself.
        return new Command(Type.REMOVE_ACTIVE_LAYER, null);
    }

    @NonNull
    public static Command toggleLayerVisibility(int layerIndex) {
        return new Command(Type.TOGGLE_LAYER_VISIBILITY, null, layerIndex);
    }

    @NonNull
    public static Command toggleLayerLock(int layerIndex) {
        return new Command(Type.LAYER_TOGGLE_LOCK, null, layerIndex);
    }

    @NonNull
    public static Command toggleLayerLockById(UUID id) {
        return new Command(Type.LAYER_TOGGLE_LOCK_BY_ID, null, id);
    }

    @NonNull
    public static Command toggleBackgroundLayerVisibility(boolean visible) {
        // Args: [Boolean visible], an explicit state, whereas toggleLayerVisibility passes only an
        // index.
        return new Command(Type.TOGGLE_BACKGROUND_LAYER_VISIBILITY, null, visible);
    }

    @NonNull
    public static Command fillLayer(int color) {
        return new Command(Type.LAYER_FILL, null, color);
    }

    @NonNull
    public static Command setBackgroundColor(int color, boolean isDivChanged) {
        // Args: [Integer color, Boolean isDivChanged], in that order.
        return new Command(Type.SET_BACKGROUND_COLOR, null, color, isDivChanged);
    }

    @NonNull
    public static Command setBackgroundTile(String uri) {
        // Args: [String uri]. The tile source is a String here, not the Uri taken by the photo
        // factories.
        return new Command(Type.SET_BACKGROUND_TILE, null, uri);
    }

    @NonNull
    public static Command setLayerBlendMode(@Nullable BlendMode blendMode) {
        // Args: [BlendMode blendMode]. A null value still fills slot 0, so args.length is 1.
        return new Command(Type.LAYER_SET_BLEND_MODE, null, blendMode);
    }

    @NonNull
    public static Command setLayerOpacity(float alpha) {
        // Args: [Float alpha]. setLayerOpacityPreview below uses the same layout under
        // LAYER_SET_OPACITY_PREVIEW.
        return new Command(Type.LAYER_SET_OPACITY, null, alpha);
    }

    public static Command setLayerOpacityPreview(float alpha) {
        return new Command(Type.LAYER_SET_OPACITY_PREVIEW, null, alpha);
    }

    @NonNull
    public static Command selectLayer(int layerIndex) {
        return new Command(Type.LAYER_SET_SELECTION, null, layerIndex);
    }

    @NonNull
    public static Command setColor(int color) {
        return new Command(Type.SET_COLOR, null, color);
    }

    @NonNull
    public static Command getColor(Callback2<Integer> callback) {
        return new Command(Type.GET_COLOR, callback);
    }

    @NonNull
    public static Command setBrush(@NonNull Brush2 brush) {
        return new Command(Type.SET_BRUSH, null, brush);
    }

    @NonNull
    public static Command setSymmetry(@NonNull SymmetryMode mode, @NonNull PointF focal, float angle, Callback2<Boolean> callback) {
        // Args: [SymmetryMode mode, PointF focal, Float angle]. The PointF reference itself is
        // stored, so later changes the caller makes to focal are visible to the consumer.
        return new Command(Type.SET_SYMMETRY, callback, mode, focal, angle);
    }

    @NonNull
    public static Command setTextBrushFontData(@Nullable FontFamily fontFamily) {
        return new Command(Type.SET_TEXT_BRUSH_FONT_DATA, null, fontFamily);
    }

    @NonNull
    public static Command setTextBrushBlendMode(@Nullable BlendMode blendMode) {
        return new Command(Type.SET_TEXT_BRUSH_BLEND_MODE, null, blendMode);
    }

    @NonNull
    public static Command getTextBrushBlendMode(final Callback2<BlendMode> callback) {
        // The query counterpart of setTextBrushBlendMode; it carries no args.
        return new Command(Type.GET_TEXT_BRUSH_BLEND_MODE, callback);
    }


    @NonNull
    public static Command setFillPattern(@NonNull ParameterGroup parameterGroup) {
        return new Command(Type.SET_FILL_PATTERN, null, parameterGroup);
    }

    @NonNull
    public static Command setShape(ShapeModel model) {
        // Args: [ShapeModel model]. The parameter is not annotated, so null is accepted and
        // stored.
        return new Command(Type.SET_SHAPE, null, model);
    }

    @NonNull
    public static Command getCurrentShapeData(Callback2<ShapeModel> callback) {
        // Casting null to Object[] makes args itself null rather than a one-element array holding
        // null. A consumer handling GET_CURRENT_SHAPE_DATA must not read args.length or index
        // args.
        return new Command(Type.GET_CURRENT_SHAPE_DATA, callback, (Object[]) null);
    }

    @NonNull
    public static Command undo() {
        return new Command(Type.UNDO, null);
    }

    @NonNull
    public static Command canUndo(@NonNull Callback2<Boolean> callback) {
        return new Command(Type.CAN_UNDO, callback);
    }

    @NonNull
    public static Command redo() {
        return new Command(Type.REDO, null);
    }

    @NonNull
    public static Command canRedo(@NonNull Callback2<Boolean> callback) {
        return new Command(Type.CAN_REDO, callback);
    }

    // The image-wide rotate and flip factories carry no args, and the ROTATE_LAYER_* and
    // FLIP_LAYER_* factories below differ from them only in Type.
    @NonNull
    public static Command rotateImageCw() {
        return new Command(Type.ROTATE_IMAGE_CW, null);
    }

    @NonNull
    public static Command rotateImageCcw() {
        return new Command(Type.ROTATE_IMAGE_CCW, null);
    }

    @NonNull
    public static Command flipImageHorizontal() {
        return new Command(Type.FLIP_IMAGE_HORIZONTAL, null);
    }

    @NonNull
    public static Command flipImageVertical() {
        return new Command(Type.FLIP_IMAGE_VERTICAL, null);
    }

    @NonNull
    public static Command rotateLayerCw() {
        return new Command(Type.ROTATE_LAYER_CW, null);
    }

    @NonNull
    public static Command rotateLayerCcw() {
        return new Command(Type.ROTATE_LAYER_CCW, null);
    }

    @NonNull
    public static Command flipLayerHorizontal() {
        return new Command(Type.FLIP_LAYER_HORIZONTAL, null);
    }

    @NonNull
    public static Command flipLayerVertical() {
        return new Command(Type.FLIP_LAYER_VERTICAL, null);
    }

    @NonNull
    public static Command applyLayerTransform() {
        return new Command(Type.APPLY_LAYER_TRANSFORM, null);
    }

    @NonNull
    public static Command applyImageEditing() {
        return new Command(Type.APPLY_IMAGE_EDITING, null);
    }

    @NonNull
    public static Command applyShapes(boolean isCurrentGroup, Callback2<Boolean> callback) {
        // Args: [Boolean isCurrentGroup]. The result comes back through a Callback2<Boolean>.
        return new Command(Type.APPLY_SHAPES, callback, isCurrentGroup);
    }

    @NonNull
    public static Command canSaveState(Callback2<Boolean> callback) {
        return new Command(Type.CAN_SAVE_STATE, callback);
    }

    @NonNull
    public static Command saveState(@NonNull Callback2<Boolean> callback) {
        return new Command(Type.SAVE_STATE, callback);
    }

    @NonNull
    public static Command saveImage(@NonNull File file, @NonNull Callback2<Bitmap.CompressFormat> callback) {
        // Args: [File file]. The callback is typed to Bitmap.CompressFormat, not to a success
        // flag.
        return new Command(Type.SAVE_IMAGE, callback, file);
    }

    @NonNull
    public static Command getResultImage(@NonNull Callback2<Bitmap> callback) {
        return new Command(Type.GET_RESULT_IMAGE, callback);
    }

    @NonNull
    public static Command removeProject(@Nullable Callback2<Void> callback) {
        return new Command(Type.REMOVE_PROJECT, callback);
    }

    @NonNull
    public static Command getLayers(@NonNull Callback2<Pair<List<LayerInfo>, BackgroundLayerInfo>> callback) {
        // The callback type nests a Pair of the layer list and the background info. The wildcard
        // field loses all of that, so the consumer's cast must match this exact type.
        return new Command(Type.GET_LAYERS, callback);
    }

    @NonNull
    public static Command getBackgroundLayer(@NonNull Callback2<BackgroundLayerInfo> callback) {
        return new Command(Type.GET_BACKGROUND_LAYER, callback);
    }

    @NonNull
    public static Command getLayerCount(@NonNull Callback2<Integer> callback) {
        return new Command(Type.GET_LAYER_COUNT, callback);
    }

    @NonNull
    public static Command getSelectedLayerPosition(@NonNull Callback2<Integer> callback) {
        return new Command(Type.GET_SELECTED_LAYER_POSITION, callback);
    }

    @NonNull
    public static Command getShapesCount(@NonNull Callback2<Integer> callback) {
        return new Command(Type.GET_SHAPES_COUNT, callback);
    }

    @NonNull
    public static Command pickColor(float x, float y, boolean takeMergedBitmap, @NonNull Callback2<Integer> callback) {
        // Args: [Float x, Float y, Boolean takeMergedBitmap]. For example, pickColor(10f, 20f,
        // true, cb) yields args {10.0f, 20.0f, true}.
        return new Command(Type.PICK_COLOR, callback, x, y, takeMergedBitmap);
    }

    @NonNull
    public static Command getLayerThumbnail(int layerIndex, @Nullable Bitmap output, Callback2<Void> callback) {
        // Args: [Integer layerIndex, Bitmap output]. The output may be null and is stored as the
        // same Bitmap reference, while the Void callback only signals completion.
        return new Command(Type.GET_LAYER_THUMBNAIL, callback, layerIndex, output);
    }

    @NonNull
    public static Command getActionsCount(Callback2<Integer> callback) {
        return new Command(Type.GET_ACTIONS_COUNT, callback);
    }

    @NonNull
    public static Command generateVideo(@Nullable VideoRecorder.RecordingCallback callback, int second, int second2, int second3) {
        // The recording callback travels inside args, not in the callback field, which stays null.
        // The args are [RecordingCallback, Integer second, Integer second2, Integer second3], and
        // slot 0 may be null.
        return new Command(Type.GENERATE_VIDEO, null, callback, second, second2, second3);
    }

    @NonNull
    public static Command generateGif(@Nullable GifOptions gifOptions) {
        // Args: [GifOptions gifOptions], which may be null. No callback is attached.
        return new Command(Type.GENERATE_GIF, null, gifOptions);
    }

    @NonNull
    public static Command cancelGifGeneration() {
        return new Command(Type.CANCEL_GIF_GENERATION, null);
    }

    @NonNull
    public static Command cancelVideoGeneration() {
        return new Command(Type.CANCEL_VIDEO_GENERATION, null);
    }

    @NonNull
    public static Command createBrushThumbnail(@NonNull Brush2 brush, @NonNull BezierCurve curve, int type, boolean dark, @NonNull Size size, Callback2<Bitmap> callback) {
        // Args: [Brush2 brush, BezierCurve curve, Integer type, Boolean dark, Size size]. The
        // Bitmap result comes back through the callback.
        return new Command(Type.CREATE_BRUSH_THUMBNAIL, callback, brush, curve, type, dark, size);
    }

    public static Command setMode(DrawingEngine.Mode mode) {
        // Args: [DrawingEngine.Mode mode]. getMode below returns the mode through a callback
        // instead.
        return new Command(Type.SET_MODE, null, mode);
    }

    public static Command getMode(Callback2<DrawingEngine.Mode> callback) {
        return new Command(Type.GET_MODE, callback);
    }

    public static Command emptyCall(@NonNull Callback2<Void> callback) {
        // Carries only the callback, with no args.
        return new Command(Type.EMPTY_CALL, callback);
    }

    public static Command getCameraZoom(@Nullable Callback2<Float> callback) {
        return new Command(Type.GET_CAMERA_ZOOM, callback);
    }

    public static Command showEyeDropper(Callback2<Integer> callback, int initialColor) {
        // The callback comes first in the parameter list, but args hold only [Integer
        // initialColor].
        return new Command(Type.SHOW_EYE_DROPPER, callback, initialColor);
    }

    public static Command dismissEyeDropper() {
        return new Command(Type.DISMISS_EYE_DROPPER, null);
    }

    public static Command getGlSharedContext(@NonNull Callback2<EGLContext> callback) {
        // Takes no args; the EGLContext comes back through the callback.
        return new Command(Type.GET_GL_SHARED_CONTEXT, callback);
    }

    public static Command getBackgroundTexture(boolean fitScreen, boolean bgSetOrDefault, int textureSize, String bgResult, @Nullable Callback2<GlTexture> callback) {
        // Args: [Boolean fitScreen, Boolean bgSetOrDefault, Integer textureSize, String bgResult],
        // in parameter order. The callback is kept separately and may be null.
        return new Command(Type.GET_BACKGROUND_TEXTURE, callback, fitScreen, bgSetOrDefault, textureSize, bgResult);
    }
}
