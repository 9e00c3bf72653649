/*
 * Base class that links a vertex and fragment shader pair into a GL program and wraps GL calls for
 * uniforms, attributes and indexed drawing by name. Uniform and attribute locations are looked up
 * once per name and cached in maps for later calls. Subclasses either pass sources to the
 * two-argument constructor or use the empty one and call link themselves. Uniform setters write to
 * the program currently in use, so use() has to precede them.
 */
package garteto.shader;

import android.opengl.GLES20;

import garteto.bf.GlWrapper;
import com.renlenex.draw.util.ShaderHelper;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

public abstract class ShaderProgram {

    protected int programId;
    private String vertexSource;
    private String fragmentSource;

    private final Map<String, Integer> uniformLocations = new HashMap<>();
    private final Map<String, Integer> attribLocations = new HashMap<>();

    protected ShaderProgram() {
    }

    protected ShaderProgram(String vertexSource, String fragmentSource) {
        this();
        // Linking happens inside the constructor, so a subclass's own fields are not set yet while
        // it runs.
        link(vertexSource, fragmentSource);
    }

    public int getProgramId() {
        return programId;
    }

    public void link(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
        this.programId = ShaderHelper.createProgram(vertexSource, fragmentSource);
        // The helper returns 0 when compiling or linking fails; the fragment source goes into the
        // exception text.
        if (this.programId == 0) {
            throw new RuntimeException("Cannot link program!!!\n" + fragmentSource);
        }
    }

    public void use(){
        GlWrapper.useProgram(programId);
    }

    public void setUniformFloats(String name, int count, float[] data, int offset) {
        int location = getUniformLocation(name);
        // Sends vec4 data, so count is the number of vec4 elements and data must hold at least
        // offset + 4*count floats.
        GlWrapper.uniform4fv(location, count, data, offset);
    }

    public void setUniform1f(String name, float value) {
        int location = getUniformLocation(name);
        GlWrapper.uniform1f(location, value);
    }

    public void setUniform2f(String name, float value1, float value2) {
        int location = getUniformLocation(name);
        GlWrapper.uniform2f(location, value1, value2);
    }

    public void setUniform4f(String name, float value1, float value2, float value3, float value4) {
        int location = getUniformLocation(name);
        GlWrapper.uniform4f(location, value1, value2, value3, value4);
    }

    public void setUniform1i(String name, int value) {
        int location = getUniformLocation(name);
        GlWrapper.uniform1i(location, value);
    }

    public void setUniformMatrix3(String name, float[] matrix) {
        int location = getUniformLocation(name);
        GlWrapper.uniformMatrix3fv(location, 1, false, matrix, 0);
    }

    public void setUniformMatrix4(String name, float[] matrix) {
        int location = getUniformLocation(name);
        // Goes to GLES20 directly, unlike the other setters, which go through the wrapper.
        GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
    }

    public void setVertexAttribute(String name,
                                   int size,
                                   int type,
                                   int stride,
                                   Buffer ptr) {
        int location = getAttribLocation(name);
        // Enables the attribute as soon as its pointer is set, so subclass enable calls are needed
        // only after an explicit disable.
        GlWrapper.enableVertexAttribArray(location);
        // When ptr is a FloatBuffer, the GL binding reads from its current position, which is why
        // callers move the position before each attribute.
        GlWrapper.vertexAttribPointer(location, size, type, false, stride, ptr);
    }

    public void setVertexAttribute(String name,
                                   int size,
                                   int type,
                                   boolean normalized,
                                   int stride,
                                   Buffer ptr) {
        int location = getAttribLocation(name);
        GlWrapper.enableVertexAttribArray(location);
        GlWrapper.vertexAttribPointer(location, size, type, normalized, stride, ptr);
    }

    /**
     * Draws indexed triangles from 16-bit indices; indexCount of 6 draws one quad.
     */
    public void drawElements(int indexCount, ShortBuffer ptr) {
        GlWrapper.drawElements(
                GLES20.GL_TRIANGLES,
                indexCount,
                GLES20.GL_UNSIGNED_SHORT,
                ptr);
    }

    public void enableVertexAttribute(String name) {
        GlWrapper.enableVertexAttribArray(getAttribLocation(name));
    }

    public void disableVertexAttribute(String name) {
        GlWrapper.disableVertexAttribArray(getAttribLocation(name));
    }

    private int getUniformLocation(String name) {
        int location;
        // Names GL cannot find come back as -1 and are cached like valid locations, so later calls
        // make no lookup for them.
        if (uniformLocations.containsKey(name)) {
            location = uniformLocations.get(name);
        } else {
            location = GlWrapper.getUniformLocation(programId, name);
            uniformLocations.put(name, location);
        }
        return location;
    }

    private int getAttribLocation(String name) {
        int location;
        if (attribLocations.containsKey(name)) {
            location = attribLocations.get(name);
        } else {
            location = GlWrapper.getAttribLocation(programId, name);
            attribLocations.put(name, location);
        }
        return location;
    }

    public void delete() {
        GlWrapper.deleteProgram(programId);
    }
}
