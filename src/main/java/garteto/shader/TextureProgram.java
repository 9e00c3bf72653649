/*
 * Wraps a GL program that draws a texture with no transform: positions go straight to gl_Position,
 * so they must already be in clip space.
 */
package garteto.shader;

import static android.opengl.GLES20.GL_FLOAT;

import java.nio.FloatBuffer;

/** Draws texture. */
public class TextureProgram extends ShaderProgram {
  public TextureProgram() {
    super(
        "attribute vec4 a_Position;" +
            "attribute vec2 a_TexPosition;" +
            "varying vec2 v_TexPosition;" +
            "void main()" +
            "{" +
            "   v_TexPosition = a_TexPosition;" +
            "   gl_Position = a_Position;" +
            "}",
        "precision lowp float;" +
            "varying vec2 v_TexPosition;\n" +
            "uniform sampler2D u_Texture2D;\n" +
            "void main()" +
            "{\n" +
            "\tgl_FragColor = texture2D(u_Texture2D, v_TexPosition);\n" +
            "}");
  }

  /**
   * a_Position is a vec4 but receives two floats per vertex, so GL fills z with 0 and w with 1.
   * The 16-byte stride holds x, y, u, v.
   */
  public void setVertexBuffer(FloatBuffer vboData) {
    vboData.position(0);
    setVertexAttribute("a_Position", 2, GL_FLOAT, 16, vboData);
    vboData.position(2);
    setVertexAttribute("a_TexPosition", 2, GL_FLOAT, 16, vboData);
  }

  public void disableAttributes() {
    disableVertexAttribute("a_Position");
    disableVertexAttribute("a_TexPosition");
  }
}
