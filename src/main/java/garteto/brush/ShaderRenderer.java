/*
 * Wraps one StrokeProgram built from the given vertex and fragment shader sources. setMatrix
 * uploads the 3x3 u_Matrix uniform, draw renders indexed geometry through a mask texture, and
 * release deletes the program.
 */
package garteto.brush;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import garteto.shader.StrokeProgram;
import garteto.texture.GlTexture;

public class ShaderRenderer {

    private StrokeProgram shader;

    public ShaderRenderer(Context context, String vertShader, String fragShader) {
        shader = new StrokeProgram(context, vertShader, fragShader);
    }

    public void setMatrix(float[] matrix) {
        shader.setUniformMatrix3("u_Matrix", matrix);
    }

    public void use() {
        shader.use();
    }

    public void release() {
        shader.delete();
    }

    /**
     * Binds the mask to texture unit 0 with smoothing off before the program draws indicesCount
     * indices from tries.
     */
    public void draw(FloatBuffer vertex, ShortBuffer tries, int indicesCount, GlTexture mask) {
        mask.bind(GLES20.GL_TEXTURE0);
        mask.setSmooth(false);

        shader.use();
        shader.setVertexPointers(vertex);
        shader.enableAttributes();
        shader.drawElements(indicesCount, tries);
    }

}
