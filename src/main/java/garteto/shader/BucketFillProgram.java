/*
 * Wraps a bucket-fill shader pair loaded from caller-given asset paths and exposes typed setters
 * for its uniforms: textures and mask, fill and base colours, start position, radius, hardness,
 * tolerance, opacity and pattern tiling. Every setter writes to the current program, so use() must
 * come before them.
 */
package garteto.shader;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import com.renlenex.draw.util.FileUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class BucketFillProgram extends ShaderProgram {

    public BucketFillProgram(Context context, String vertexShaderPath, String fragmentShaderPath) {
        super(FileUtils.readAsset(context, vertexShaderPath), FileUtils.readAsset(context, fragmentShaderPath));
    }

    /**
     * The 16-byte interleaved layout puts position at float 0 and texture coordinate at float 2.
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

    public void setTextures(int texture2D, int maskTexture) {
        setUniform1i("u_Texture2D", texture2D);
        setUniform1i("u_Mask", maskTexture);
    }

    public void setOpacity(float opacity) {
        setUniform1f("u_Opacity", opacity);
    }

    /**
     * Splits a packed ARGB int into 0..1 channels and forces alpha to 1; for example 0xFF336699
     * becomes 0.2, 0.4, 0.6, 1.
     */
    public void setFillColor(int color) {
        setUniform4f("u_FillColor",
                Color.red(color) / 255.f,
                Color.green(color) / 255.f,
                Color.blue(color) / 255.f,
                1.0f);
    }

    /**
     * Arguments arrive alpha-first but the uniform is written in r,g,b,a order.
     */
    public void setBaseColor(float a, float r, float g, float b) {
        setUniform4f("u_BaseColor", r, g, b, a);
    }

    public void setStartPosition(float x, float y) {
        setUniform2f("u_StartPos", x, y);
    }

    public void setMaxRadius(float radius) {
        setUniform1f("u_MaxRadius", radius);
    }

    public void setHardness(float hardness) {
        setUniform1f("u_Hardness", hardness);
    }

    /**
     * GLSL ES 2.0 uniforms are set as ints here, so the flag is passed as 1 or 0.
     */
    public void setTileFill(boolean tile) {
        setUniform1i("u_TileFill", tile ? 1 : 0);
    }

    public void setTolerance(float tolerance) {
        setUniform1f("u_Tolerance", tolerance);
    }

    public void setPattern(int patternTexture) {
        setUniform1i("u_Pattern", patternTexture);
    }

    public void setPatternScale(float scaleX, float scaleY) {
        setUniform2f("u_PatternScale", scaleX, scaleY);
    }

    public void setPatternOffset(float offsetX, float offsetY) {
        setUniform2f("u_PatternOffset", offsetX, offsetY);
    }

    public void enableAttributes() {
        enableVertexAttribute("a_Position");
        enableVertexAttribute("a_TexPosition");
    }
}
