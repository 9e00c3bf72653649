/*
 * Loads a stroke shader pair from caller-given asset paths and maps an interleaved 28-byte stroke
 * vertex onto five attributes: position, packed colour, texture position, width and height.
 */
package garteto.shader;

import android.content.Context;
import android.opengl.GLES20;

import com.renlenex.draw.util.FileUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class StrokeProgram extends ShaderProgram {
    public StrokeProgram(Context context, String vertexShaderPath, String fragmentShaderPath) {
        super(FileUtils.readAsset(context, vertexShaderPath), FileUtils.readAsset(context, fragmentShaderPath));
    }

    public void setVertexPointers(FloatBuffer vertexBuffer) {
        // Vertex layout, 28 bytes per vertex: position (2 floats), color (4 bytes),
        // tex position (2 floats), width (1 float), height (1 float)
        ((Buffer) vertexBuffer).position(0);
        // Buffer positions count floats, so 0, 2, 3, 5 and 6 fall at byte offsets 0, 8, 12, 20 and
        // 24 of each 28-byte vertex.
        setVertexAttribute(
                "a_Position",
                2,
                GLES20.GL_FLOAT,
                28,
                vertexBuffer);
        ((Buffer) vertexBuffer).position(2);
        // The colour is four unsigned bytes packed into the float slot at index 2, read raw
        // through the same buffer.
        setVertexAttribute(
                "a_Color",
                4,
                GLES20.GL_UNSIGNED_BYTE,
                true, // [0..255] to [0..1]
                28,
                vertexBuffer);
        ((Buffer) vertexBuffer).position(3);
        setVertexAttribute(
                "a_TexPosition",
                2,
                GLES20.GL_FLOAT,
                28,
                vertexBuffer);
        ((Buffer) vertexBuffer).position(5);
        setVertexAttribute(
                "a_Width",
                1,
                GLES20.GL_FLOAT,
                28,
                vertexBuffer);
        ((Buffer) vertexBuffer).position(6);
        setVertexAttribute(
                "a_Height",
                1,
                GLES20.GL_FLOAT,
                28,
                vertexBuffer);
        ((Buffer) vertexBuffer).position(7);
    }

    /**
     * Enables position, colour and texture position; setVertexPointers already enables all five
     * when it sets their pointers.
     */
    public void enableAttributes(){
        enableVertexAttribute("a_Position");
        enableVertexAttribute("a_Color");
        enableVertexAttribute("a_TexPosition");
    }
}
