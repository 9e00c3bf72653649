/*
 * Packs lines of four points each into a float array, with the second and third points swapped.
 * getBuffer copies the used part into a FloatBuffer on request.
 */
package garteto.batch;

import com.renlenex.draw.util.BufferFactory;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class LineBatch {
    private FloatBuffer buffer;
    private float[] coords = new float[400];
    private int count = 0;


    public LineBatch() {
        super();
        buffer = BufferFactory.createFloatBuffer(coords.length);
    }

    public void addLine(float x1, float y1, float x2, float y2,
                        float x3, float y3, float x4, float y4) {
        ensureCapacity();
        // count rises by 2 per line and each unit is four floats, so line n starts at float 8n;
        // getCount therefore reports twice the number of lines.
        final int i = count * 4;
        // the second and third points are stored swapped
        coords[i] = x1;
        coords[i + 1] = y1;
        coords[i + 2] = x3;
        coords[i + 3] = y3;
        coords[i + 4] = x2;
        coords[i + 5] = y2;
        coords[i + 6] = x4;
        coords[i + 7] = y4;

        count += 2;
    }

    public FloatBuffer getBuffer() {
        if (buffer == null || buffer.limit() < coords.length) {
            buffer = BufferFactory.createFloatBuffer(coords.length);
        }
        ((Buffer) buffer).position(0);
        // Copies count × 4 floats, eight per line, then rewinds; the buffer is rebuilt only after
        // coords has grown.
        buffer.put(coords, 0, count * 4);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    public int getCount() {
        return count;
    }

    public void clear() {
        count = 0;
    }

    private void ensureCapacity() {
        // vertex buffer capacity
        if ((count + 2) * 4 > coords.length) {
            final float[] old = coords;
            coords = new float[coords.length * 2];
            System.arraycopy(old, 0, coords, 0, old.length);
        }

    }
}
