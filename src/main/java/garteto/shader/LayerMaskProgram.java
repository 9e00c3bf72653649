/*
 * Wraps a GL program that outputs, for each fragment, the destination layer's texel mixed with the
 * texel at that vertex's previous position. The weight is the mask's alpha times a per-vertex
 * opacity. Positions are in layer pixels, and both shaders divide them by the layer size to get
 * texture coordinates. Callers set layer size, textures, matrix and vertices before drawing, then
 * disable the three attributes.
 */
package garteto.shader;

import static android.opengl.GLES20.GL_FLOAT;

import java.nio.FloatBuffer;

/** Mixes a layer with its texels at previous positions through a mask. */
public class LayerMaskProgram extends ShaderProgram {

  /**
   * A mix weight of 0 keeps the current texel and 1 takes the one at the previous position; mask
   * alpha 0.5 with opacity 0.8 blends 0.4 of the way toward the previous texel.
   */
  public LayerMaskProgram() {
    super(
        "precision highp float;" +
            "uniform mat3 u_Matrix;" +
            "attribute vec2 a_Position;" +
            "attribute vec2 a_prevPosition;" +
            "attribute vec2 a_TexPosition;" +
            "attribute float a_Opacity;" +
            "varying vec2 v_prevPosition;" +
            "varying vec2 v_maskPosition;" +
            "varying vec2 v_Position;" +
            "varying float v_Opacity;" +
            "uniform float layerWidth;" +
            "uniform float layerHeight;" +

            "void main() {" +
            "   v_Opacity = a_Opacity;" +
            "   v_prevPosition = vec2(a_prevPosition.x / layerWidth, a_prevPosition.y / layerHeight);" +
            "   v_maskPosition = vec2(a_Position.x / layerWidth, a_Position.y / layerHeight);" +
            "   v_Position = a_Position;" +
            "   gl_Position = vec4(u_Matrix * vec3(a_Position, 1), 1);" +
            "}",
        "precision highp float;" +
            "varying vec2 v_prevPosition;" +
            "varying vec2 v_Position;" +
            "varying float v_Opacity;" +
            "varying vec2 v_maskPosition;" +
            "uniform sampler2D u_maskTexture2D;" +
            "uniform sampler2D u_dstLayerTexture2D;" +
            "uniform float layerWidth;" +
            "uniform float layerHeight;" +

            "void main() {" +
            "\tvec2 pos = vec2(v_Position.x / layerWidth, v_Position.y / layerHeight);" +
            "\tvec4 maskColor = texture2D(u_maskTexture2D, v_maskPosition);" +
            "\tvec4 prevColor = texture2D(u_dstLayerTexture2D, v_prevPosition);" +
            "\tvec4 dstColor = texture2D(u_dstLayerTexture2D, pos);" +
            "\tvec4 color = mix(dstColor, prevColor, maskColor.a * v_Opacity);" +
            "\tgl_FragColor = color;" +
            "}"
    );
  }

  /**
   * Each vertex spans seven floats (28 bytes): x and y, then opacity at float 2, then the previous
   * x and y at float 3; the last two floats are not read by these attributes.
   */
  public void setVertexBuffer(FloatBuffer vboData) {
    vboData.position(0);
    setVertexAttribute("a_Position", 2, GL_FLOAT, 28, vboData);
    vboData.position(2);
    setVertexAttribute("a_Opacity", 1, GL_FLOAT, 28, vboData);
    vboData.position(3);
    setVertexAttribute("a_prevPosition", 2, GL_FLOAT, 28, vboData);
  }

  public void setMatrix(float[] tr) {
    setUniformMatrix3("u_Matrix", tr);
  }

  public void setTextures(int maskTexture, int dstLayerTexture) {
    setUniform1i("u_maskTexture2D", maskTexture);
    setUniform1i("u_dstLayerTexture2D", dstLayerTexture);
  }

  /**
   * Both values must be nonzero because the shaders divide by them; for a 1000-pixel-wide layer, x
   * = 250 maps to texture coordinate 0.25.
   */
  public void setLayerSize(int width, int height) {
    setUniform1f("layerWidth", width);
    setUniform1f("layerHeight", height);
  }

  public void disableAttributes() {
    disableVertexAttribute("a_Position");
    disableVertexAttribute("a_prevPosition");
    disableVertexAttribute("a_Opacity");
  }
}
