/*
 * Appends edges of four points each into a growing FloatBuffer that callers read directly. The
 * buffer is left at position 0 between calls, and clear only resets the count, so later edges
 * overwrite old data.
 */
package garteto.batch;

import com.renlenex.draw.util.BufferFactory;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class EdgeBatch {
    private FloatBuffer buffer;
    private float[] coords = new float[8];
    private int count = 0;


    public EdgeBatch() {
        buffer = BufferFactory.createFloatBuffer(coords.length * 100);
    }

    public void addEdge(float x1, float y1, float x2, float y2,
                        float x3, float y3, float x4, float y4) {
        ensureCapacity();
        // the second and third points are stored swapped
        coords[0] = x1;
        coords[1] = y1;
        coords[2] = x3;
        coords[3] = y3;
        coords[4] = x2;
        coords[5] = y2;
        coords[6] = x4;
        coords[7] = y4;
        ((Buffer) buffer).position(count * coords.length);
        buffer.put(coords);
        ((Buffer) buffer).position(0);
        ++count;
    }

    public FloatBuffer getBuffer() {
        return buffer;
    }

    public int getVertexCount() {
        return count * 2;
    }

    public void clear() {
        count = 0;
    }

    private void ensureCapacity() {
        // vertex buffer capacity
        if ((count + 1) * coords.length > buffer.limit()) {
            final FloatBuffer old = buffer;
            // old sits at position 0, so put copies all of it up to its limit; at 100 edges the
            // 800-float buffer becomes 1600 with the first 800 floats kept.
            buffer = BufferFactory.createFloatBuffer(buffer.limit() * 2);
            buffer.put(old);
        }

    }
}
