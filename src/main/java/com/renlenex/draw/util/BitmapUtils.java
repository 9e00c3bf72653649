/*
 * Static helpers that read, scale and write bitmaps and pixel buffers. Decoding goes through
 * BitmapFactory, and the read methods return null (or false, for the size check) when a file,
 * stream or asset can't be read. The pixel and buffer methods copy memory to files as they are,
 * plain or deflated, and read them back into direct buffers in native byte order, so a buffer
 * written by saveDeflated reads back through readInflated given the same size.
 */
package com.renlenex.draw.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** Whether the file starts as an image BitmapFactory can read (it has a size). */
    public static boolean hasValidHeader(String path) {
        // Only the bounds are decoded, so no pixels are allocated, and outWidth is positive only
        // when a size could be read.
        return path != null && readImageBounds(path).outWidth > 0;
    }

    public static boolean isValidImage(String path) {
        return hasValidHeader(path);
    }

    public static BitmapFactory.Options readImageBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag decodeFile returns no bitmap and only fills in outWidth, outHeight and
        // outMimeType.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    public static Bitmap readBitmap(File file) {
        // A missing file gives null without decoding; a file that exists but can't be decoded also
        // gives null from decodeFile.
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
        // openInputStream may return null, and both IOException and a missing read permission
        // (SecurityException) end as null.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    public static Bitmap loadBitmapAsset(AssetManager assets, String path) {
        try (InputStream in = assets.open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap loadBitmapResource(Resources resources, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this the resource would be scaled to the screen density; here the bitmap keeps
        // the pixel size of the file.
        options.inScaled = false;
        return BitmapFactory.decodeResource(resources, id, options);
    }

    /** Stretches the bitmap to exactly width by height. */
    public static Bitmap scaleToFill(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Scales the bitmap down so that its longer side is at most maxSide; a smaller one is kept. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSide) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSide) {
            return bitmap;
        }
        // For 4000 by 3000 with maxSide 1000 the scale is 0.25, giving 1000 by 750; the max with 1
        // keeps a very thin side, such as 4000 by 1, from rounding to zero.
        float scale = maxSide / (float) longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Scales the bitmap to cover width by height and cuts that size out of its middle. */
    public static Bitmap cropCenter(Bitmap bitmap, int width, int height) {
        // The larger ratio makes the bitmap cover both sides: 200 by 100 into 100 by 100 takes
        // max(0.5, 1) = 1 and shifts by (100 - 200) / 2 = -50 on x, so the middle 100 columns are
        // kept.
        float scale = Math.max(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(result).drawBitmap(bitmap, matrix, new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    public static Bitmap flipVertical(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // A y scale of -1 mirrors top to bottom; createBitmap applies it to the whole bitmap
        // without filtering.
        matrix.preScale(1, -1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    public static boolean saveCompressedBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format) {
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the bitmap's pixels as they are in memory, with no header. */
    public static void writeBitmap(File file, Bitmap bitmap) {
        // A heap buffer is used so that array() can hand its bytes straight to the stream.
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(pixels.array());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Writes the buffer's bytes from 0 to its limit, deflated. */
    public static void saveDeflated(ByteBuffer buffer, File file) {
        byte[] bytes = new byte[buffer.limit()];
        // The duplicate lets the caller's buffer keep its position while all bytes from 0 to the
        // limit are copied.
        ByteBuffer copy = buffer.duplicate();
        copy.position(0);
        copy.get(bytes);
        try (OutputStream out = new DeflaterOutputStream(new FileOutputStream(file))) {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Inflates a file written by saveDeflated into a direct buffer of the given size. */
    public static ByteBuffer readInflated(File file, int size) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        byte[] chunk = new byte[8192];
        try (InputStream in = new InflaterInputStream(new FileInputStream(file))) {
            int n;
            // Each read asks for no more than the buffer has room for, so put never overflows; the
            // loop stops once the buffer is full or the stream ends, and a short file leaves the
            // rest of the buffer zero.
            while (buffer.hasRemaining() && (n = in.read(chunk, 0, Math.min(chunk.length, buffer.remaining()))) > 0) {
                buffer.put(chunk, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        // Rewinds so the caller reads from the start; the limit stays at size.
        buffer.position(0);
        return buffer;
    }

    public static ByteBuffer readFileToBuffer(File file) {
        try (FileChannel channel = new FileInputStream(file).getChannel()) {
            // The whole file is read at once, so its size must fit in an int.
            ByteBuffer buffer = ByteBuffer.allocateDirect((int) channel.size()).order(ByteOrder.nativeOrder());
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
                // reads until full
            }
            buffer.position(0);
            return buffer;
        } catch (IOException e) {
            return null;
        }
    }

    /** Degrees of an EXIF orientation value ("6" is 90, "3" is 180, "8" is 270). */
    public static int orientationToDegrees(String orientation) {
        // Any other value, null included, gives 0.
        if ("6".equals(orientation)) return 90;
        if ("3".equals(orientation)) return 180;
        if ("8".equals(orientation)) return 270;
        return 0;
    }

    public static int withAlpha(int color, int alpha) {
        // The alpha replaces the colour's top byte: 0xFF112233 with alpha 0x80 gives 0x80112233;
        // alpha is expected in 0 to 255.
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
