/*
 * Computes the four corners of a rectangle of given size centred on (x,y) and rotated by an angle,
 * then packs them with texture coordinates into an interleaved x,y,u,v vertex buffer. The corners
 * are kept in public PointF fields, and updateBounds derives the axis-aligned bounds from those
 * fields, not from the raw vertex arguments. The vertex buffer is allocated once and rewritten in
 * place on each call.
 */
package garteto.geometry;

import android.graphics.PointF;

import com.renlenex.draw.util.BufferFactory;
import com.renlenex.draw.util.math.MathUtils;
import com.renlenex.draw.util.math.Rectangle;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Represents a rotated rectangle with 4 vertices. Pre-allocates buffers to avoid allocating at runtime
 */
public class RotatedQuad {
    private float[] vertices = new float[4 * 4];
    // Default index buffer has a length of 6 to paint the square as two triangles.
    private short[] indices = {0, 1, 2, 2, 3, 0};
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;
    public PointF bottomLeft = new PointF();
    public PointF topLeft = new PointF();
    public PointF topRight = new PointF();
    public PointF bottomRight = new PointF();

    // Axis-aligned bounds of the quad
    private com.renlenex.draw.util.math.Rectangle bounds = new com.renlenex.draw.util.math.Rectangle();

    public RotatedQuad() {
        vertexBuffer = BufferFactory.createFloatBuffer(vertices.length);
        // The index buffer wraps the indices array instead of copying it into a direct buffer.
        indexBuffer = ShortBuffer.wrap(indices);
    }

    public void setRect(float x, float y, float width, float height, float rotation) {
        // Uses texture (0,0) at bottom-left, (0,1) at top-left, (1,1) at top-right and (1,0) at
        // bottom-right.
        setRotatedRect(x, y, width, height, rotation, 0, 0, 0, 1, 1, 1, 1, 0);
    }

    public void setRotatedRect(float x, float y, float width, float height, float angle,
                               float texPositionX1,
                               float texPositionY1,
                               float texPositionX2,
                               float texPositionY2,
                               float texPositionX3,
                               float texPositionY3,
                               float texPositionX4,
                               float texPositionY4
                               ) {

        // Corner offsets are relative to the centre, so (x,y) is the middle of the quad and not a
        // corner.
        float sx = -width / 2;
        float sy = -height / 2;
        float ex = width / 2;
        float ey = height / 2;

        // A zero angle skips the trigonometry and places the corners directly.
        if (angle != 0) {
            float cos = MathUtils.cos(angle);
            float sin = MathUtils.sin(angle);

            // Each offset is rotated with x' = cos*px - sin*py and y' = sin*px + cos*py, then
            // shifted by the centre.
            bottomLeft.x = x + (cos * sx - sin * sy);
            bottomLeft.y = y + (cos * sy + sin * sx);

            topLeft.x = x + (cos * sx - sin * ey);
            topLeft.y = y + (cos * ey + sin * sx);

            topRight.x = x + (cos * ex - sin * ey);
            topRight.y = y + (cos * ey + sin * ex);

            // The fourth corner completes the parallelogram, bottomLeft plus the top edge vector,
            // which saves one rotation.
            bottomRight.x = bottomLeft.x + (topRight.x - topLeft.x);
            bottomRight.y = bottomLeft.y + (topRight.y - topLeft.y);
        } else {
            // Example: x 100, y 50, width 20 and height 10 give bottomLeft (90,45), topLeft
            // (90,55), topRight (110,55) and bottomRight (110,45); "bottom" is the smaller y.
            bottomLeft.x = x + sx;
            bottomLeft.y = y + sy;
            topLeft.x = x + sx;
            topLeft.y = y + ey;
            topRight.x = x + ex;
            topRight.y = y + ey;
            bottomRight.x = x + ex;
            bottomRight.y = y + sy;
        }

        setVertices(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, topRight.x, topRight.y, bottomRight.x, bottomRight.y,
                texPositionX1, texPositionY1, texPositionX2, texPositionY2, texPositionX3, texPositionY3, texPositionX4, texPositionY4);
    }

    public void setVertices(float bottomLeftX, float bottomLeftY, float topLeftX, float topLeftY, float topRightX, float topRightY, float bottomRightX, float bottomRightY,
                            float texPositionX1,
                            float texPositionY1,
                            float texPositionX2,
                            float texPositionY2,
                            float texPositionX3,
                            float texPositionY3,
                            float texPositionX4,
                            float texPositionY4) {
        vertices[0] = bottomLeftX;
        vertices[1] = bottomLeftY;
        vertices[2] = texPositionX1;
        vertices[3] = texPositionY1;
        vertices[4] = topLeftX;
        vertices[5] = topLeftY;
        vertices[6] = texPositionX2;
        vertices[7] = texPositionY2;
        vertices[8] = topRightX;
        vertices[9] = topRightY;
        vertices[10] = texPositionX3;
        vertices[11] = texPositionY3;
        vertices[12] = bottomRightX;
        vertices[13] = bottomRightY;
        vertices[14] = texPositionX4;
        vertices[15] = texPositionY4;

        ((Buffer) vertexBuffer).clear();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

        // The bounds come from the PointF corner fields, so a direct call to setVertices leaves
        // them matching the corners from the last setRotatedRect, not the coordinates it was
        // given.
        updateBounds();
    }

    private void updateBounds() {
        float minX = MathUtils.min(bottomLeft.x, topLeft.x, topRight.x, bottomRight.x);
        float maxX = MathUtils.max(bottomLeft.x, topLeft.x, topRight.x, bottomRight.x);
        float minY = MathUtils.min(bottomLeft.y, topLeft.y, topRight.y, bottomRight.y);
        float maxY = MathUtils.max(bottomLeft.y, topLeft.y, topRight.y, bottomRight.y);

        // Stored as origin plus width and height, spanning the minimum and maximum of all four
        // corners on each axis.
        bounds.set(minX, minY, maxX - minX, maxY - minY);
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public ShortBuffer getIndexBuffer() {
        return indexBuffer;
    }

    public int getIndexCount() {
        return indices.length;
    }
}
