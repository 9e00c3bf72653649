/*
 * Builds a solid axis-aligned rectangle as four x,y corners in a reusable direct FloatBuffer, plus
 * a fixed six-entry index buffer that draws it as two triangles.
 */
package garteto.geometry;

import com.renlenex.draw.util.BufferFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class FillRect {

    private float left, top,width,height;

    // x, y for each of the four corners
    private float[] vertices = new float[2 * 4];

    //Initialize rectangle indices
    private short[] indices = {0, 1, 2, 2, 3, 0};

    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;

    public FillRect() {
        vertexBuffer = BufferFactory.createFloatBuffer(vertices.length);
        // The index buffer is direct and native-ordered at 2 bytes per short, so it can be handed
        // to GL draw calls.
        indexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) indexBuffer.put(indices)).position(0);
    }

    public void setRect(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // Corners go in the order (left,top), (left,maxY), (maxX,maxY), (maxX,top), which the
        // indices 0,1,2 and 2,3,0 split into two triangles; for example, left 10, top 20, width 30
        // and height 40 give maxX 40 and maxY 60.
        float maxX = left + width;
        float maxY = top + height;
        vertices[0] = left;
        vertices[1] = top;
        vertices[2] = left;
        vertices[3] = maxY;
        vertices[4] = maxX;
        vertices[5] = maxY;
        vertices[6] = maxX;
        vertices[7] = top;
        ((Buffer) vertexBuffer).clear();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);
    }

    public int getIndexCount(){
        return indices.length;
    }

    public FloatBuffer getVertexBuffer(){
        return vertexBuffer;
    }

    public ShortBuffer getIndexBuffer(){
        return indexBuffer;
    }
}
