/*
 * Holds a flood fill: a seed point, the seed color and a parameter group describing the fill.
 * write emits x, y and the seed color as raw data, then the fill group through an object stream.
 * read accepts stream formats chosen by version. Versions 0 and 1 carry only opacity and tolerance
 * for a solid color fill. Version 2 adds a fill name from a fixed set. Version 3 reads the group
 * in the layout write produces.
 */
package garteto.undo;

import android.content.Context;

import com.renlenex.draw.engine.floodfill.ParameterGroup;
import garteto.renderer.CanvasRenderer;
import garteto.property.FloatRangeProperty;
import garteto.snapshot.ProjectSnapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FloodFillAction extends UndoAction
{
    private ParameterGroup fill;
    private float x;
    private float y;
    private int seedColor;

    public FloodFillAction(ParameterGroup fill, float x, float y, int seedColor)
    {
        this.fill = fill;
        this.x = x;
        this.y = y;
        this.seedColor = seedColor;
    }

    public ParameterGroup getFill()
    {
        return fill;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public int getSeedColor()
    {
        return seedColor;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeFloat(x);
        dos.writeFloat(y);
        dos.writeInt(seedColor);
        // Opening the ObjectOutputStream writes a stream header into dos, which the
        // ObjectInputStream in read's version 3 branch consumes before the group itself.
        ObjectOutputStream oos = new ObjectOutputStream(dos);
        fill.writeTo(oos);
        oos.close();
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
    }

    public static FloodFillAction read(Context context, DataInputStream dis, int version)
    {
        FloodFillAction action = null;
        try
        {
            float x = dis.readFloat();
            float y = dis.readFloat();
            int seedColor = dis.readInt();
            // Stays null for any version other than 0 to 3, and for an unrecognised fill name in
            // version 2; in both cases read returns null.
            ParameterGroup fill = null;
            if (version == 1 || version == 0)
            {
                // Opacity comes before tolerance in these formats, while the property list puts
                // tolerance first.
                float opacity = dis.readFloat();
                float tolerance = dis.readFloat();
                List<FloatRangeProperty> params = new ArrayList<FloatRangeProperty>();
                params.add(new FloatRangeProperty("tolerance", 0f, 100f, tolerance));
                params.add(new FloatRangeProperty("opacity", 0f, 100f, opacity));
                // Versions 0 and 1 map to a color group with no resource path and only tolerance
                // and opacity, each on a 0..100 range.
                fill = new ParameterGroup(null, "color", null);
                fill.setParameters(params);
            }
            else if (version == 2)
            {
                float opacity = dis.readFloat();
                float tolerance = dis.readFloat();
                List<FloatRangeProperty> params = new ArrayList<FloatRangeProperty>();
                params.add(new FloatRangeProperty("tolerance", 0f, 100f, tolerance));
                params.add(new FloatRangeProperty("opacity", 0f, 100f, opacity));
                // The name is a length-prefixed byte array, decoded with the platform default
                // charset.
                byte[] fillNameBytes = new byte[dis.readInt()];
                dis.readFully(fillNameBytes);
                String fillName = new String(fillNameBytes);
                switch (fillName)
                {
                    case "fillSolidColor":
                        fill = new ParameterGroup(null, "color", null);
                        break;

                    case "pattern_1":
                    case "pattern_2":
                    case "pattern_3":
                    case "pattern_4":
                    case "pattern_5":
                        // Example: the name pattern_3 becomes a tile group with resource path
                        // fill_patterns/pattern_3.png, plus hardness 100 on 0..100 and scale 100
                        // on 50..200.
                        fill = new ParameterGroup(null, "tile", "fill_patterns" + "/" + fillName + ".png");
                        params.add(new FloatRangeProperty("hardness", 0f, 100f, 100f));
                        params.add(new FloatRangeProperty("scale", 50f, 200f, 100f));
                        break;

                    // pattern_6 maps to a solid color group with hardness 50 and no scale, unlike
                    // the tiled patterns above.
                    case "pattern_6":
                        fill = new ParameterGroup(null, "color", null);
                        params.add(new FloatRangeProperty("hardness", 0f, 100f, 50f));
                        break;

                    default:
                        break;
                }

                if (fill != null)
                {
                    fill.setParameters(params);
                }
            }
            else if (version == 3)
            {
                ObjectInputStream ois = new ObjectInputStream(dis);
                fill = new ParameterGroup(ois);
            }

            if (fill != null)
            {
                action = new FloodFillAction(fill, x, y, seedColor);
            }
        }
        catch (IOException e)
        {
            // An I/O failure after some values were read leaves action null. Callers therefore get
            // null for a failed read, an unsupported version and an unknown name alike.
            e.printStackTrace();
        }

        return action;
    }

    @Override
    public int getType()
    {
        return 23;
    }

    @Override
    public int getGroup()
    {
        return 3;
    }
}
