/*
 * Records a brush stroke as its Bezier paths plus brush settings, blend mode, color, size,
 * timestamp and symmetry mode, and builds the mirror transforms for that symmetry when
 * constructed. write and read must keep the same field order inside an ObjectOutputStream wrapper.
 * read uses the record's version byte to choose which fields and which path format to expect.
 * Applying the action leaves the snapshot unchanged.
 */
package garteto.undo;

import android.content.Context;
import android.graphics.Color;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.engine.brush.symmetry.SymmetryMode;
import com.renlenex.draw.util.math.MatrixTransform;
import com.renlenex.draw.util.math.bezier.BezierCurve;
import com.renlenex.draw.util.math.bezier.BezierCurveReader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import garteto.brush.Brush2;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

public class StrokeAction extends UndoAction {

    /**
     * The constructor copies the given list into this one, but the curves themselves are shared,
     * and getPaths returns this list directly.
     */
    private List<BezierCurve> paths;
    private int color;
    private float size;
    private long timestamp;
    private Brush2 brushSettings;
    private BlendMode blendMode;
    private SymmetryMode symmetryMode;
    /**
     * Null when symmetryMode is null or is a mode without a case in the constructor.
     */
    private MatrixTransform[] mirrors;

    public StrokeAction(SymmetryMode symmetryMode, Brush2 brushSettings, BlendMode blendMode, List<BezierCurve> paths, int color, float size, long timestamp) {

        this.symmetryMode = symmetryMode;
        this.brushSettings = brushSettings;
        this.blendMode = blendMode;
        this.paths = new ArrayList<>();
        this.paths.addAll(paths);                
        this.color = color;
        this.size = size;
        this.timestamp = timestamp;

        // Mirror counts are 2 for HORIZONTAL and VERTICAL, 4 for VERTICAL_HORIZONTAL and 8 for
        // KALEIDOSCOPE. Every set begins with the same (1, 0, 1, 1, size) transform, and each
        // entry takes the stroke size as its last argument, so the mirrors depend on size.
        if (symmetryMode != null) {
            switch (symmetryMode) {
                case HORIZONTAL:
                    mirrors = new MatrixTransform[2];
                    mirrors[0] = new MatrixTransform(1, 0, 1, 1, size);
                    mirrors[1] = new MatrixTransform(-1, 0, 1, -1, size);
                    break;

                case VERTICAL:
                    mirrors = new MatrixTransform[2];
                    mirrors[0] = new MatrixTransform(1, 0, 1, 1, size);

                    mirrors[1] = new MatrixTransform(-1, 180, 1, -1, size);
                    break;

                case VERTICAL_HORIZONTAL:
                    mirrors = new MatrixTransform[4];
                    mirrors[0] = new MatrixTransform(1, 0, 1, 1, size);
                    mirrors[1] = new MatrixTransform(-1, 180, 1, -1, size);
                    mirrors[2] = new MatrixTransform(1, 180, 1, 1, size);
                    mirrors[3] = new MatrixTransform(-1, 0, 1, -1, size);
                    break;
                case KALEIDOSCOPE:
                    mirrors = new MatrixTransform[8];
                    mirrors[0] = new MatrixTransform(1, 0, 1, 1, size);
                    mirrors[1] = new MatrixTransform(-1, 90, 1, -1, size);
                    mirrors[2] = new MatrixTransform(1, 90, 1, 1, size);
                    mirrors[3] = new MatrixTransform(-1, 180, 1, -1, size);

                    mirrors[4] = new MatrixTransform(1, 180, 1, 1, size);
                    mirrors[5] = new MatrixTransform(-1, 270, 1, -1, size);
                    mirrors[6] = new MatrixTransform(1, 270, 1, 1, size);
                    mirrors[7] = new MatrixTransform(-1, 0, 1, -1, size);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * index must be below the mirror count for the symmetry mode, and mirrors is null when there
     * is no symmetry.
     */
    public MatrixTransform getMirror(int index) {
        return mirrors[index];
    }
    
    public MatrixTransform[] getMirrors() {
        return mirrors;
    }
 
    @Override
    public void write(DataOutputStream out) throws IOException {

        // The ObjectOutputStream writes its own stream header first, which the ObjectInputStream
        // in read expects.
        ObjectOutputStream objectOut = new ObjectOutputStream(out);

        // The field order here must match read: symmetry name, brush settings written for version
        // 6, path count and paths, blend name, color, size, timestamp.
        objectOut.writeUTF(symmetryMode.name());
        brushSettings.write(objectOut, 6);

        objectOut.writeInt(paths.size());

        for (BezierCurve path : paths) {
            path.write(objectOut);
        }

        objectOut.writeUTF(blendMode.name());
        objectOut.writeInt(color);                
        objectOut.writeFloat(size);
        objectOut.writeLong(timestamp);
        
        // Closing flushes the object stream's buffered data into out before ActionLog measures the
        // body length. It also closes out, which ActionLog backs with a ByteArrayOutputStream.
        objectOut.close();
        objectOut.close();
    }

    @Override
    public void apply(Context context, ProjectSnapshot state, CanvasRenderer renderer) {        
    }

    /**
     * An IOException returns null, so a stroke whose fields could not all be read is skipped
     * instead of replayed with these defaults.
     */
    public static StrokeAction read(DataInputStream in, int version) {

        List<BezierCurve> paths = new ArrayList<>();
        Brush2 brushSettings = null;
        float size = 0;
        int color = Color.BLUE;
        long timestamp = 0;
        SymmetryMode symmetryMode = null;
        BlendMode blendMode = null;

        try {
            ObjectInputStream objectIn = new ObjectInputStream(in);

            // getGroup returns 6 and writeAction stores it in the byte ActionLog passes as
            // version, so records written by this class are read with version 6: the symmetry name
            // is present and paths use the BezierCurve constructor. Records below version 6 carry
            // no symmetry, which leaves mirrors null.
            symmetryMode = version >= 6 ? SymmetryMode.valueOf(objectIn.readUTF()) : null;                

            brushSettings = new Brush2(objectIn, version);

            int pathCount = objectIn.readInt();

            // Versions 4 and below store paths in the older format that BezierCurveReader decodes.
            if (version > 4) {
                for (int i = 0; i < pathCount; i++) {
                    paths.add(new BezierCurve(objectIn));
                }
            } else {
                for (int i = 0; i < pathCount; i++) {
                    paths.add(BezierCurveReader.read(objectIn));
                }
            }

            // A blend name that getBlendModeByName does not recognize falls back to BRUSH_DRAW
            // rather than failing the read.
            blendMode = BlendMode.getBlendModeByName(objectIn.readUTF());
            if (blendMode == null) {
                blendMode = BlendMode.BRUSH_DRAW;
            }

            color = objectIn.readInt();                
            size = objectIn.readFloat();                
            timestamp = objectIn.readLong();                

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return new StrokeAction(symmetryMode, brushSettings, blendMode, paths, color, size, timestamp);
    }

    @Override
    public int getType() {
        return 26;
    }

    public float getSize() {
        return size;
    }

    public Brush2 getBrushSettings() {
        return brushSettings;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public List<BezierCurve> getPaths() {
        return paths;
    }

    public int getColor() {
        return color;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getGroup() {
        return 6;
    }
    
    public SymmetryMode getSymmetryMode() {
        return symmetryMode;
    }
    
    @Override
    public int getItemCount() {
        // Counts the y values of the first path only, so an action with no paths throws
        // IndexOutOfBoundsException.
        return paths.get(0).getYValues().size();
    }
}
