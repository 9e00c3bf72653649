/*
 * Wraps a GL program for smudge strokes whose shaders are read from app assets. After the window
 * size, matrix and source sampler unit are set, draw handles the vertex arrays itself, so no
 * separate setup or disable call is needed.
 */
package garteto.shader;

import static android.opengl.GLES20.GL_FLOAT;

import android.content.Context;
import android.opengl.GLES20;

import com.renlenex.draw.util.FileUtils;

import java.nio.FloatBuffer;

/** Draws smudges. */
public class SmudgeProgram extends ShaderProgram {
  public SmudgeProgram(Context context) {
    super(FileUtils.readAsset(context, "shaders/smudge_brush2/vertex_shader.glsl"),
        FileUtils.readAsset(context, "shaders/smudge_brush2/fragment_shader.glsl"));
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

  /** Set transformation matrix going to vertex shader. */
  public void setMatrix(float[] tr) {
    setUniformMatrix3("u_Matrix", tr);
  }

  public void setSourceTexture(int texture) {
    setUniform1i("u_SrcTexture", texture);
  }

  /** Draw with position and flow data. */
  public void draw(FloatBuffer fbuffer, int vertexCount) {
    // Each vertex is a position then a two-float flow value, hence the 16-byte stride and the move
    // to float 2; the arrays are enabled only around the strip draw.
    fbuffer.position(0);
    setVertexAttribute("a_Position", 2, GL_FLOAT, 16, fbuffer);
    fbuffer.position(2);
    setVertexAttribute("a_Flow", 2, GL_FLOAT, 16, fbuffer);
    enableVertexAttribute("a_Position");
    enableVertexAttribute("a_Flow");
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
    disableVertexAttribute("a_Position");
    disableVertexAttribute("a_Flow");
  }
}
