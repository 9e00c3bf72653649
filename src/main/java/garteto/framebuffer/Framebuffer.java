/*
 * Wraps one GL framebuffer object: the constructor generates and binds it, bind and unbind switch
 * rendering between it and the default framebuffer (id 0), and attachTexture routes color output
 * into a texture. A bound flag and the last attached texture id let repeated calls skip redundant
 * GL calls, so both stay accurate only while targets are switched through this instance.
 */
package garteto.framebuffer;

import garteto.bf.GlWrapper;
import garteto.texture.GlTexture;

import static android.opengl.GLES20.GL_COLOR_ATTACHMENT0;
import static android.opengl.GLES20.GL_FRAMEBUFFER;
import static android.opengl.GLES20.GL_TEXTURE_2D;

/**
 * Helper class for framebuffer objects
 */
public class Framebuffer {

    private int boundTexture = -1;
    private boolean bound = false;
    public final int framebufferId;

    public Framebuffer() {
        int buffers[] = new int[1];
        GlWrapper.genFramebuffers(1, buffers, 0);
        framebufferId = buffers[0];
        // Generation yields id 0 on failure; the GL error code goes into the exception text.
        if (framebufferId == 0) {
            throw new RuntimeException("Framebuffer creation failed! id == 0, glError = " + GlWrapper.getError());
        }
        // Binds without setting bound, so the first bind() call still issues a bind and returns
        // true.
        GlWrapper.bindFramebuffer(GL_FRAMEBUFFER, framebufferId);
    }

    //! Causes all subsequent OpenGL calls to render to this buffer
    public boolean bind() {
        // Returns true only when it actually issued a bind, which attachTexture uses to decide
        // whether to re-attach.
        if (!bound) {
            bound = true;
            GlWrapper.bindFramebuffer(GL_FRAMEBUFFER, framebufferId);
            return true;
        }
        return false;
    }

    public void unbind() {
        bound = false;
        GlWrapper.bindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    public void attachTexture(GlTexture tex) {
        if (!tex.isValid()) {
            throw new RuntimeException("Texture is not loaded");
        }

        // Attaches when bind() just ran or the texture id differs from the last one attached;
        // because boundTexture starts at -1, the first texture attached always gets through.
        if (bind() || boundTexture != tex.textureId) {
            boundTexture = tex.textureId;
            GlWrapper.framebufferTexture2D(
                    GL_FRAMEBUFFER,
                    GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D,
                    tex.textureId,
                    0);
        }
    }

    public void delete() {
        int tmp[] = {framebufferId};
        GlWrapper.deleteFramebuffers(1, tmp, 0);
    }
}
