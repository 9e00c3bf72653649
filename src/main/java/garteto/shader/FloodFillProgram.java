/*
 * Loads the flood-fill animation shaders from assets and sets the uniforms that drive it: old and
 * new texture units, a start point, a maximum radius and a progress value, over the shared 16-byte
 * x,y,u,v vertex layout.
 */
package garteto.shader;

import android.content.Context;
import android.opengl.GLES20;

import com.renlenex.draw.util.FileUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class FloodFillProgram extends ShaderProgram{

    public FloodFillProgram(Context context) {
        super(FileUtils.readAsset(context, "shaders/flood_fill_animation/vertex_shader.glsl"),
              FileUtils.readAsset(context, "shaders/flood_fill_animation/fragment_shader.glsl"));
    }

    /**
     * Position is read at float 0 and the texture coordinate at float 2 of each 16-byte vertex.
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
     * Both arguments are texture unit indices that the two samplers read from.
     */
    public void setTextures(int oldTexture, int newTexture) {
        setUniform1i("u_TextureOld", oldTexture);
        setUniform1i("u_TextureNew", newTexture);
    }

    public void setStartPosition(float x, float y) {
        setUniform2f("u_StartPos", x, y);
    }

    public void setMaxRadius(float radius) {
        setUniform1f("u_MaxRadius", radius);
    }

    /**
     * Meant to be updated each frame while the fill animates; the value is passed through
     * unchanged.
     */
    public void setProgress(float progress) {
        setUniform1f("u_Progress", progress);
    }

    public void enableAttributes() {
        enableVertexAttribute("a_Position");
        enableVertexAttribute("a_TexPosition");
    }
}
