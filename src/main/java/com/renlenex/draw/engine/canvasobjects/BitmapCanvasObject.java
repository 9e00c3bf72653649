/*
 * Turns an image file or a Bitmap into a canvas object backed by a GL texture with smoothing on.
 * Both loaders end in wrap, which uploads the bitmap and takes the object's width and height from
 * the texture's dimensions.
 */
package com.renlenex.draw.engine.canvasobjects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.renlenex.draw.util.BitmapUtils;
import garteto.texture.GlTexture;

import java.io.IOException;

public class BitmapCanvasObject extends CanvasObject {
    private GlTexture texture;

    /**
     * Returns null when the path fails the image check or cannot be decoded. The EXIF orientation
     * is applied as a rotation before the 2048 limit is passed to scaleBitmap, so the limit
     * applies to the upright image.
     */
    public static BitmapCanvasObject loadFromPath(String path) throws IOException {
        if (!BitmapUtils.isValidImage(path)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        String orientationStr = new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION);
        Matrix matrix = new Matrix();
        matrix.setRotate(BitmapUtils.orientationToDegrees(orientationStr));
        return wrap(BitmapUtils.scaleBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false), 2048));
    }

    /**
     * Returns null for a null bitmap or when scaleBitmap gives back null; otherwise wraps the
     * scaled copy.
     */
    public static BitmapCanvasObject fromBitmap(Bitmap bitmap) {
        BitmapCanvasObject result = null;
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = BitmapUtils.scaleBitmap(bitmap, 2048);
        if (scaled != null) {
            result = wrap(scaled);
        }
        return result;
    }

    public static BitmapCanvasObject wrap(Bitmap bitmap) {
        return new BitmapCanvasObject(GlTexture.fromBitmap(bitmap));
    }

    private BitmapCanvasObject(GlTexture texture2) {
        super(texture2.width, texture2.height);
        this.texture = texture2;
        this.texture.setSmooth(true);
    }

    @Override
    public GlTexture getTexture() {
        return this.texture;
    }

    /**
     * Can be called more than once: the texture is dropped after its release, and getTexture then
     * returns null.
     */
    @Override
    public void release() {
        if (this.texture != null) {
            this.texture.release();
            this.texture = null;
        }
    }
}
