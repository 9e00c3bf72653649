/*
 * Stores a list of canvas objects with one transform each. When applied, it draws them into the
 * active layer's texture through the thread's state holder and then releases them. The stream
 * holds a count, then each object prefixed by a flag that chooses its decoder, then five floats
 * per transform in object order. read reapplies each transform to its object and rebuilds its
 * bitmap before building the action.
 */
package garteto.undo;

import android.content.Context;

import com.renlenex.draw.engine.canvasobjects.CanvasObject;
import com.renlenex.draw.engine.canvasobjects.ItemTransform;
import com.renlenex.draw.engine.canvasobjects.ShapeCanvasObject;
import com.renlenex.draw.engine.canvasobjects.SvgCanvasObject;
import garteto.bf.ThreadContexts;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CanvasObjectsAction extends UndoAction
{
    private List<SvgCanvasObject> objects;
    private List<ItemTransform> transforms;

    public CanvasObjectsAction(List<SvgCanvasObject> objects, List<ItemTransform> transforms)
    {
        this.objects = objects;
        this.transforms = transforms;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        ObjectOutputStream out = new ObjectOutputStream(dos);
        // This one count drives both loops in read, so transforms must have exactly as many
        // entries as objects for the stream to stay aligned.
        out.writeInt(objects.size());

        for(SvgCanvasObject obj : objects)
        {
            // True selects ShapeCanvasObject.deserialize on reading; false selects
            // SvgCanvasObject.read.
            out.writeBoolean(obj.shapeProperties.isLineStroke());
            obj.write(out);
        }

        for (ItemTransform transform : transforms)
        {
            out.writeFloat(transform.getTranslateX());
            out.writeFloat(transform.getTranslateY());
            out.writeFloat(transform.getScaleX());
            out.writeFloat(transform.getScaleY());
            out.writeFloat(transform.getRotation());
        }
        // Closing the object stream also closes dos.
        out.close();
    }

    public static CanvasObjectsAction read(Context context, DataInputStream dis)
    {
        List<SvgCanvasObject> objects = new ArrayList<>();
        List<ItemTransform> transforms = new ArrayList<>();
        try
        {
            ObjectInputStream in = new ObjectInputStream(dis);
            int size = in.readInt();
            for (int i = 0; i < size; i++)
            {
                if (!in.readBoolean())
                    objects.add(SvgCanvasObject.read(context, in));
                else
                    objects.add(ShapeCanvasObject.deserialize(in));
            }
            for (int i = 0; i < size; i++)
                transforms.add(new ItemTransform(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()));
            // Transforms are stored in a separate block after all objects, so they can only be
            // copied in once every object exists. Each object's bitmap is then rebuilt.
            for (int i = 0; i < objects.size(); i++)
            {
                objects.get(i).getTransform().copyFrom(transforms.get(i));
                objects.get(i).rebuildBitmap();
            }
        } catch (IOException e)
        {
            // An I/O failure yields an empty action rather than null.
            e.printStackTrace();
            objects.clear();
            transforms.clear();
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return new CanvasObjectsAction(objects, transforms);
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer renderer)
    {
        // Objects are released right after drawing.
        ThreadContexts.getStateHolder().drawCanvasObjects(objects, snapshot.getActiveLayer().getTexture(), context);
        for (CanvasObject object : objects)
            object.release();
    }

    @Override
    public int getType()
    {
        return 15;
    }

}
