/*
 * Wraps a GL program, read from app assets, that combines a source and a destination texture
 * through a mask texture. Callers set vertices, window size, matrix and the three sampler units,
 * draw, then disable both attributes.
 */
package garteto.shader;

import static android.opengl.GLES20.GL_FLOAT;

import android.content.Context;

import com.renlenex.draw.util.FileUtils;

import java.nio.FloatBuffer;

/** Draws source and destination textures through a mask texture. */
public class TextureMaskProgram extends ShaderProgram {
  public TextureMaskProgram(Context context) {
    super(FileUtils.readAsset(context, "shaders/texture_mask/vertex_shader.glsl"),
        FileUtils.readAsset(context, "shaders/texture_mask/fragment_shader.glsl"));
  }

  /**
   * Interleaved x, y, u, v floats: the 16-byte stride covers one vertex and float 2 is where
   * texture coordinates begin.
   */
  public void setVertexBuffer(FloatBuffer vboData) {
    vboData.position(0);
    setVertexAttribute("a_Position", 2, GL_FLOAT, 16, vboData);
    vboData.position(2);
    setVertexAttribute("a_TexPosition", 2, GL_FLOAT, 16, vboData);
  }

  /**
   * Set window dimensions.
   *
   * @param width  window width
   * @param height window height
   */
  public void setWindowSize(float width, float height) {
    setUniform2f("u_WindowSize", width, height);
  }

  public void setMatrix(float[] tr) {
    setUniformMatrix3("u_Matrix", tr);
  }


  /**
   * Each argument is written to a sampler uniform, so it is a texture unit index, not a texture
   * id.
   */
  public void setTextures(int textureSrc, int textureDst, int maskTexture) {
    setUniform1i("u_SrcTexture", textureSrc);
    setUniform1i("u_DstTexture", textureDst);
    setUniform1i("u_MaskTexture", maskTexture);
  }

  public void disableAttributes() {
    disableVertexAttribute("a_Position");
    disableVertexAttribute("a_TexPosition");
  }
}
