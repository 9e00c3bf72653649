/*
 * Keeps a textured rectangle as four interleaved x,y,u,v vertices in one reused FloatBuffer,
 * alongside a fixed two-triangle index buffer. setQuad takes edges and explicit texture
 * coordinates, setRect takes origin and size with the full 0..1 texture, and both write through
 * setVertices. The 16-byte vertex stride matches the programs that read position at float 0 and
 * texture position at float 2.
 */
package garteto.geometry;

import com.renlenex.draw.util.BufferFactory;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class RectQuad {
    private float[] vertices = new float[4 * 4];

    //Initialize rectangle indices
    private short[] indices = {0, 1, 2, 2, 3, 0};

    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;

    public RectQuad() {
        vertexBuffer = BufferFactory.createFloatBuffer(vertices.length);
        indexBuffer = BufferFactory.createShortBuffer(indices.length);
        ((Buffer) indexBuffer.put(indices)).position(0);
    }

    /**
     * Takes right and bottom edges rather than width and height; u1,v1 pair with the left,top
     * corner and u2,v2 with the right,bottom corner.
     */
    public void setQuad(float left, float top, float right, float bottom, float u1, float v1, float u2, float v2) {
        setVertices(
                left, top, left, bottom, right, bottom, right, top,
                u1, v1, u1, v2, u2, v2, u2, v1
        );
    }

    /**
     * The left,top corner gets texture (0,0) and the opposite corner (1,1), so the whole texture
     * stretches over the rectangle.
     */
    public void setRect(float left, float top, float width, float height) {
        setVertices(
                left, top,
                left, top + height,
                left + width, top + height,
                left + width, top,

                0, 0,
                0, 1,
                1, 1,
                1, 0);
    }

    public void setVertices(
            float x1, float y1,
            float x2, float y2,
            float x3, float y3,
            float x4, float y4,

            float u1, float v1,
            float u2, float v2,
            float u3, float v3,
            float u4, float v4) {
        // Each vertex occupies four consecutive floats, position then texture coordinate.
        vertices[0] = x1;
        vertices[1] = y1;
        vertices[2] = u1;
        vertices[3] = v1;
        vertices[4] = x2;
        vertices[5] = y2;
        vertices[6] = u2;
        vertices[7] = v2;
        vertices[8] = x3;
        vertices[9] = y3;
        vertices[10] = u3;
        vertices[11] = v3;
        vertices[12] = x4;
        vertices[13] = y4;
        vertices[14] = u4;
        vertices[15] = v4;

        ((Buffer) vertexBuffer).clear();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);
    }

    public int getIndexCount() {
        return indices.length;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public ShortBuffer getIndexBuffer() {
        return indexBuffer;
    }
}
