/*
 * Paints a smudge ribbon along a Bézier curve. Each call samples the curve every 3 units and turns
 * each sample into a cross-line of brush width laid along the normal, with consecutive lines
 * joined into a strip. The area covered by the strip is first copied out of the destination
 * texture into a scratch texture. The strip is then drawn back into the destination with the
 * smudge program, which reads from that copy. The previous sample's centre and half-width stay in
 * fields between calls, so a stroke that arrives in pieces stays one connected ribbon.
 */
package garteto.brush;

import android.content.Context;
import android.opengl.GLES20;

import com.renlenex.draw.util.math.MatrixTransform;
import com.renlenex.draw.util.math.Rectangle;
import com.renlenex.draw.util.math.Transform;
import com.renlenex.draw.util.math.bezier.BezierCurve;

import java.nio.FloatBuffer;

import garteto.framebuffer.Framebuffer;
import garteto.geometry.RectQuad;
import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.batch.LineBatch;
import garteto.shader.AlphaTextureProgram;
import garteto.shader.SmudgeProgram;
import garteto.texture.GlTexture;

public class RibbonBrush extends Brush {

    /**
     * Centre of the previous sample. It outlives a call, so the first segment of the next call
     * starts where the last call ended.
     */
    private float             lastX                 = 0.0f;
    private float             lastY                 = 0.0f;

    private float[]           position              = new float[2];
    private float[]           tangent               = new float[2];

    /**
     * Ends of the last cross-line emitted: left is the centre plus the normal offset, right is the
     * centre minus it. The next segment's line starts from these.
     */
    private float             leftX;
    private float             leftY;
    private float             rightX;
    private float             rightY;

    /**
     * Normal offset of the last sample. It is used for the opening cross-line when a call starts
     * after the path's second sample.
     */
    private float             prevHalfWidthX;
    private float             prevHalfWidthY;

    private AlphaTextureProgram  ribbonMesh        = new AlphaTextureProgram();
    private RectQuad           ribbonPaint        = new RectQuad();
    private SmudgeProgram      ribbonShader;
    private LineBatch          ribbonVertices     = new LineBatch();
    private Transform           transform          = new Transform();
    private GlTexture           ribbonTexture;

    /**
     * strokeBounds collects the area touched in one call and is what the call returns;
     * segmentBounds holds one sample's box as scratch.
     */
    private Rectangle              strokeBounds       = new Rectangle();
    private Rectangle              segmentBounds      = new Rectangle();

    public RibbonBrush(Brush2 settings) {
        super(settings);
    }

    /**
     * Builds the smudge program and recreates the alpha-texture program if release nulled it, so
     * attach must run again after release before anything is drawn.
     */
    @Override
    public void attach(Context context) {
        ribbonShader = new SmudgeProgram(context);
        if (ribbonMesh == null) {
            ribbonMesh = new AlphaTextureProgram();
        }
    }

    /**
     * Builds the ribbon mesh for the path span between minError and maxError, renders it into
     * destTexture and returns the touched area. The scratch texture is created at the first call's
     * bbox size and kept from then on.
     */
    @Override
    public Rectangle computeBounds(GlTexture destTexture, GlTexture lastTexture, BezierCurve curve, float minError, float maxError,
            int bboxWidth, int bboxHeight, float brushRotation, MatrixTransform transformInfo) {
        transform.setOrtho(0, 0, bboxWidth, bboxHeight);
        if (ribbonTexture == null) {
            ribbonTexture = GlTexture.createEmpty(bboxWidth, bboxHeight);
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        float brushSize = settings.getFloatScaled("size", 0, 100);
        GlWrapper.viewport(0, 0, bboxWidth, bboxHeight);

        if (curve.getLength() > 0) {
            // index counts 3-unit steps from the path's start. With minError 7 and maxError 16 it
            // begins at ceil(7/3)=3 and samples tt 9, 12 and 15. segment counts the samples this
            // call has turned into geometry.
            int segment = 0;
            // samples are taken every 3 units along the path
            for (float index = (int) Math.ceil((minError) / 3f); index * 3f < maxError; index++) {
                float tt = index * 3f;

                // get slope of segment
                curve.computePositionAndTangent(position, tangent, tt);
                float slope = (float) Math.toDegrees(Math.atan2(tangent[1], tangent[0]));

                // offsets along the normal to the path
                float brushWidth = brushSize;
                float normalX = position[0];
                float normalY = position[1];

                // The half-width, rotated 90° from the tangent. For a rightward tangent (slope 0)
                // and size 20, dx is 0 and dy is 10, so the edges sit 10 above and below the
                // centre.
                float dy = (float) Math.sin(Math.toRadians(90f + slope)) * brushWidth / 2f;
                float dx = (float) Math.cos(Math.toRadians(90f + slope)) * brushWidth / 2f;

                // Sample 0 has no predecessor, so it only records the start point and adds no
                // geometry.
                if (index == 0) {
                    lastX = normalX;
                    lastY = normalY;
                } else {
                    // Continuing case: this call has already emitted a segment, so one new
                    // cross-line is added from the saved edge ends.
                    if (segment != 0 && index != 1) {
                        float newLeftX = normalX + dx;
                        float newLeftY = normalY + dy;
                        float newRightX = normalX - dx;
                        float newRightY = normalY - dy;

                        // Each line carries its two ends and, for each end, the vector from the
                        // new edge point back to the previous one.
                        ribbonVertices.addLine(leftX, leftY, rightX, rightY,
                                               leftX - newLeftX, leftY - newLeftY,
                                               rightX - newRightX, rightY - newRightY);

                        // Stored before merging, so the bounds cover the new edge ends.
                        leftX =  newLeftX;
                        leftY =  newLeftY;
                        rightX = newRightX;
                        rightY = newRightY;

                        computeSegmentBounds(normalX, normalY, dy, dx, segmentBounds);
                        strokeBounds.merge(leftX, leftY);
                        strokeBounds.merge(rightX, rightY);
                    } else {
                        // Opening case, taken at index 1 or at the first sample of a later call.
                        // An extra cross-line is laid at the previous centre. It uses the current
                        // offsets at index 1 and otherwise the offsets saved by the previous call.
                        float halfWidthX;
                        float halfWidthY;
                        if (index != 1) {
                            halfWidthY = prevHalfWidthY;
                            halfWidthX = prevHalfWidthX;
                        } else {
                            halfWidthX = dx;
                            halfWidthY = dy;
                        }
                        leftX =  normalX + dx;
                        leftY =  normalY + dy;
                        rightX = normalX - dx;
                        rightY = normalY - dy;

                        // The opening line has zero back-vectors because nothing precedes it.
                        ribbonVertices.addLine(lastX + halfWidthX, lastY + halfWidthY,
                                               lastX - halfWidthX, lastY - halfWidthY,
                                               0, 0, 0, 0);
                        ribbonVertices.addLine(leftX, leftY, rightX, rightY,
                                               lastX + halfWidthX - leftX, lastY + halfWidthY - leftY,
                                               lastX - halfWidthX - rightX, lastY - halfWidthY - rightY);

                        // This overwrites strokeBounds with the opening line's box, so the bounds
                        // restart at each call's first segment.
                        computeSegmentBounds(lastX, lastY, halfWidthY, halfWidthX, strokeBounds);
                        computeSegmentBounds(normalX, normalY, dy, dx, segmentBounds);
                        strokeBounds.merge(segmentBounds);
                    }
                    lastX = normalX;
                    lastY = normalY;

                    // Kept for the opening line of the next call.
                    prevHalfWidthY = dy;
                    prevHalfWidthX = dx;

                    segment++;
                }
            }

            // Redraw stroke
            float boundsX = strokeBounds.getX();
            float boundsY = strokeBounds.getY();
            float boundsRight = boundsX + strokeBounds.getWidth();
            float boundsBottom = boundsY + strokeBounds.getHeight();
            ribbonPaint.setQuad(boundsX, boundsY,
                                boundsRight, boundsBottom,
                                boundsX / bboxWidth, boundsY / bboxHeight,
                                boundsRight / bboxWidth, boundsBottom / bboxHeight);

            renderRibbon(destTexture, bboxWidth, bboxHeight);

            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // The offset moves to maxError even when the curve has no length and nothing was drawn.
        curve.setOffset(maxError);
        return strokeBounds;
    }

    /**
     * Works in two passes. First the destination region is copied into the scratch texture through
     * the quad; then the ribbon mesh is drawn into the destination, sampling that copy. The order
     * keeps the smudge reading a snapshot instead of the texture it is writing to. The mesh is
     * emptied afterwards for the next call.
     */
    private void renderRibbon (GlTexture destTexture, int bboxWidth, int bboxHeight) {
        Framebuffer framebuffer = ThreadContexts.getFramebufferState();
        framebuffer.attachTexture(ribbonTexture);
        destTexture.activate();

        ribbonMesh.use();
        ribbonMesh.setTexture(0);
        ribbonMesh.setVertexBuffer(ribbonPaint.getVertexBuffer());
        ribbonMesh.setOpacity(1.0f);
        ribbonMesh.setMatrix(transform.getValues());
        ribbonMesh.drawElements(ribbonPaint.getIndexCount(), ribbonPaint.getIndexBuffer());
        ribbonMesh.disableAttributes();

        framebuffer.attachTexture(destTexture);

        ribbonTexture.activate();
        FloatBuffer vertexBuffer = ribbonVertices.getBuffer();
        ribbonShader.use();
        ribbonShader.setMatrix(transform.getValues());
        ribbonShader.setSourceTexture(0);
        ribbonShader.setWindowSize(bboxWidth, bboxHeight);
        ribbonShader.draw(vertexBuffer, ribbonVertices.getCount());
        ribbonVertices.clear();
    }

    /**
     * Axis-aligned box of centre ± offset. min/max are needed because the offsets turn negative
     * with the slope: centre (10,10), offsetX -3, offsetY 4 gives x 7..13 and y 6..14, set as (7,
     * 6, 6, 8).
     */
    private void computeSegmentBounds(float centerX, float centerY, float offsetY, float offsetX, Rectangle bounds) {
        float boundsX = Math.min(centerX - offsetX, centerX + offsetX);
        float boundsRight = Math.max(centerX - offsetX, centerX + offsetX);
        float boundsY = Math.min(centerY - offsetY, centerY + offsetY);
        float boundsBottom = Math.max(centerY - offsetY, centerY + offsetY);
        bounds.set(boundsX, boundsY, boundsRight - boundsX, boundsBottom - boundsY);
    }

    /**
     * Nulls each resource, so the next computeBounds recreates the scratch texture and the next
     * attach recreates the programs.
     */
    @Override
    public void release() {
        if (ribbonTexture != null) {
            ribbonTexture.release();
            ribbonTexture = null;
        }
        if (ribbonMesh != null) {
            ribbonMesh.delete();
            ribbonMesh = null;
        }
        if (ribbonShader != null) {
            ribbonShader.delete();
            ribbonShader = null;
        }
    }

    @Override
    public void recycle() {}
}
