/*
 * Loads a vector image from an app asset, parsed into an SvgBean holding a list of nodes, and
 * draws those nodes to a Canvas. The style setters apply one value to every node. draw builds each
 * node's Path on first use from its stored commands, scaled by the current scaleX and scaleY, and
 * caches it together with a copy kept as the original; scaleAndTranslate later rebuilds node paths
 * from that copy. Parceling keeps only the bean and the two scale factors.
 */
package com.renlenex.draw.util.svg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Xfermode;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;

public class Svg implements Parcelable {
    private static final String TAG = Svg.class.getSimpleName();

    private Paint paint;
    private Matrix matrix;
    private Matrix scaleMatrix;
    /**
     * These only affect node paths built after they change.
     */
    private float scaleX;
    private float scaleY;

    public SvgBean bean = null;
    private String fileName;

    /**
     * If the asset cannot be opened or parsed, the error is printed and fileName stays null; the
     * stream is closed either way.
     */
    public Svg(Context pContext, String fileName) {
        paint = new Paint();
        matrix = new Matrix();
        scaleMatrix = new Matrix();
        scaleX = 1f;
        scaleY = 1f;

        SvgParser parser = new SvgParser();

        this.bean = new SvgBean();
        InputStream inputStream = null;
        try {
            inputStream = pContext.getAssets().open(fileName);
            parser.parse(inputStream, bean);
            this.fileName = fileName;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setStyle(Paint.Style pStyle) {
        // The loop variable shadows the field, but the expression after the colon is outside its
        // scope, so it still reads the field's node list.
        for (NodeBean bean : bean.getNodeList()) {
            bean.setStyle(pStyle);
        }
    }

    public void setStrokeWidth(float pWidth) {
        for (NodeBean bean : bean.getNodeList()) {
            bean.setStrokeWidth(pWidth);
        }
    }

    public void setStrokeColor(int pColor) {
        for (NodeBean bean : bean.getNodeList()) {
            bean.setStrokeColor(pColor);
        }
    }

    public void setStrokeCap(Paint.Cap pStrokeCap) {
        for (NodeBean bean : bean.getNodeList()) {
            bean.setStrokeCap(pStrokeCap);
        }
    }

    public void setStrokeJoin(Paint.Join pStrokeJoin) {
        for (NodeBean bean : bean.getNodeList()) {
            bean.setStrokeJoin(pStrokeJoin);
        }
    }

    public void setOpacity(int pOpacity) {
        for (NodeBean bean : bean.getNodeList()) {
            bean.setOpacity(pOpacity);
        }
    }

    public void setColor(int pColor) {
        for (NodeBean bean : bean.getNodeList()) {
            bean.setColor(pColor);
        }
    }

    /**
     * Scale is applied before translation, to a fresh copy of each node's original path, so
     * repeated calls do not stack; that original already carries the scale used when it was built.
     * Nodes not yet drawn have no original and are skipped, and their first draw applies only the
     * new scale.
     */
    public void scaleAndTranslate(float pScaleX, float pScaleY, float pDx, float pDy) {
        scaleX = pScaleX;
        scaleY = pScaleY;
        Matrix m = new Matrix();
        m.setScale(pScaleX, pScaleY);
        m.postTranslate(pDx, pDy);
        for(NodeBean bean : bean.getNodeList()) {
            Path originPath = bean.getOrigPath();
            if (originPath == null) {
                continue;
            }
            Path p = new Path();
            p.set(originPath);
            p.transform(m);
            bean.setPath(p);
        }
    }

    public void draw(Canvas canvas, int alpha, int color, Xfermode xfermode) {
        scaleMatrix.setScale(scaleX, scaleY);
        for (NodeBean bean : bean.getNodeList()) {
            // The Paint is shared by all nodes, so reset drops the previous node's cap, join and
            // other settings.
            paint.reset();
            paint.setColor(bean.getColor());
            paint.setStrokeWidth(bean.getStrokeWidth());
            paint.setStyle(bean.getStyle());

            if (bean.getStrokeCap() != null) {
                paint.setStrokeCap(bean.getStrokeCap());
            }

            if (bean.getStrokeJoin() != null) {
                paint.setStrokeJoin(bean.getStrokeJoin());
            }

            // Build the path from the node's commands on first draw
            if (bean.getPath() == null) {
                Path path = new Path();
                // EVEN_ODD leaves regions covered an even number of times, such as overlaps,
                // unfilled.
                path.setFillType(Path.FillType.EVEN_ODD);

                // Commands 1 to 4 add move, line, quadratic and cubic segments; any other value
                // adds nothing.
                for (NodeAttributeBean attributeBean : bean.getNodeAttributeBeanList()) {
                    switch (attributeBean.getCommand()) {
                        case 1:
                            path.moveTo(attributeBean.getFx(), attributeBean.getFy());
                            break;
                        case 2:
                            path.lineTo(attributeBean.getFx(), attributeBean.getFy());
                            break;
                        case 3:
                            path.quadTo(
                                    attributeBean.getFx(),
                                    attributeBean.getFy(),
                                    attributeBean.getFx1(),
                                    attributeBean.getFy1());
                            break;
                        case 4:
                            path.cubicTo(
                                    attributeBean.getFx(),
                                    attributeBean.getFy(),
                                    attributeBean.getFx1(),
                                    attributeBean.getFy1(),
                                    attributeBean.getFx2(),
                                    attributeBean.getFy2());
                            break;
                    }
                }
                path.transform(scaleMatrix);
                bean.setPath(path);

                Path origPath = new Path();
                origPath.set(path);
                bean.setOrigPath(origPath);
            }

            // Set after the node's color, so every node draws in the caller's color; the node's
            // opacity then replaces that color's alpha.
            paint.setColor(color);
            paint.setAntiAlias(true);
            paint.setAlpha(bean.getOpacity());

            final int oldAlpha = paint.getAlpha();
            // Scales node opacity by alpha/255 in integer math: opacity 200 with alpha 128 gives
            // 25600/255 = 100.
            paint.setAlpha(oldAlpha * alpha / 255);

            paint.setXfermode(xfermode);

            canvas.drawPath(bean.getPath(), paint);
        }
    }

    /**
     * Comes from the parsed document, unaffected by any scale applied later.
     */
    public float getWidth() {
        return bean.getOriginalWidth();
    }

    public float getHeight() {
        return bean.getOriginalHeight();
    }

    /**
     * Reads in writeToParcel's order: bean, scaleX, scaleY. fileName is not parceled and stays
     * null.
     */
    public Svg(Parcel in) {
        paint = new Paint();
        matrix = new Matrix();
        scaleMatrix = new Matrix();
        scaleX = 1f;
        scaleY = 1f;
        bean = (SvgBean) in.readSerializable();
        scaleX = in.readFloat();
        scaleY = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(bean);
        dest.writeFloat(scaleX);
        dest.writeFloat(scaleY);
    }

    public static final Creator<Svg> CREATOR = new Creator<Svg>() {
        @Override
        public Svg createFromParcel(Parcel in) {
            return new Svg(in);
        }

        @Override
        public Svg[] newArray(int size) {
            return new Svg[size];
        }
    };
}
