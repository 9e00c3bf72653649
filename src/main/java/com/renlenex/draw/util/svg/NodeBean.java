/*
 * Holds one SVG shape as SvgParser builds it: the parsed commands in a list filled through its
 * getter, paint settings that start as filled opaque black, and two Android Paths. Only the
 * command list and the paint fields travel through Java serialization.
 */
package com.renlenex.draw.util.svg;

import android.graphics.Paint;
import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One drawn element of an SVG: its path commands and how it is painted.
 */
public class NodeBean implements Serializable {
    private final List<NodeAttributeBean> nodeAttributeBeanList = new ArrayList<>();
    private Paint.Style style = Paint.Style.FILL;
    private float strokeWidth = 1f;
    /**
     * Left null when SvgParser finds no stroke-linecap; strokeJoin below is likewise null without
     * stroke-linejoin.
     */
    private Paint.Cap strokeCap;
    private Paint.Join strokeJoin;
    /**
     * Alpha from 0 to 255; SvgParser stores opacity 0.5 as 128.
     */
    private int opacity = 255;
    private int color = 0xff000000;
    private int strokeColor = 0xff000000;
    /**
     * Paths are not serializable, so both are transient and come back null after deserialization;
     * SvgParser sets origPath to the unscaled shape.
     */
    private transient Path path;
    private transient Path origPath;

    public List<NodeAttributeBean> getNodeAttributeBeanList() { return nodeAttributeBeanList; }
    public Paint.Style getStyle() { return style; }
    public void setStyle(Paint.Style style) { this.style = style; }
    public float getStrokeWidth() { return strokeWidth; }
    public void setStrokeWidth(float strokeWidth) { this.strokeWidth = strokeWidth; }
    public Paint.Cap getStrokeCap() { return strokeCap; }
    public void setStrokeCap(Paint.Cap strokeCap) { this.strokeCap = strokeCap; }
    public Paint.Join getStrokeJoin() { return strokeJoin; }
    public void setStrokeJoin(Paint.Join strokeJoin) { this.strokeJoin = strokeJoin; }
    public int getOpacity() { return opacity; }
    public void setOpacity(int opacity) { this.opacity = opacity; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int strokeColor) { this.strokeColor = strokeColor; }
    public Path getPath() { return path; }
    public void setPath(Path path) { this.path = path; }
    public Path getOrigPath() { return origPath; }
    public void setOrigPath(Path origPath) { this.origPath = origPath; }
}
