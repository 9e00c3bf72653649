/*
 * Stores one brush stroke: brush state, curve, blend mode, color, width and timestamp. These are
 * serialized through an object stream layered on the given data stream. read handles older stream
 * versions by defaulting the fields they do not carry. apply changes nothing in the snapshot.
 */
package garteto.undo;

import android.content.Context;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.util.math.bezier.BezierCurve;
import com.renlenex.draw.util.math.bezier.BezierCurveReader;
import garteto.brush.Brush2;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BrushStrokeAction extends UndoAction
{
    private Brush2 brushState;
    private BlendMode blendMode;
    private int color;
    private float width;
    private BezierCurve path;
    private long timestamp;

    public BrushStrokeAction(Brush2 brushState, BlendMode blendMode, BezierCurve path,
                             int color, float width, long timestamp)
    {
        this.brushState = brushState;
        this.blendMode = blendMode;
        this.path = path;
        this.color = color;
        this.width = width;
        this.timestamp = timestamp;
    }

    /**
     * The field order here must match read. The brush is written with format 4 and the curve
     * through BezierCurve, which read decodes only for version 4 or higher. Closing the object
     * stream also closes dos.
     */
    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        ObjectOutputStream out = new ObjectOutputStream(dos);
        brushState.write(out, 4);
        path.write(out);
        out.writeUTF(blendMode.name());
        out.writeInt(color);
        out.writeFloat(width);
        out.writeLong(timestamp);
        out.close();
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer renderer)
    {
    }

    /**
     * Returns null on any IOException. Version 0 carries only brush, curve, blend name and color,
     * so width and timestamp default to 0. Version 1 adds the width and version 2 and later add
     * the timestamp. Versions up to 3 read the curve with BezierCurveReader.
     */
    public static BrushStrokeAction read(DataInputStream dis, int version)
    {
        Brush2 brushState = null;
        BezierCurve path = null;
        BlendMode blendMode = null;
        // opaque blue
        int color = 0xFF0000FF;
        float width = 0f;
        long timestamp = 0;
        try
        {
            ObjectInputStream in = new ObjectInputStream(dis);
            brushState = new Brush2(in, version);
            if (version > 3)
                path = new BezierCurve(in);
            else
                path = BezierCurveReader.read(in);

            blendMode = BlendMode.getBlendModeByName(in.readUTF());
            // Unknown blend names fall back to BRUSH_DRAW instead of failing the read.
            if (blendMode == null)
                blendMode = BlendMode.BRUSH_DRAW;
            color = in.readInt();
            width = version > 0 ? in.readFloat() : 0;
            timestamp = version > 1 ? in.readLong() : 0;
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return new BrushStrokeAction(brushState, blendMode, path, color, width, timestamp);
    }

    @Override
    public int getType()
    {
        return 1;
    }

    public float getWidth()
    {
        return width;
    }

    public Brush2 getBrushState()
    {
        return brushState;
    }

    public BlendMode getBlendMode()
    {
        return blendMode;
    }

    public BezierCurve getPath()
    {
        return path;
    }

    public int getColor()
    {
        return color;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public int getGroup()
    {
        return 4;
    }

    /**
     * Counted from the curve's stored Y values rather than the default of 1.
     */
    @Override
    public int getItemCount()
    {
        return path.getYValues().size();
    }
}
