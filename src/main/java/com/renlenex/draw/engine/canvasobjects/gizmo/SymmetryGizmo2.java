/*
 * Computes the mirror lines and point mappings for symmetric drawing. The constructor picks the
 * mirror count from the mode (1 for horizontal or vertical, 2 for vertical-horizontal, 4 for
 * kaleidoscope) and builds twice that many MatrixTransforms. update stores the size, rotation and
 * centre, then calls updateMirrors. updateMirrors converts the centre to view coordinates through
 * the bounds controller and clips a line at each mirror's angle to the clip rectangle. mapPoint
 * reflects or rotates an image point about the centre for one copy index. A single scratch PointF
 * is shared by mapPoint and updateMirrors, so mapPoint's result is overwritten by the next call to
 * either.
 */
package com.renlenex.draw.engine.canvasobjects.gizmo;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.renlenex.draw.engine.brush.symmetry.SymmetryMode;
import com.renlenex.draw.util.math.MatrixTransform;
import garteto.viewport.MatrixController;

public class SymmetryGizmo2 {

    private MatrixTransform[] mirrorTransforms;
    private MirrorLine[] mirrors;
    private SymmetryMode mode;
    private MatrixController bounds;
    private PointF center;
    private int mirrorCount;
    private int width;
    private int height;
    private Matrix matrix = new Matrix();
    private float rotation;
    private float[] mappedPoint = new float[2];
    /**
     * Reused scratch point; callers that keep mapPoint's result must copy it before calling
     * mapPoint or updateMirrors again.
     */
    private PointF transformedPoint = new PointF();

    /**
     * Starts at the bounds size; setClipSize changes it but the mirror lines keep their old ends
     * until updateMirrors runs.
     */
    private int clipWidth;
    private int clipHeight;

    public SymmetryGizmo2(SymmetryMode symmetryMode, MatrixController imageProperties) {
        mode = symmetryMode;
        bounds = imageProperties;
        center = new PointF();
        clipWidth = bounds.getWidth();
        clipHeight = bounds.getHeight();
        initMirrors();
    }

    public void setClipSize(int width, int height){
        this.clipWidth = width;
        this.clipHeight = height;
    }

    /**
     * A mode outside the four listed leaves mirrorCount at 0 and both arrays empty.
     */
    private void initMirrors() {
        if (mode.equals(SymmetryMode.VERTICAL_HORIZONTAL)) {
            mirrorCount = 2;
        } else if (mode.equals(SymmetryMode.KALEIDOSCOPE)) {
            mirrorCount = 4;
        } else if (mode.equals(SymmetryMode.HORIZONTAL) || mode.equals(SymmetryMode.VERTICAL)) {
            mirrorCount = 1;
        }
        mirrors = new MirrorLine[mirrorCount];
        for (int i = 0; i < mirrors.length; i++) {
            mirrors[i] = new MirrorLine(0.0f, new PointF(), new PointF());
        }

        // Transforms come in pairs: the even index passes 1 as the first argument and the odd
        // index passes -1, with kaleidoscope cycling the angle argument through 0, 90, 180 and
        // 270.
        mirrorTransforms = new MatrixTransform[mirrorCount * 2];

        switch (mode) {
            case HORIZONTAL:
                mirrorTransforms[0] = new MatrixTransform(1,0,1,1);
                mirrorTransforms[1] = new MatrixTransform(-1,0,1,-1);
                break;
            case VERTICAL:
                mirrorTransforms[0] = new MatrixTransform(1,0,1,1);
                mirrorTransforms[1] = new MatrixTransform(-1,180,1,-1);
                break;
            case VERTICAL_HORIZONTAL:
                mirrorTransforms[0] = new MatrixTransform(1,0,1,1);
                mirrorTransforms[1] = new MatrixTransform(-1,180,1,-1);
                mirrorTransforms[2] = new MatrixTransform(1,180,1,1);
                mirrorTransforms[3] = new MatrixTransform(-1,0,1,-1);
                break;
            case KALEIDOSCOPE:
                mirrorTransforms[0] = new MatrixTransform(1,0,1,1);
                mirrorTransforms[1] = new MatrixTransform(-1,90,1,-1);
                mirrorTransforms[2] = new MatrixTransform(1,90,1,1);
                mirrorTransforms[3] = new MatrixTransform(-1,180,1,-1);
                mirrorTransforms[4] = new MatrixTransform(1,180,1,1);
                mirrorTransforms[5] = new MatrixTransform(-1,270,1,-1);
                mirrorTransforms[6] = new MatrixTransform(1,270,1,1);
                mirrorTransforms[7] = new MatrixTransform(-1,0,1,-1);
                break;
        }
    }

    public void update(int width, int height, PointF newCenter, float rotation) {
        this.height = height;
        this.width = width;
        this.rotation = rotation;
        if (newCenter == null) {
            // The null-centre default uses integer division, so a width of 801 puts the centre at
            // x 400.
            setCenter((float) (width / 2), (float) (height / 2));
        }else{
            setCenter(newCenter.x, newCenter.y);
        }
        updateMirrors();
    }

    public SymmetryMode getMode() {
        return mode;
    }

    public void updateMirrors() {
        // coordinate transformations
        transformedPoint.set(center);
        bounds.imageToView(transformedPoint);
        // Flips y to count up from the clip bottom, which the intercept formulas below rely on.
        transformedPoint.y = clipHeight - transformedPoint.y;
        // The gap between mirror angles: 180 degrees for one mirror, 90 for two and 45 for four.
        float diff = 360 / (float) (mirrorCount * 2);
        float angle;
        for (int m = 0; m < mirrors.length; m++) {
            MirrorLine mirror = mirrors[m];
            angle = (m * diff) + rotation + bounds.getRotation();

            if (mode == SymmetryMode.VERTICAL) {
                // Turns the single vertical-mode mirror upright.
                angle += 90f;
            }

            mirror.setAngle(angle);

            // Near 90 degrees the tangent grows without bound, so the line is set straight through
            // the centre's x from bottom to top.
            if (angle >= 89.9 && angle <= 90.1) {
                mirror.setStart(transformedPoint.x, clipHeight);
                mirror.setEnd(transformedPoint.x, 0);
            }else {
                boolean hasPoint = false;
                // result1 is the line's y at x 0, result2 its y at x clipWidth, result3 its x at y
                // 0 and result4 its x at y clipHeight; up to two in-range hits become the start
                // and end. Example: a 100×100 clip with the centre at view (50,50) and angle 45
                // gives result1 0 (rejected by the strict check), result2 100 as start, result3 0
                // as end and result4 100 rejected, so the line runs from (100,100) to (0,0).
                float result1 = (float) (clipHeight - transformedPoint.y - Math.tan(Math.toRadians(angle)) * transformedPoint.x);
                if (result1 > 0 && result1 < clipHeight) {
                    hasPoint = true;
                    mirror.setStart(0, result1);
                }

                float result2 = (float) (result1 + clipWidth * Math.tan(Math.toRadians(angle)));
                if (result2 >= 0 && result2 <= clipHeight) {
                    if (hasPoint) {
                        mirror.setEnd(clipWidth, result2);
                    } else {
                        mirror.setStart(clipWidth, result2);
                    }
                    hasPoint = true;
                }

                float result3 = (float) (-result1 / Math.tan(Math.toRadians(angle)));
                if (result3 >= 0 && result3 < clipWidth) {
                    if (hasPoint) {
                        mirror.setEnd(result3, 0);
                    } else {
                        mirror.setStart(result3, 0);
                    }
                }

                float result4 = (float) ((clipHeight - result1) / Math.tan(Math.toRadians(angle)));
                if (result4 >= 0 && result4 < clipWidth) {
                    mirror.setEnd(result4, clipHeight);
                }
            }
        }
    }

    /**
     * Index 0 returns the point unchanged. Odd indices flip y about the centre and then rotate;
     * even indices only rotate, e.g. kaleidoscope index 2 with rotation 0 turns the point 90
     * degrees about the centre.
     */
    public PointF mapPoint(float x, float y, int index) {
        matrix.reset();

        if (index > 0) {
            // The division is integer before it is stored as a float; it stays exact for the 1, 2
            // and 4 mirror counts.
            float mirrorDiff = 360 / (mirrorCount * 2);
            float originalMirrorAngle = (index * mirrorDiff) + rotation;

            if (index % 2 == 1) {
                // odd indices reflect the point across the mirror axis
                float angle = mode == SymmetryMode.VERTICAL ? originalMirrorAngle + 180f : originalMirrorAngle;
                matrix.setScale(1, -1, center.x, center.y);
                matrix.postRotate(angle + mirrorDiff + rotation, center.x, center.y);
            } else {
                matrix.postRotate(originalMirrorAngle - rotation, center.x, center.y);
            }

            mappedPoint[0] = x;
            mappedPoint[1] = y;
            matrix.mapPoints(mappedPoint);
            transformedPoint.set(mappedPoint[0], mappedPoint[1]);
        } else {
            transformedPoint.set(x, y);
        }

        return transformedPoint;
    }

    public MatrixTransform getTransform(int i) {
        return mirrorTransforms[i];
    }

    public MatrixController getBounds() {
        return bounds;
    }

    public MirrorLine getMirror(int idx) {
        return mirrors[idx];
    }

    public void setCenterY(float y) {
        center.y = y;
    }

    public void setCenterX(float x) {
        center.x = x;
    }

    public int getMirrorCount() {
        return mirrorCount;
    }

    public int getTransformCount() {
        return mirrorCount * 2;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setCenter(float x, float y) {
        center.set(x, y);
    }

    /**
     * Does not recompute the mirror lines; updateMirrors or update must run for them to follow the
     * new rotation.
     */
    public void setRotation(float angle) {
        this.rotation = angle;
        for (int i = 1; i < mirrorTransforms.length; i++) {
            if (i%2 != 0){// only the odd-indexed transforms take the rotation
                mirrorTransforms[i].setAngle(angle);
            }
        }
    }

    public float getRotation() {
        return rotation;
    }

    public PointF getCenter() {
        return center;
    }

    public int getClipWidth(){
        return clipWidth;
    }

    public int getClipHeight(){
        return clipHeight;
    }

    /**
     * Inner class whose start and end points are live objects that updateMirrors changes in place,
     * so getStart and getEnd always show the latest clipped line.
     */
    public class MirrorLine {
        private float angle;
        private PointF start;
        private PointF end;

        public MirrorLine(float angle, PointF start, PointF end) {
            this.angle = angle;
            this.start = start;
            this.end = end;
        }

        public float getAngle() {
            return angle;
        }

        public void setAngle(float angle) {
            this.angle = angle;
        }

        public void setStart(float x, float y) {
            start.set(x, y);
        }

        public void setEnd(float x, float y) {
            end.set(x, y);
        }

        public PointF getStart() {
            return start;
        }

        public PointF getEnd() {
            return end;
        }
    }
}
