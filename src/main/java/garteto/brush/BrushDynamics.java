/*
 * Derives a stroke's brush size and opacity at one point of a bezier curve from two values read
 * there: the X value, used as speed, and the Y value, an optional dynamics curve. Both methods map
 * speed from 0.1..0.5 onto 0..1 and blend between a base value and one shifted by the sensitivity,
 * whose sign picks which end is reached at high speed. When curve dynamics are on and the curve
 * point is non-negative, they then scale that result by the curve point.
 */
package garteto.brush;

import android.util.Log;

import com.renlenex.draw.util.math.MathUtils;
import com.renlenex.draw.util.math.bezier.BezierCurve;

public class BrushDynamics {

    public static float computeSize(BezierCurve spline, float r, float brushSize, float brushVelocitySensitivy, boolean enableCurveDynamics) {

        // A zero-length curve at r 0 skips all dynamics and returns the base size.
        if( r==0 && spline.getLength() == 0){
            return brushSize;
        }

        float speed = spline.getXAt(r);
        float brushSizeFactorMax = 2.0f;


        float brushSizeSensitivity01 = Math.abs( brushVelocitySensitivy );

        float minBrushSizeSpeedInfluence = 0.1f;
        float maxBrushSizeSpeedInfluence = 0.5f;
        float speed01 = MathUtils.clamp(  speed, minBrushSizeSpeedInfluence, maxBrushSizeSpeedInfluence);
        // Speed below 0.1 counts as 0 and above 0.5 as 1; e.g. speed 0.3 gives (0.3-0.1)/0.4 =
        // 0.5.
        float range01 = (speed01- minBrushSizeSpeedInfluence )/(maxBrushSizeSpeedInfluence-minBrushSizeSpeedInfluence);


        float termA;
        float termB;
        // Non-negative sensitivity puts brushSize at the low-speed end and the mixed target at the
        // high-speed end; negative sensitivity swaps them. The target mixes toward the fixed 2.0,
        // not a multiple of brushSize: brushSize 1 with sensitivity 0.5 gives 0.5*1 + 0.5*2 = 1.5.
        if (brushVelocitySensitivy >= 0) {
            termA = brushSize;
            termB = (1.0f - brushSizeSensitivity01) * brushSize + brushSizeSensitivity01 * brushSizeFactorMax;
        } else {
            termA = (1.0f - brushSizeSensitivity01) * brushSize + brushSizeSensitivity01 * brushSizeFactorMax;
            termB = brushSize;
        }

        float resultBrushSize = MathUtils.lerp(  termA, termB, range01);
        // apply curve
        if(enableCurveDynamics) {
            float curvePoint = spline.getYAt(r);
            // a negative curve point disables the curve
            if (curvePoint >= 0) {
                curvePoint = Math.min(curvePoint, 1.0f);

                return (int) MathUtils.lerp(resultBrushSize*0.3f, resultBrushSize*1.6f, curvePoint);
            }
        }
        return resultBrushSize;
    }



    /**
     * Returns opacity on the same scale as originalOpacity, truncated to an int.
     */
    public static int computeOpacity(BezierCurve spline, float r, float originalOpacity, float brushVelocitySensitivy, boolean enableCurveDynamics) {

        if( r==0 && spline.getLength() == 0){
            return (int)originalOpacity;
        }

        float speed = spline.getXAt(r);
        float brushVelocitySensitivy01 = Math.abs(brushVelocitySensitivy);

        float minBrushOpacitySpeedInfluence = 0.1f;
        float maxBrushOpacitySpeedInfluence = 0.5f;
        float speed01 = MathUtils.clamp(  speed, minBrushOpacitySpeedInfluence, maxBrushOpacitySpeedInfluence);
        float range01 = (speed01- minBrushOpacitySpeedInfluence )/(maxBrushOpacitySpeedInfluence-minBrushOpacitySpeedInfluence);

        float finalMinOpacity = 0.0f;

        float velocityMinOpacity;
        float velocityMaxOpacity;
        if(brushVelocitySensitivy >= 0) {
            velocityMinOpacity = originalOpacity;
            // Sensitivity s sets the shifted end to original*(1-0.9s), which stays at or above 10%
            // of the original for s up to 1; e.g. 200 with s 0.5 gives 200-0.5*180 = 110.
            velocityMaxOpacity = originalOpacity - brushVelocitySensitivy01*(originalOpacity*0.9f);
        }else{
            velocityMinOpacity = originalOpacity - brushVelocitySensitivy01*(originalOpacity*0.9f);
            velocityMaxOpacity = originalOpacity;
        }

        float resultOpacity = MathUtils.lerp( velocityMinOpacity,  velocityMaxOpacity, range01);
        Log.d("resultOpacity", "result opacity = " + resultOpacity);
        // apply curve
        if(enableCurveDynamics) {
            float curvePoint = spline.getYAt(r);
            // a negative curve point disables the curve
            if (curvePoint >= 0) {
                curvePoint =Math.min(curvePoint, 1.0f);
                // Cubing makes low curve values fade fast: 0.5 becomes 0.125, so the result is an
                // eighth of the way from 0 to the speed-adjusted opacity.
                curvePoint = (float)Math.pow(curvePoint, 3);
                float curvedOpacity = MathUtils.lerp( finalMinOpacity,  resultOpacity, curvePoint);
                return (int) curvedOpacity;
            }
        }
        return (int) resultOpacity;
    }
}
