/*
 * Redraws the active layer through a 3x3 matrix. write stores the matrix's nine values as floats,
 * and read rebuilds a Matrix from them in the same order. apply duplicates the layer's texture and
 * clears the layer's own texture to transparent through the shared framebuffer. The canvas
 * renderer then draws the copy back into it with that transform, opacity 1 and blend mode NONE,
 * after which the copy is released.
 */
package garteto.undo;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.util.math.Transform;
import garteto.framebuffer.Framebuffer;
import garteto.bf.GlWrapper;
import garteto.bf.ThreadContexts;
import garteto.texture.GlTexture;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;
import garteto.snapshot.TextureLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TransformAction extends UndoAction
{
    private final Matrix matrix;

    public TransformAction(Matrix matrix)
    {
        this.matrix = matrix;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        // Matrix.getValues fills nine values in row-major order: scaleX, skewX, transX, skewY,
        // scaleY, transY, then the three perspective terms.
        float[] values = new float[9];
        matrix.getValues(values);
        for (int i = 0; i < 9; ++i)
        {
            dos.writeFloat(values[i]);
        }
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        Transform transform = new Transform();
        transform.setMatrix(getMatrix());
        TextureLayer layer = snapshot.getLayers().get(snapshot.getActiveLayerPosition());

        // A copy is needed because the layer texture is both source and target, and clearing it
        // first would erase the pixels still to be drawn.
        GlTexture sourceImage = layer.getTexture().duplicate();

        Framebuffer state = ThreadContexts.getFramebufferState();
        state.attachTexture(layer.getTexture());

        // Clearing to transparent black leaves empty every area the transformed image does not
        // cover.
        GlWrapper.clearColor(0, 0, 0, 0);
        GlWrapper.clear(GLES20.GL_COLOR_BUFFER_BIT);

        canvasRenderer.renderLayer(sourceImage, 1, BlendMode.NONE, transform, layer.getTexture());
        // The temporary copy is released once drawn; the layer keeps only its own texture.
        sourceImage.release();
    }

    public static TransformAction read(DataInputStream dis)
    {
        Matrix matrix = new Matrix();
        float values[] = new float[9];
        try
        {
            for (int i = 0; i < values.length; i++)
            {
                values[i] = dis.readFloat();
            }
            // setValues takes the nine floats in the same row-major order write used. If a read
            // fails part-way, null is returned and the partly filled array is discarded.
            matrix.setValues(values);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return new TransformAction(matrix);
    }

    @Override
    public int getType()
    {
        return 9;
    }

    public Matrix getMatrix()
    {
        return matrix;
    }
}
