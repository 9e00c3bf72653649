/*
 * Loads a blur-brush shader pair from app assets and binds an interleaved position and
 * texture-coordinate vertex layout plus a transform matrix and one texture unit.
 */
package garteto.shader;

import android.content.Context;
import android.opengl.GLES20;

import com.renlenex.draw.util.FileUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class BlurBrushProgram extends ShaderProgram {

    public BlurBrushProgram(Context context) {
        super(FileUtils.readAsset(context, "shaders/gaussian_blur_brush/vertex_shader.glsl"),
                FileUtils.readAsset(context, "shaders/gaussian_blur_brush/fragment_shader.glsl"));
    }

    /**
     * Uses the 16-byte x,y,u,v layout: position at float 0, texture coordinate at float 2.
     */
    public void setVertexPointers(FloatBuffer vertexBuffer) {
        ((Buffer) vertexBuffer).position(0);
        setVertexAttribute(
                "a_Position",
                2,
                GLES20.GL_FLOAT,
                16,
                vertexBuffer);

        ((Buffer) vertexBuffer).position(2);
        setVertexAttribute(
                "a_TexPosition",
                2,
                GLES20.GL_FLOAT,
                16,
                vertexBuffer);
    }

    public void setMatrix(float[] matrix) {
        setUniformMatrix3("u_Matrix", matrix);
    }

    /**
     * Takes a texture unit index for the sampler uniform.
     */
    public void setTexture(int texture2D) {
        setUniform1i("u_Texture2D", texture2D);
    }

    /**
     * The attributes are enabled inside setVertexAttribute when pointers are set, so this turns
     * them back off after drawing.
     */
    public void disableAttributes() {
        disableVertexAttribute("a_Position");
        disableVertexAttribute("a_TexPosition");
    }
}
