/*
 * Stores a path together with a FontFamily held as brush, a blend mode and a color, serialized
 * through an object stream layered on the given data stream. apply changes nothing in the
 * snapshot. read accepts stream versions 0 and 1, which differ only in how the curve is decoded,
 * and maps unknown blend names to BRUSH_DRAW.
 */
package garteto.undo;

import android.content.Context;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.util.math.bezier.BezierCurve;
import com.renlenex.draw.util.math.bezier.BezierCurveReader;
import garteto.text.FontFamily;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PathAction extends UndoAction
{
    private FontFamily brush;
    private BlendMode blendMode;
    private BezierCurve path;
    private int color;

    public PathAction(FontFamily brush, BlendMode blendMode, BezierCurve path, int color)
    {
        this.brush = brush;
        this.blendMode = blendMode;
        this.path = path;
        this.color = color;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        // The field order must match read: brush, curve, blend name, color. Closing the object
        // stream also closes dos.
        ObjectOutputStream out = new ObjectOutputStream(dos);
        brush.write(out);
        path.write(out);
        out.writeUTF(blendMode.name());
        out.writeInt(color);
        out.close();
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer renderer)
    {
    }

    /**
     * Returns null on any IOException. Version 0 decodes the curve with BezierCurveReader and
     * version 1 with the BezierCurve constructor.
     */
    public static PathAction read(DataInputStream dis, int version)
    {
        FontFamily brush = null;
        BezierCurve path = null;
        BlendMode blendMode = null;
        int color = 0;
        try
        {
            ObjectInputStream in = new ObjectInputStream(dis);
            brush = new FontFamily(in);
            if (version == 0)
                path = BezierCurveReader.read(in);
            else if (version == 1)
                path = new BezierCurve(in);
            blendMode = BlendMode.getBlendModeByName(in.readUTF());
            if (blendMode == null)
                blendMode = BlendMode.BRUSH_DRAW;
            color = in.readInt();
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        return new PathAction(brush, blendMode, path, color);
    }

    @Override
    public int getGroup()
    {
        return 1;
    }

    @Override
    public int getType()
    {
        return 22;
    }

    public FontFamily getBrush()
    {
        return brush;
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

    /**
     * Counted from the curve's Y values, as in BrushStrokeAction, instead of the default of 1.
     */
    @Override
    public int getItemCount()
    {
        return path.getYValues().size();
    }
}
