/*
 * Wraps a GL program that draws a textured quad placed by a 3x3 matrix and multiplies the sampled
 * color and its alpha by one opacity value. A caller uses the program, feeds interleaved vertices
 * with setVertexBuffer, sets the matrix, sampler unit and opacity, draws, then calls
 * disableAttributes.
 */
package garteto.shader;

import static android.opengl.GLES20.GL_FLOAT;

import java.nio.FloatBuffer;

/** Draws texture with alpha-channel data. */
public class AlphaTextureProgram extends ShaderProgram {
  public AlphaTextureProgram() {
    super(
        "attribute vec2 a_Position;" +
            "attribute vec2 a_TexPosition;" +
            "varying vec2 v_TexPosition;" +
            "uniform mat3 u_Matrix;" +
            "void main() {" +
            "   v_TexPosition = a_TexPosition;" +
            "   gl_Position = vec4(u_Matrix * vec3(a_Position, 1.0), 1.0);" +
            "}",
        "precision highp float;" +
            "varying vec2 v_TexPosition;" +
            "uniform sampler2D u_Texture2D;" +
            "uniform float u_Opacity;" +
            "void main() {" +
            "\tvec4 color = texture2D(u_Texture2D, v_TexPosition);" +
            "\tfloat a = color.a * u_Opacity;" +
            "\tvec3 rgb = color.rgb * u_Opacity;" +
            "\tgl_FragColor = vec4(rgb, a);" +
            "}");
  }

  /**
   * Each vertex is four floats (x, y, u, v), hence the 16-byte stride; the buffer is moved to
   * float 2 so texture coordinates start after the position.
   */
  public void setVertexBuffer(FloatBuffer vboData) {
    vboData.position(0);
    setVertexAttribute("a_Position", 2, GL_FLOAT, 16, vboData);
    vboData.position(2);
    setVertexAttribute("a_TexPosition", 2, GL_FLOAT, 16, vboData);
  }

  public void setMatrix(float[] tr) {
    setUniformMatrix3("u_Matrix", tr);
  }

  public void setTexture(int texture) {
    setUniform1i("u_Texture2D", texture);
  }

  public void setOpacity(float alpha) {
    setUniform1f("u_Opacity", alpha);
  }

  public void disableAttributes() {
    disableVertexAttribute("a_Position");
    disableVertexAttribute("a_TexPosition");
  }
}
