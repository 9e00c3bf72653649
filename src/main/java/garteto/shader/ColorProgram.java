/*
 * Wraps a GL program that fills geometry, placed by a 3x3 matrix uniform, with the single RGBA
 * color given to setColor; no texture is sampled.
 */
package garteto.shader;

/** Draws uniformly-colored primitive. */
public class ColorProgram extends ShaderProgram {
  public ColorProgram() {
    super(
        "attribute vec2 a_Position;" +
            "uniform mat3 u_Matrix;" +
            "void main() {" +
            "   gl_Position = vec4(u_Matrix * vec3(a_Position, 1), 1);" +
            "}",

        "precision mediump float;" +
            "uniform vec4 u_Color;" +
            "void main() {" +
            "\tgl_FragColor = u_Color;" +
            "}");
  }

  public void setColor(float rValue, float gValue, float bValue, float aValue) {
    setUniform4f("u_Color", rValue, gValue, bValue, aValue);
  }
}
