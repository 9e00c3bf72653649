/*
 * Wraps a GL program for lines whose shader sources are read from app assets, so the constructor
 * needs a Context and the GLSL text lives outside this class.
 */
package garteto.shader;

import static android.opengl.GLES20.GL_FLOAT;

import android.content.Context;

import com.renlenex.draw.util.FileUtils;

import java.nio.FloatBuffer;

/** Draws lines. */
public class LineProgram extends ShaderProgram {
  public LineProgram(final Context context) {
    super(FileUtils.readAsset(context, "shaders/line_program/vertex_shader.glsl"),
        FileUtils.readAsset(context, "shaders/line_program/fragment_shader.glsl"));
  }

  /**
   * Vertices are bare x, y pairs, so the stride is 8 bytes and only a_Position is fed.
   */
  public void setVertexBuffer(FloatBuffer vboData) {
    vboData.position(0);
    setVertexAttribute("a_Position", 2, GL_FLOAT, 8, vboData);
  }

  public void setRectSize(float wid, float hei) {
    setUniform1f("u_RectWidth", wid);
    setUniform1f("u_RectHeight", hei);
  }

  public void setMatrix(float[] tr) {
    setUniformMatrix3("u_Matrix", tr);
  }

  public void setOpacity(float alpha) {
    setUniform1f("u_Opacity", alpha);
  }

  public void setColor(float[] color) {
    setUniformFloats("u_Color", 1, color, 0);
  }

  public void disableAttributes() {
    disableVertexAttribute("a_Position");
  }
}
