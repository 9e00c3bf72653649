/*
 * Wraps a GL program built from vertex and fragment shader sources read from assets, caching the
 * locations of the matrix, color, position and texture coordinate inputs. draw binds the texture
 * to unit 0, activates the program, points both attributes into one interleaved buffer, draws a
 * triangle strip and disables the attributes again. setColor sets a uniform on whichever program
 * is in use, so this program must be active first.
 */
package garteto.text;

import android.content.Context;

import com.renlenex.draw.engine.FloatColor;
import com.renlenex.draw.util.FileUtils;
import com.renlenex.draw.util.ShaderHelper;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import garteto.bf.GlWrapper;
import garteto.texture.GlTexture;

import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_TEXTURE0;
import static android.opengl.GLES20.GL_TRIANGLE_STRIP;
import static android.opengl.GLES20.glGetAttribLocation;
import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform4f;
import static android.opengl.GLES20.glUseProgram;

public class ShaderProgram {

    private int programHandle;

    private int uMatrixLocation;
    private int aPositionLocation;
    private int aTexPositionLocation;
    private int uColorLocation;

    public ShaderProgram(Context context, String vertexPath, String fragmentPath) {
        load(context, vertexPath, fragmentPath);
    }

    public void load(Context context, String vertexPath, String fragmentPath) {
        String vertexShaderSrc = FileUtils.readAsset(context, vertexPath);
        String fragmentShaderSrc = FileUtils.readAsset(context, fragmentPath);
        programHandle = ShaderHelper.createProgram(vertexShaderSrc, fragmentShaderSrc);

        glUseProgram(programHandle);

        uMatrixLocation = glGetUniformLocation(programHandle, "u_Matrix");
        aPositionLocation = glGetAttribLocation(programHandle, "a_Position");
        aTexPositionLocation = glGetAttribLocation(programHandle, "a_TexPosition");
        uColorLocation = glGetUniformLocation(programHandle, "u_Color");
    }

    public void setMatrix(float[] matrix) {
        GlWrapper.uniformMatrix3fv(uMatrixLocation, 1, false, matrix, 0);
    }

    public void setColor(FloatColor color) {
        glUniform4f(uColorLocation, color.red, color.green, color.blue, color.alpha);
    }

    public void use() {
        GlWrapper.useProgram(programHandle);
    }

    /**
     * vertexCount counts vertices of four floats each; the texture is bound before the program is
     * activated.
     */
    public void draw(FloatBuffer vertexBuffer, GlTexture texture, int vertexCount) {
        texture.bind(GL_TEXTURE0);
        use();
        setVertexAttributes(vertexBuffer);
        GlWrapper.drawArrays(GL_TRIANGLE_STRIP, 0, vertexCount);
        disableAttributes();
    }

    // Interleaved layout: two position floats followed by two texture coordinate floats
    public void setVertexAttributes(FloatBuffer vertexBuffer) {
        ((Buffer) vertexBuffer).position(0);
        GlWrapper.enableVertexAttribArray(aPositionLocation);
        // Stride 16 bytes = 4 floats x 4 bytes, so each vertex steps past both pairs.
        GlWrapper.vertexAttribPointer(aPositionLocation, 2, GL_FLOAT, false, 16, vertexBuffer);

        ((Buffer) vertexBuffer).position(2);
        // The buffer was moved to float index 2 just above, so this pointer starts at the first
        // texture coordinate.
        GlWrapper.enableVertexAttribArray(aTexPositionLocation);
        GlWrapper.vertexAttribPointer(aTexPositionLocation, 2, GL_FLOAT, false, 16, vertexBuffer);
    }

    public void disableAttributes() {
        // Disabling after the draw keeps these arrays from affecting later draws with other
        // programs.
        GlWrapper.disableVertexAttribArray(aPositionLocation);
        GlWrapper.disableVertexAttribArray(aTexPositionLocation);
    }

}
