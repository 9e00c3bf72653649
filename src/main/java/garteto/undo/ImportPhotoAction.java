/*
 * Adds a photo file as a new top layer, cropped to the canvas size. apply decodes the file and
 * rotates it by the angle derived from its EXIF orientation tag. It then centre-crops the result
 * to the snapshot's width and height and uploads it to a texture. That texture is appended as a
 * visible, unlocked, normal-blend layer at full opacity and made active. write saves only the file
 * name, and read rebuilds the full path by joining a directory passed in with that name, so the
 * photo must be in that directory when the action is replayed.
 */
package garteto.undo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.renlenex.draw.engine.BlendMode;
import com.renlenex.draw.util.BitmapUtils;
import garteto.texture.GlTexture;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;
import garteto.snapshot.TextureLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class ImportPhotoAction extends UndoAction
{
    private String path;

    public ImportPhotoAction(String path)
    {
        this.path = path;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException
    {
        // Only the last path component is written; the directory is supplied again at read time.
        final File fileWithName = new File(path);
        dos.writeUTF(fileWithName.getName());
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer canvasRenderer)
    {
        // decodeFile returns null when the file is missing or cannot be decoded; the null checks
        // below cover that case.
        Bitmap load = BitmapFactory.decodeFile(path);

        Bitmap rotated = null;
        try
        {
            ExifInterface exif = new ExifInterface(path);
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int degrees = BitmapUtils.orientationToDegrees(orientString);
            Matrix rotationMatrix = new Matrix();
            // Example: for an orientation that maps to 90 degrees, a 4000x3000 bitmap comes out
            // 3000x4000 before cropping.
            rotationMatrix.postRotate(degrees);
            rotated = load == null ? null : Bitmap.createBitmap(load, 0, 0, load.getWidth(), load.getHeight(),
                    rotationMatrix, false);
        }
        catch (IOException e)
        {
            // If the EXIF data cannot be read, rotated stays null and the blank bitmap below is
            // used, even if decoding itself succeeded.
            e.printStackTrace();
        }

        Bitmap bitmap;
        if (rotated == null)
        {
            // A blank ARGB_8888 bitmap of the canvas size is used when no rotated photo is
            // available.
            bitmap = Bitmap.createBitmap(snapshot.getWidth(), snapshot.getHeight(), Bitmap.Config.ARGB_8888);
        }
        else
        {
            bitmap = BitmapUtils.cropCenter(rotated, snapshot.getWidth(), snapshot.getHeight());
        }

        // The intermediate bitmaps are recycled once bitmap holds the canvas-sized result.
        if (rotated != null)
        {
            rotated.recycle();
        }
        if (load != null)
        {
            load.recycle();
        }

        GlTexture texture = GlTexture.fromBitmap(bitmap);
        TextureLayer photoLayer = TextureLayer.createWithNewId(UUID.randomUUID(), texture,
                BlendMode.NORMAL, 100f, true, false);

        snapshot.getLayers().add(photoLayer);
        // The photo was appended last, so size - 1 makes it the active layer.
        snapshot.setActiveLayerPosition(snapshot.getLayers().size() - 1);

        bitmap.recycle();
    }

    public static ImportPhotoAction read(DataInputStream dis, final File path1, int version)
    {
        ImportPhotoAction action = null;
        try
        {
            // Whatever the version, only the stored name's last component is kept and joined to
            // path1 with '/'. Example: stored a/b/photo.jpg with path1 /data/p gives
            // /data/p/photo.jpg.
            final String fileName = dis.readUTF();
            String fullPath;
            if (version < 1)
            {
                final File file = new File(fileName);
                fullPath = path1.getPath() + '/' + file.getName();
            }
            else
            {
                fullPath = path1.getPath() + '/' + new File(fileName).getName();
            }
            action = new ImportPhotoAction(fullPath);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return action;
    }

    @Override
    public int getType()
    {
        return 19;
    }

    @Override
    public int getGroup()
    {
        return 1;
    }
}
