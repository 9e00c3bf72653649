/*
 * Records image files placed on the canvas, with one transform each. Applying loads every file as
 * a bitmap object, copies its transform, draws them all into the active layer's texture and
 * releases them. Only file names are written, and read resolves them against the project
 * directory, rejecting any that would land outside it. Version 0 streams store full paths as
 * length-prefixed bytes instead.
 */
package garteto.undo;

import android.content.Context;

import com.renlenex.draw.engine.canvasobjects.BitmapCanvasObject;
import com.renlenex.draw.engine.canvasobjects.CanvasObject;
import com.renlenex.draw.engine.canvasobjects.ItemTransform;
import garteto.bf.ThreadContexts;
import garteto.renderer.CanvasRenderer;
import garteto.snapshot.ProjectSnapshot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImportItemsAction extends UndoAction {

    private List<File> files;
    private List<ItemTransform> transforms;

    public ImportItemsAction(List<File> files, List<ItemTransform> transforms) {
        this.files = files;
        this.transforms = transforms;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException {
        // Only the name is stored, so a file must sit directly in the project directory to be
        // found again.
        dos.writeInt(files.size());
        for (File file : files)
            dos.writeUTF(file.getName());
        for (ItemTransform transform : transforms) {
            dos.writeFloat(transform.getTranslateX());
            dos.writeFloat(transform.getTranslateY());
            dos.writeFloat(transform.getScaleX());
            dos.writeFloat(transform.getScaleY());
            dos.writeFloat(transform.getRotation());
        }
    }

    /**
     * Version 0 reads raw byte paths decoded with the platform charset, and version 1 reads names
     * resolved inside projectDir. Other versions add no files but still read size transforms.
     */
    public static ImportItemsAction read(DataInputStream dis, File projectDir, int version) {
        List<File> files = new ArrayList<>();
        List<ItemTransform> transforms = new ArrayList<>();
        try {
            int size = dis.readInt();
            if (version == 0) {
                for (int i = 0; i < size; i++) {
                    byte[] path = new byte[dis.readInt()];
                    dis.readFully(path);
                    files.add(new File(new String(path)));
                }
            } else if (version == 1)
                for (int i = 0; i < size; i++)
                    files.add(resolveInProject(projectDir, dis.readUTF()));
            for (int i = 0; i < size; i++) {
                transforms.add(new ItemTransform(dis.readFloat(), dis.readFloat(), dis.readFloat(), dis.readFloat(), dis.readFloat()));
            }
        } catch (IOException e) {
            // Trims files so each one still has a transform at its index, since apply pairs them
            // by index. For example, size 3 and a failure while reading the second transform
            // leaves 3 files and 1 transform, trimmed to 1 file. A name rejected by
            // resolveInProject leaves no transforms, so every file is dropped.
            e.printStackTrace();
            while (files.size() > transforms.size())
                files.remove(files.size() - 1);
        }
        return new ImportItemsAction(files, transforms);
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. A separator is
     * appended to the base so that a sibling such as /data/proj2 does not pass as inside
     * /data/proj. With a null projectDir the name is taken as given and checked against the
     * current working directory.
     */
    private static File resolveInProject(File projectDir, String name) throws IOException {
        File file = new File(projectDir, name);
        String base = (projectDir != null ? projectDir : new File("")).getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        if (!file.getCanonicalPath().startsWith(base))
            throw new IOException("Item file is outside the project directory: " + name);
        return file;
    }

    @Override
    public void apply(Context context, ProjectSnapshot snapshot, CanvasRenderer renderer) {
        List<CanvasObject> objects = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            CanvasObject bitmapObject;
            // A file that fails to load is skipped, but i still indexes transforms, so later files
            // keep their own transform.
            try {
                bitmapObject = BitmapCanvasObject.loadFromPath(file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
                bitmapObject = null;
            }
            ItemTransform transform = transforms.get(i);
            if (bitmapObject != null) {
                bitmapObject.getTransform().copyFrom(transform);
                objects.add(bitmapObject);
            }
        }
        ThreadContexts.getStateHolder().drawObjects(objects, snapshot.getActiveLayer().getTexture());
        for (CanvasObject canvasObject : objects)
            canvasObject.release();
    }

    @Override
    public int getType() {
        return 14;
    }

    @Override
    public int getGroup() {
        return 1;
    }
}
