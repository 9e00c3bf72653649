/*
 * Rebuilds a project from a list of layer image files, each with its own blend mode, visibility
 * and opacity. apply sets a white background, then handles each spec in turn. It loads the file as
 * a canvas-sized texture and draws it, vertically flipped, into a fresh empty texture through the
 * thread's shared framebuffer. It releases the loaded texture and appends the copy as an unlocked
 * layer. write and read share one layout: width, height, selected index, layer count, then path,
 * blend mode name, visibility and opacity for each layer.
 */
package garteto.undo;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.util.math.Transform;
import garteto.geometry.RectQuad;
import garteto.framebuffer.Framebuffer;
import garteto.shader.AlphaTextureProgram;
import garteto.texture.GlTexture;
import garteto.bf.ThreadContexts;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.BackgroundLayer;
import garteto.snapshot.ProjectSnapshot;
import garteto.snapshot.TextureLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImportLayersAction extends UndoAction
{
    private final int width;
    private final int height;
    /**
     * apply appends these in list order, so their order here is their relative order in the
     * snapshot.
     */
    private final List<LayerSpec> layers;
    /**
     * Set directly as the active position after every layer has been appended, so it counts from
     * the start of the snapshot's list, not only among the imported layers.
     */
    private final int selectedIndex;

    public ImportLayersAction(int width, int height, List<LayerSpec> layers, int selectedIndex)
    {
        this.width = width;
        this.height = height;
        this.layers = layers;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(width);
        dos.writeInt(height);
        dos.writeInt(selectedIndex);
        dos.writeInt(layers.size());
        for (LayerSpec layer : layers)
        {
            dos.writeUTF(layer.path);
            // Blend modes are stored by enum name, so renaming a constant makes read's valueOf
            // reject saved data, while reordering constants does not.
            dos.writeUTF(layer.blendMode.name());
            dos.writeBoolean(layer.visible);
            dos.writeFloat(layer.opacity);
        }
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        BackgroundLayer background = new BackgroundLayer(width, height, Color.WHITE);
        snapshot.setBackground(background);

        RectQuad unitQuad = new RectQuad();
        unitQuad.setRect(0, 0, width, height);
        Transform transform = new Transform();
        transform.setRect(0, 0, width, height);
        // Flips vertically about the canvas centre: preScale(1, -1, w/2, h/2) maps y to h - y. For
        // height 600, y = 0 goes to 600 and y = 150 goes to 450.
        transform.getMatrix().preScale(1, -1, width / 2f, height / 2f);

        AlphaTextureProgram program = new AlphaTextureProgram();

        // The viewport spans the whole canvas so the quad covers each target texture. With
        // blending off, the drawn pixels replace the empty target's contents instead of mixing
        // with them.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glDisable(GLES20.GL_BLEND);

        for (LayerSpec layer : layers)
        {
            GlTexture texture = GlTexture.fromFile(new File(layer.path), width, height);
            GlTexture layerTexture = GlTexture.createEmpty(width, height);
            texture.activate();

            Framebuffer framebufferState = ThreadContexts.getFramebufferState();
            framebufferState.bind();
            // Each layer gets its own new empty target, attached to the shared framebuffer before
            // drawing.
            framebufferState.attachTexture(layerTexture);

            program.use();
            program.setMatrix(transform.getValues());
            // Drawn at full opacity; the layer's own opacity is kept on the TextureLayer rather
            // than applied to the pixels.
            program.setOpacity(1f);
            program.setTexture(0);
            program.setVertexBuffer(unitQuad.getVertexBuffer());
            program.drawElements(unitQuad.getIndexCount(), unitQuad.getIndexBuffer());
            program.disableAttributes();

            // Only the drawn copy is kept, so the loaded texture is released as soon as it has
            // been drawn.
            texture.release();

            TextureLayer textureLayer = new TextureLayer(UUID.randomUUID(), UUID.randomUUID(),
                    layerTexture, layer.blendMode, layer.opacity, layer.visible, false);
            snapshot.getLayers().add(textureLayer);
        }

        snapshot.setActiveLayerPosition(selectedIndex);
    }

    public static ImportLayersAction read(DataInputStream dis)
    {
        ImportLayersAction action = null;
        try
        {
            List<LayerSpec> layers = new ArrayList<>();
            final int width = dis.readInt();
            final int height = dis.readInt();
            final int selectedIndex = dis.readInt();
            final int size = dis.readInt();
            // size comes straight from the stream. A count larger than the entries present ends in
            // EOFException, which is logged, and null is returned.
            for (int i = 0; i < size; i++)
            {
                LayerSpec layer = new LayerSpec();
                layer.path = dis.readUTF();
                layer.blendMode = BlendMode.valueOf(dis.readUTF());
                layer.visible = dis.readBoolean();
                layer.opacity = dis.readFloat();
                layers.add(layer);
            }

            action = new ImportLayersAction(width, height, layers, selectedIndex);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return action;
    }

    public static class LayerSpec
    {
        public String path;
        public BlendMode blendMode;
        public boolean visible;
        public float opacity;
    }

    @Override
    public int getType()
    {
        return 27;
    }
}
