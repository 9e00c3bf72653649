/*
 * Wraps a GL program that draws a source texture scaled by a grain mask. The grain texture is
 * sampled at the source coordinates times a scale plus an offset, and its red channel sets how
 * much of the source shows. Callers set textures, vertices, opacity and matrix before drawing and
 * disable the attributes afterwards.
 */
package garteto.shader;

import static android.opengl.GLES20.GL_FLOAT;

import java.nio.FloatBuffer;

/** Draws grain over a texture. */
public class GrainProgram extends ShaderProgram {

  /**
   * With grain and depth both below 1, floor(grain.r + depth) is 0 or 1, which cuts grain below 1
   * - depth. With depth 0.3, grain 0.6 gives floor(0.9) = 0 and a transparent texel, while grain
   * 0.8 gives alpha = opacity * 0.8. All four source channels are multiplied by that alpha.
   */
  public GrainProgram() {
    super(
        "attribute vec2 a_Position;\n" +
            "attribute vec2 a_TexPosition;\n" +
            "varying vec2 v_TexPosition;\n" +
            "uniform mat3 u_Matrix;\n\n" +
            "void main() {\n" +
            "\tv_TexPosition = a_TexPosition;\n" +
            "\tgl_Position = vec4(u_Matrix * vec3(a_Position, 1), 1);\n" +
            "}",
        "precision highp float;\n\n" +
            "varying vec2 v_TexPosition;\n" +
            "uniform sampler2D u_Texture2D;\n" +
            "uniform sampler2D u_GrainTexture2D;\n" +
            "uniform float u_Opacity;\n\n" +
            "uniform vec2 u_GrainScale;\n" +
            "uniform vec2 u_GrainOffset;\n" +
            "uniform float u_GrainDepth;\n\n" +
            "void main() {\n\n" +
            "\tvec4 srcColor = texture2D(u_Texture2D, v_TexPosition);\n" +
            "\n    vec2 " + " GrainTextPosition = v_TexPosition * u_GrainScale + u_GrainOffset;" +
            "\n    vec4 grainColor = texture2D(u_GrainTexture2D, GrainTextPosition);" +
            "\n    float resultAlpha = u_Opacity * grainColor.r * floor(grainColor.r + u_GrainDepth);" +
            "\n    gl_FragColor = srcColor * resultAlpha;\n}");
  }

  public void setTextures(int srcTexture2D, int grainTexture) {
    setUniform1i("u_Texture2D", srcTexture2D);
    setUniform1i("u_GrainTexture2D", grainTexture);
  }

  public void setVertexBuffer(FloatBuffer vboData) {
    vboData.position(0);
    setVertexAttribute("a_Position", 2, GL_FLOAT, 16, vboData);
    vboData.position(2);
    setVertexAttribute("a_TexPosition", 2, GL_FLOAT, 16, vboData);
  }

  public void setOpacity(float alpha) {
    setUniform1f("u_Opacity", alpha);
  }

  public void setMatrix(float[] tr) {
    setUniformMatrix3("u_Matrix", tr);
  }

  public void disableAttributes() {
    disableVertexAttribute("a_Position");
    disableVertexAttribute("a_TexPosition");
  }
}
