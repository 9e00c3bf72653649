/*
 * Draws a text label along a Bézier curve as a textured ribbon. The font family's display name is
 * rendered once into a bitmap texture that repeats horizontally. Each draw call samples the curve
 * and emits one cross-edge per sample, with the texture's u coordinate set from the distance
 * travelled along the path, so the text tiles end to end along the stroke. Distance and the last
 * sample stay in fields between calls until resetState clears them, so setSource must supply a
 * font before draw runs.
 */
package garteto.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.text.TextPaint;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.util.math.Rectangle;
import com.renlenex.draw.util.math.Transform;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import garteto.bf.GlWrapper;
import garteto.batch.EdgeBatch;
import garteto.text.FontFamily;
import garteto.text.ShaderProgram;
import garteto.texture.GlTexture;

public class TextBrush {

    /**
     * Fallback text used when the font's own name renders with zero width or zero height.
     */
    private static final String DEFAULT_TEXT = "Life is beautiful";

    /**
     * Its display name is the text drawn, and its "size" style sets both glyph size and ribbon
     * width.
     */
    public FontFamily texture;

    private BlendMode blendMode;
    /**
     * Travel state shared across draw calls of one stroke: the previous sample point and the
     * distance covered so far.
     */
    private float lastPointX = 0.0f;
    private float lastPointY = 0.0f;
    private float travelled = 0.0f;
    /**
     * Normal offset of the last sample, used for the opening edge of the next call.
     */
    private float textX;
    private float textY;
    private boolean flipped;

    /**
     * Through the argument order of computePositionAndTangent, tangentBuffer receives the position
     * and normalBuffer the tangent.
     */
    private float[] tangentBuffer = new float[2];
    private float[] normalBuffer = new float[2];

    private EdgeBatch textMesh = new EdgeBatch();
    private ShaderProgram textProgram;
    private Transform textMatrixBuffer = new Transform();

    private Rectangle strokeBounds;
    private Rectangle segmentBounds;
    protected FloatColor engineColor;

    /**
     * Texture holding the rendered text bitmap.
     */
    private GlTexture textShader;

    public TextBrush(Context context) {
        textProgram = new ShaderProgram(context, "shaders/text/vertex_shader.glsl", "shaders/text/fragment_shader.glsl");
        strokeBounds = new Rectangle();
        segmentBounds = new Rectangle();
        engineColor = new FloatColor( 0f, 0f, 0f, 1f);
    }

    /**
     * Rebuilds the text texture straight away from the new font.
     */
    public void setSource(FontFamily texture, Context context) {
        this.texture = texture;
        createTexture(context);
    }

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    /**
     * The previous texture is released first. The wrap repeats along u so the text tiles along the
     * stroke and clamps across it.
     */
    public void createTexture(Context context) {
        if (textShader != null) textShader.release();
        textShader = renderTextBitmap(texture.getDisplayName(), texture.getStyleValue("size"), texture.getTypeface(context));
        textShader.setWrap(GLES20.GL_REPEAT, GLES20.GL_CLAMP_TO_EDGE);
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public FontFamily getSource() {
        return texture;
    }

    public void setColor(int color) {
        engineColor.setArgb(color);
    }

    /**
     * Call between strokes so the next one starts at u 0 from a fresh point.
     */
    public void resetState() {
        travelled = 0.0f;

        lastPointX = 0.0f;
        lastPointY = 0.0f;

        textX = 0.0f;
        textY = 0.0f;
    }

    /**
     * Emits text-ribbon edges for the span up to toPath, starting at the curve's saved offset,
     * renders them and returns the bounds. Nothing is drawn when the name is null or the curve has
     * no length.
     */
    public Rectangle draw(BezierCurve curve, float fromPath, float toPath,
            int viewportWidth, int viewportHeight) {

        float textSize = texture.getStyleValue("size");
        if (texture.getDisplayName() != null && curve.getLength() > 0) {

            boolean firstSegment = true;
            // Step along the path: size 50 gives max(1, 0.5) = 1 unit, size 300 gives 3.
            float delta = Math.max(1f, textSize * 0.01f);
            float tt = curve.getOffset();
            // index counts steps from fromPath and only selects the first-sample and opening-edge
            // cases; tt itself starts at the saved offset.
            float index = (int) Math.ceil(fromPath / delta);

            while (tt < toPath) {

                // get slope of segment
                curve.computePositionAndTangent(tangentBuffer, normalBuffer, tt);
                // Tangent angle plus 90°, so dx and dy below point along the normal.
                float slope = 90f + (float) Math.toDegrees(Math.atan2(normalBuffer[1], normalBuffer[0]));

                // compute normal to path
                float brushWidth = textSize;
                float normalX = tangentBuffer[0];
                float normalY = tangentBuffer[1];

                float dy = (float) Math.sin(Math.toRadians(slope)) * brushWidth / 2f;
                float dx = (float) Math.cos(Math.toRadians(slope)) * brushWidth / 2f;

                // texture coordinates follow the distance travelled along the path
                float nextTravelled = travelled + (float) Math.hypot(normalX - lastPointX, normalY - lastPointY);
                float v0 = travelled / textShader.width;
                float v1 = nextTravelled / textShader.width;

                // At index 0 only the start point is recorded. tt is not advanced, so the index 1
                // pass samples the same point with no added distance.
                if (index == 0f) {
                    lastPointX = normalX;
                    lastPointY = normalY;
                } else {
                    // Continuing case: one edge at the new sample, with v 1 on the +normal side
                    // and 0 on the other.
                    if (!firstSegment && index != 1) {
                        textMesh.addEdge(normalX + dx, normalY + dy,
                                normalX - dx, normalY - dy,
                                v1, 1, v1, 0);
                        computeSegmentBounds(normalX, normalY, dy, dx, segmentBounds);
                    } else {
                        float halfWidthX;
                        float halfWidthY;
                        // Opening case. It uses the current offsets at index 1 and otherwise the
                        // offsets left by the previous call, then places an edge at the previous
                        // point before the new one.
                        if (index != 1) {
                            halfWidthY = textY;
                            halfWidthX = textX;
                        } else {
                            halfWidthX = dx;
                            halfWidthY = dy;
                        }
                        textMesh.addEdge(lastPointX + halfWidthX, lastPointY + halfWidthY,
                                lastPointX - halfWidthX, lastPointY - halfWidthY,
                                v0, 1, v0, 0);
                        textMesh.addEdge(normalX + dx, normalY + dy,
                                normalX - dx, normalY - dy,
                                v1, 1, v1, 0);

                        // This overwrites strokeBounds with the opening edge's box, restarting the
                        // bounds for this call.
                        computeSegmentBounds(lastPointX, lastPointY, halfWidthY, halfWidthX, strokeBounds);
                        computeSegmentBounds(normalX, normalY, dy, dx, segmentBounds);
                    }
                    strokeBounds.merge(segmentBounds);

                    lastPointX = normalX;
                    lastPointY = normalY;
                    textY = dy;
                    textX = dx;

                    firstSegment = false;
                    travelled = nextTravelled;
                    tt += delta;
                }
                index++;
            }
            // The offset is saved so the next call resumes at the first unsampled point.
            curve.setOffset(tt);

            renderText(viewportWidth, viewportHeight);

            GLES20.glDisable(GLES20.GL_BLEND);
        }
        return strokeBounds;
    }

    /**
     * Uses the set blend mode, or BRUSH_DRAW when none is set. It draws the batched edges with the
     * text texture and colour in a pixel-space ortho projection, then empties the batch.
     */
    private void renderText(int viewportWidth, int viewportHeight) {

        (blendMode != null ? blendMode : BlendMode.BRUSH_DRAW).applyBlendFunc();
        GlWrapper.viewport(0, 0, viewportWidth, viewportHeight);
        textMatrixBuffer.setOrtho(0, 0, viewportWidth, viewportHeight);
        textProgram.use();
        textProgram.setMatrix(textMatrixBuffer.getValues());
        textProgram.setColor(engineColor);
        textProgram.draw(textMesh.getBuffer(), textShader, textMesh.getVertexCount());
        textMesh.clear();
    }

    /**
     * Same box as centre ± offset, with min/max because the offsets can be negative.
     */
    private void computeSegmentBounds(float centerX, float centerY, float offsetY, float offsetX, Rectangle bounds) {
        float boundsX = Math.min(centerX - offsetX, centerX + offsetX);
        float boundsRight = Math.max(centerX - offsetX, centerX + offsetX);
        float boundsY = Math.min(centerY - offsetY, centerY + offsetY);
        float boundsBottom = Math.max(centerY - offsetY, centerY + offsetY);
        bounds.set(boundsX, boundsY, boundsRight - boundsX, boundsBottom - boundsY);
    }

    /**
     * A space is appended so tiled copies are spaced apart. If the text measures zero width or
     * zero ink height, the fallback text is rendered instead. The bitmap is the advance width wide
     * and the ink height tall.
     */
    private static GlTexture renderTextBitmap(String text, float textSize, Typeface typeface) {
        text += " ";

        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(typeface);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);

        Rect bounds = new Rect();
        int textWidth = (int) textPaint.measureText(text, 0, text.length());
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        String displayText = text;
        if (textWidth == 0 || bounds.height() == 0) {
            displayText = DEFAULT_TEXT;
            textWidth = (int) textPaint.measureText(DEFAULT_TEXT, 0, DEFAULT_TEXT.length());
            textPaint.getTextBounds(DEFAULT_TEXT, 0, DEFAULT_TEXT.length(), bounds);
        }

        Bitmap cachedNativeText = Bitmap.createBitmap(textWidth, bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas texCache = new Canvas(cachedNativeText);
        // Drawing at -left, -top puts the ink box's corner at the origin: a bounds top of -30
        // places the baseline at y 30.
        texCache.drawText(displayText, -bounds.left, -bounds.top, textPaint);

        return GlTexture.fromBitmap(cachedNativeText);
    }

    /**
     * Frees the text texture; setSource or createTexture must run before the next draw.
     */
    public void release() {
        if (textShader != null) {
            textShader.release();
            textShader = null;
        }
    }

}
