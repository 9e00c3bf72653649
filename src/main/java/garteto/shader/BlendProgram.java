/*
 * Generates a GLSL program that samples a source and a destination texture, scales each by its own
 * opacity, and combines them with fragment code supplied by the blend mode. The two boolean flags
 * switch each texture between sampler2D and the external-image sampler. When the source is
 * external, its coordinates pass through a 3x3 and then a 4x4 texture matrix. Callers use the
 * program, then set matrices, opacities, texture units and vertex pointers before drawing.
 */
package garteto.shader;

import com.renlenex.draw.engine.BlendMode;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.GL_FLOAT;

public class BlendProgram extends ShaderProgram {
    private final BlendMode blendMode;
    private final boolean srcExternal;
    private final boolean dstExternal;

    public BlendProgram(BlendMode blendMode, boolean srcExternal, boolean dstExternal) {
        this.blendMode = blendMode;
        this.srcExternal = srcExternal;
        this.dstExternal = dstExternal;
        buildShaders();
    }

    private void buildShaders() {
        StringBuilder vSource = new StringBuilder();
        // Vertex shader
        vSource.append("precision mediump float;\n");
        vSource.append("uniform mat3 u_Matrix;");
        // The texture matrices are declared whenever either input is external, but only the source
        // coordinates are transformed by them.
        if (srcExternal || dstExternal) {
            vSource.append("uniform mat3 u_texMatrix1;");
            vSource.append("uniform mat4 u_texMatrix2;");
        }
        vSource.append("uniform float u_srcOpacity;");
        vSource.append("uniform float u_dstOpacity;");
        vSource.append("attribute vec2 a_Position;");
        vSource.append("attribute vec2 a_texPosition;");
        vSource.append("varying vec2 v_srcTexPosition;");
        vSource.append("varying vec2 v_dstTexPosition;");
        vSource.append("void main() {");

        if (srcExternal) {
            // The source coordinate goes through the mat3 as a homogeneous 2D point and then
            // through the mat4 with z 0 and w 1.
            vSource.append("\tv_srcTexPosition = (u_texMatrix1 * vec3(a_texPosition, 1)).xy;");
            vSource.append("\tv_srcTexPosition = (u_texMatrix2 * vec4(v_srcTexPosition, 0, 1)).xy;");
        } else {
            vSource.append("\tv_srcTexPosition = a_texPosition;");
        }
        vSource.append("\tv_dstTexPosition = a_texPosition;");

        vSource.append("\tgl_Position = vec4(u_Matrix * vec3(a_Position, 1.0), 1.0);");
        vSource.append("}");

        // Fragment shader
        StringBuilder fSource = new StringBuilder();
        if (srcExternal || dstExternal) {
            // The external-image extension directive has to appear before any other statement in
            // the fragment shader.
            fSource.append("#extension GL_OES_EGL_image_external : require\n");
        }
        fSource.append("precision mediump float;\n");
        fSource.append("uniform ").append(srcExternal ? "samplerExternalOES" : "sampler2D").append(" u_srcTexture;");
        fSource.append("uniform ").append(dstExternal ? "samplerExternalOES" : "sampler2D").append(" u_dstTexture;");
        fSource.append("uniform float u_srcOpacity;\n");
        fSource.append("uniform float u_dstOpacity;\n");
        fSource.append("varying vec2 v_srcTexPosition;");
        fSource.append("varying vec2 v_dstTexPosition;");
        fSource.append("void main() {");
        fSource.append("\tvec4  tex;");
        fSource.append("\tvec3  Rc;");
        fSource.append("\tfloat Ra;");
        fSource.append("\ttex = texture2D(u_srcTexture, v_srcTexPosition);");
        // Colour and alpha are both multiplied by the opacity, so Sc, Sa, Dc and Da are what the
        // blend mode code works with.
        fSource.append("\tvec3 Sc = tex.rgb * u_srcOpacity;");
        fSource.append("\tfloat Sa = tex.a * u_srcOpacity;");
        fSource.append("\ttex = texture2D(u_dstTexture, v_dstTexPosition);");
        fSource.append("\tvec3 Dc = tex.rgb * u_dstOpacity;");
        fSource.append("\tfloat Da = tex.a * u_dstOpacity;");
        // The blend mode code must assign Rc and Ra, because the next line writes them out as the
        // fragment colour.
        fSource.append(blendMode.getFragmentShaderCode());
        fSource.append("\tgl_FragColor = vec4(Rc, Ra);");
        fSource.append("}");

        link(vSource.toString(), fSource.toString());
    }

    public void setMatrix(float[] matrix) {
        setUniformMatrix3("u_Matrix", matrix);
    }

    public void setTexMatrices(float[] srcTexMatrix, float[] mergedTexMatrix) {
        // A null matrix leaves that uniform untouched, so callers can update only one of them.
        if (srcTexMatrix != null) {
            setUniformMatrix3("u_texMatrix1", srcTexMatrix);
        }
        if (mergedTexMatrix != null) {
            setUniformMatrix4("u_texMatrix2", mergedTexMatrix);
        }
    }

    /**
     * The vertices are interleaved x,y,u,v at 16 bytes each; position 2 in float units makes the
     * texture attribute start 8 bytes in.
     */
    public void setVertexPointers(FloatBuffer vertexBuffer) {
        ((Buffer) vertexBuffer).position(0);
        setVertexAttribute(
                "a_Position",
                2,
                GL_FLOAT,
                16,
                vertexBuffer);
        ((Buffer) vertexBuffer).position(2);
        setVertexAttribute(
                "a_texPosition",
                2,
                GL_FLOAT,
                16,
                vertexBuffer);
    }

    public void setOpacities(float srcOpacity, float dstOpacity) {
        setUniform1f("u_srcOpacity", srcOpacity);
        setUniform1f("u_dstOpacity", dstOpacity);
    }

    /**
     * Sampler uniforms take texture unit indices, not GL texture ids.
     */
    public void setTextures(int srcTexture, int dstTexture) {
        setUniform1i("u_srcTexture", srcTexture);
        setUniform1i("u_dstTexture", dstTexture);
    }

    public void enableAttributes() {
        enableVertexAttribute("a_Position");
        enableVertexAttribute("a_texPosition");
    }
}
