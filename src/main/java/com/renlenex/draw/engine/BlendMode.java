/*
 * Maps each compositing mode to two ways of producing it: a fixed-function GL blend setup through
 * applyBlendFunc, and a GLSL snippet from getFragmentShaderCode that computes Rc and Ra from Sc,
 * Sa, Dc and Da. Constants that do not override applyBlendFunc inherit the base method, which
 * throws, so the GL setup is only usable on constants that supply their own. isNative reports a
 * per-constant flag alongside these. getLayerBlendModes returns a fixed, ordered subset of the
 * constants, and getBlendModeByName turns a constant name back into its mode.
 */
package com.renlenex.draw.engine;

import android.opengl.GLES20;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.khronos.opengles.GL10;
import garteto.bf.GlWrapper;

/**
 * Enumerates the supported blend modes and provides the functionality for applying them.
 * Modes that can be done with OpenGL blend functions override {@link #applyBlendFunc()};
 * every mode also provides a fragment shader snippet that implements it.
 */
public enum BlendMode {
    /**
     * Turns blending off, so each written fragment replaces the target pixel; the snippet matches
     * by copying Sc and Sa straight into Rc and Ra.
     */
    NONE {
        @Override
        public void applyBlendFunc() {
            GlWrapper.disable(GL10.GL_BLEND);
        }

        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Sc;\n" +
                    "Ra = Sa;\n";
        }
    },
    NORMAL {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // Factors (ONE, ONE_MINUS_SRC_ALPHA) under GL_FUNC_ADD compute src + dst·(1 −
            // srcAlpha) for color and alpha alike, which assumes the source color is already
            // multiplied by its alpha; e.g. source (0.5, 0, 0, 0.5) over opaque blue (0, 0, 1, 1)
            // gives (0.5, 0, 0.5, 1).
            GlWrapper.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Sc + Dc * (1.0 - Sa);\n" +
                        "Ra = Sa + Da * (1.0 - Sa);\n";
        }

        @Override
        public boolean isNative() {
            return true;
        }
    },
    ALPHA_BLEND_NO_PREMULT {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // SRC_ALPHA scales the incoming color here, so the source is not expected to be
            // premultiplied; red at alpha 0.5 over transparent black gives red 0.5 and alpha 0.25,
            // because the same factor also scales alpha, as the Ra line of the snippet shows.
            GlWrapper.blendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Sc * Sa + Dc * (1.0 - Sa);\n" +
                        "Ra = Sa * Sa + Da * (1.0 - Sa);\n";
        }

        @Override
        public boolean isNative() {
            return true;
        }
    },
    /**
     * Uses the same blend factors and the same snippet as ALPHA_BLEND_NO_PREMULT; the two
     * constants differ only in name.
     */
    ALPHA_MULTIPLIED_SRC {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            GlWrapper.blendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Sc * Sa + Dc * (1.0 - Sa);\n" +
                        "Ra = Sa * Sa + Da * (1.0 - Sa);\n";
        }

        @Override
        public boolean isNative() {
            return true;
        }
    },
    BRUSH_DRAW {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // Same GL factors as NORMAL and SRC_OVER.
            GlWrapper.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        @Override
        public boolean isNative() {
            return true;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Sc * Sa + Dc * (1.0 - Sa);\n" +
                    "Ra = Sa + Da * (1.0 - Sa);\n";
        }
    },
    BRUSH_ERASE {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // ZERO drops the source color and ONE_MINUS_SRC_ALPHA fades the destination by the
            // source alpha, so a stamp with alpha 0.75 leaves 25% of the existing pixel and alpha
            // 1 clears it to transparent.
            GlWrapper.blendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        @Override
        public boolean isNative() {
            return true;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Dc * (1.0 - Sa);\n" +
                    "Ra = Da * (1.0 - Sa);\n";
        }
    },
    MULTIPLY {
        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            // For opaque inputs (Sa = Da = 1) the two edge terms vanish and Rc = Sc * Dc, e.g. 0.5
            // and 0.4 give 0.2; where Da is 0 the result falls back to Sc. The shared alpha line
            // gives, for Sa 0.5 and Da 0.5, 0.5 + 0.5 − 0.25 = 0.75.
            return "Rc = Sc * Dc + Sc * (1.0 - Da) + Dc * (1.0 - Sa);\n" +
                        "Ra = Sa + Da - Sa * Da;\n";
        }
    },
    SCREEN {
        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            // Opaque 0.5 and 0.4 give 0.5 + 0.4 − 0.2 = 0.7; for inputs in [0, 1] the result is
            // never below either input, since a + b − ab = a + b·(1 − a).
            return "Rc = Sc + Dc - Sc * Dc;\n" +
                        "Ra = Sa + Da - Sa * Da;\n";
        }
    },
    OVERLAY {
        @Override
        public boolean isNative() {
            return true;
        }

        @Override
        public String getFragmentShaderCode() {
            // cf holds 1.0 per channel where 2·Dc ≤ Da and 0.0 elsewhere, so c0·cf + c1·(1 − cf)
            // picks c0 (products) for darker destination channels and c1 for lighter ones without
            // branching; with Da = 1 and Dc.r = 0.3, cf.r is 1 and c0 is used.
            return "vec3 cf = vec3(float(2.0 * Dc.r <= Da), float(2.0 * Dc.g <= Da), float(2.0 * Dc.b <= Da));\n" +
                        "vec3 c0 = 2.0 * Sc * Dc + Sc * (1.0 - Da) + Dc * (1.0 - Sa);\n" +
                        "vec3 c1 = Sc * (1.0 + Da) + Dc * (1.0 + Sa) - 2.0 * Dc * Sc - Da * Sa;\n" +
                        "Rc = c0 * cf + c1 * (1.0 - cf);\n" +
                        "Ra = Sa + Da - Sa * Da;\n";
        }
    },
    DARKEN {
        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            // min compares each color scaled by the other's alpha, so partially transparent inputs
            // are compared on the same footing; opaque 0.3 and 0.7 give 0.3.
            return "Rc = min(Sc * Da, Dc * Sa) + Sc * (1.0 - Da) + Dc * (1.0 - Sa);\n" +
                    "Ra = Sa + Da - Sa * Da;\n";
        }
    },
    LIGHTEN {
        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            // Same shape as DARKEN with max: opaque 0.3 and 0.7 give 0.7.
            return "Rc = max(Sc * Da, Dc * Sa) + Sc * (1.0 - Da) + Dc * (1.0 - Sa);\n" +
                    "Ra = Sa + Da - Sa * Da;\n";
        }
    },
    COLOR_DODGE {
        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            // max(…, 0.001) keeps the divisor at least 0.001 when Sc reaches or exceeds Sa or Da
            // is 0, and min(…, 1.0) caps the ratio; opaque Sc 0.5 and Dc 0.25 give 0.25 / 0.5 =
            // 0.5.
            return "Rc = Sa * Da * min(Dc * Sa / max(Da * (Sa - Sc), 0.001), 1.0) + Sc * (1.0 - Da) + Dc * (1.0 - Sa);\n" +
                        "Ra = Sa + Da - Sa * Da;\n";
        }
    },
    COLOR_BURN {
        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            // Opaque Sc 0.5 and Dc 0.75 give 1 − 0.25 / 0.5 = 0.5; Sc 0 hits the 0.001 floor, so
            // the ratio caps at 1 and the blended term becomes 0 unless Dc equals Da.
            return "Rc = Sa * Da * (1.0 - min(Sa * (Da - Dc) / max(Sc * Da, 0.001), 1.0)) + Sc * (1.0 - Da) + Dc * (1.0 - Sa);\n" +
                        "Ra = Sa + Da - Sa * Da;\n";
        }
    },
    SOFT_LIGHT {
        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            // Dividing by max(Da, 0.001) avoids a zero divisor on a transparent destination;
            // opaque Sc 0.5 makes 2·Sc − Sa zero, so Rc = Dc and the destination is unchanged.
            return "Rc = Dc * (Sa + (2.0 * Sc - Sa) * (1.0 - Dc / max(Da, 0.001))) + Sc * (1.0 - Da) + Dc * (1.0 - Sa);\n" +
                        "Ra = Sa + Da - Sa * Da;\n";
        }
    },
    HARD_LIGHT {
        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            // Same selection as OVERLAY with the test moved to the source: cf is 1.0 where 2·Sc ≤
            // Sa, so darker source channels take c0 and lighter ones take c1.
            return "vec3 cf = vec3(float(2.0 * Sc.r <= Sa), float(2.0 * Sc.g <= Sa), float(2.0 * Sc.b <= Sa));\n" +
                        "vec3 c0 = 2.0 * Sc * Dc + Sc * (1.0 - Da) + Dc * (1.0 - Sa);\n" +
                        "vec3 c1 = Sc * (1.0 + Da) + Dc * (1.0 + Sa) - 2.0 * Dc * Sc - Da * Sa;\n" +
                        "Rc = c0 * cf + c1 * (1.0 - cf);\n" +
                        "Ra  = Sa + Da - Sa * Da;\n";
        }
    },
    DIFFERENCE {
        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            // For opaque inputs this reduces to Sc + Dc − 2·min(Sc, Dc), the absolute difference,
            // e.g. 0.2 and 0.7 give 0.5.
            return "Rc = Sc + Dc - 2.0 * min(Sc * Da, Dc * Sa);\n" +
                        "Ra = Sa + Da - Sa * Da;\n";
        }
    },
    EXCLUSION {
        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            // Opaque 0.5 and 0.5 give 0.5 + 0.5 − 0.5 = 0.5, where DIFFERENCE would give 0.
            return "Rc = (Sc * Da + Dc * Sa - 2.0 * Sc * Dc) + Sc * (1.0 - Da) + Dc * (1.0 - Sa);\n" +
                        "Ra = Sa + Da - Sa * Da;\n";
        }
    },
    CLEAR {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // Both factors ZERO write 0 to every channel whatever the source and destination hold.
            GlWrapper.blendFunc(GLES20.GL_ZERO, GLES20.GL_ZERO);
        }

        @Override
        public boolean isNative() {
            return true;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = vec3(0.0);\n" +
                    "Ra = 0.0;\n";
        }
    },
    COPY {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // ONE, ZERO keeps blending enabled yet replaces the destination with the source
            // outright, the same result NONE reaches by disabling blending.
            GlWrapper.blendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
        }

        @Override
        public boolean isNative() {
            return true;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Sc;\n" +
                    "Ra = Sa;\n";
        }
    },
    /**
     * Same factors and the same formula as NORMAL, with the terms in another order.
     */
    SRC_OVER {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            GlWrapper.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        @Override
        public boolean isNative() {
            return true;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Sc + (1.0 - Sa) * Dc;\n" +
                    "Ra = Sa + (1.0 - Sa) * Da;\n";
        }
    },
    SRC_IN {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // DST_ALPHA scales the source by the destination's alpha and ZERO discards the
            // destination, so an opaque source over destination alpha 0.4 keeps 0.4 of the source.
            GlWrapper.blendFunc(GLES20.GL_DST_ALPHA, GLES20.GL_ZERO);
        }

        @Override
        public boolean isNative() {
            return true;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Sc * Da;\n" +
                    "Ra = Sa * Da;\n";
        }
    },
    SRC_OUT {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // The source survives only where the destination is transparent; destination alpha 0.4
            // keeps 0.6 of the source.
            GlWrapper.blendFunc(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_ZERO);
        }

        @Override
        public boolean isNative() {
            return true;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Sc * (1.0 - Da);\n" +
                    "Ra = Sa * (1.0 - Da);\n";
        }
    },
    SRC_ATOP {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // Color and alpha get separate factors: color becomes Sc·Da + Dc·(1 − Sa), while the
            // alpha pair (ZERO, ONE) keeps the destination alpha as is, matching Ra = Da in the
            // snippet.
            GlWrapper.blendFuncSeparate(GLES20.GL_DST_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GL10.GL_ZERO, GL10.GL_ONE);
        }

        @Override
        public boolean isNative() {
            return true;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Sc * Da + (1.0 - Sa) * Dc;\n" +
                    "Ra = Da;\n";
        }
    },
    DST_OVER {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // Keep the destination and add the source where the destination is transparent
            GlWrapper.blendFunc(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_ONE);
        }

        @Override
        public boolean isNative() {
            return true;
        }

        @Override
        public String getFragmentShaderCode() {
            // An opaque destination (Da = 1) keeps Dc unchanged; a fully transparent one shows Sc.
            // The alpha formula is the same as SRC_OVER's.
            return "Rc = Dc + (1.0 - Da) * Sc;\n" +
                    "Ra = Sa + (1.0 - Sa) * Da;\n";
        }
    },
    DST_IN {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // ZERO, SRC_ALPHA keeps the destination scaled by source alpha: Sa 0.25 leaves a
            // quarter of each destination channel.
            GlWrapper.blendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_ALPHA);
        }

        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Dc * Sa;\n" +
                    "Ra = Da * Sa;\n";
        }
    },
    DST_OUT {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // Same factors as BRUSH_ERASE: source alpha 0.25 leaves 75% of the destination.
            GlWrapper.blendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Dc * (1.0 - Sa);\n" +
                    "Ra = Da * (1.0 - Sa);\n";
        }
    },
    DST_ATOP {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // Color becomes Sc·(1 − Da) + Dc·Sa, while the alpha pair (ONE, ZERO) takes the source
            // alpha outright, which is why the snippet sets Ra = Sa.
            GlWrapper.blendFuncSeparate(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_SRC_ALPHA, GL10.GL_ONE, GL10.GL_ZERO);
        }

        @Override
        public boolean isNative() {
            return true;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Sa * Dc + Sc * (1.0 - Da);\n" +
                    "Ra = Sa;\n";
        }
    },
    XOR {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // Each side is kept only where the other is transparent: two fully opaque pixels
            // cancel to 0, while Sa 1 over Da 0 keeps the source.
            GlWrapper.blendFunc(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }

        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Sc * (1.0 - Da) + Dc * (1.0 - Sa);\n" +
                    "Ra = Sa * (1.0 - Da) + Da * (1.0 - Sa);\n";
        }
    },
    PLUS_DARKER {
        @Override
        public boolean isNative() {
            return false;
        }

        @Override
        public String getFragmentShaderCode() {
            // Opaque 0.6 and 0.7 give 0.6 + 0.7 − 1 = 0.3.
            return "Rc = Sc + Dc - Sa * Da;\n" +
                        "Ra = Sa + Da - Sa * Da;\n";
        }
    },
    PLUS_LIGHTER {
        @Override
        public void applyBlendFunc() {
            GlWrapper.enable(GL10.GL_BLEND);
            GlWrapper.blendEquation(GLES20.GL_FUNC_ADD);
            // ONE, ONE adds both sides for color and alpha alike; 0.6 and 0.7 sum to 1.3 in the
            // snippet, which applies no cap of its own.
            GlWrapper.blendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        }

        @Override
        public boolean isNative() {
            return true;
        }

        @Override
        public String getFragmentShaderCode() {
            return "Rc = Sc + Dc;\n" +
                    "Ra = Sa + Da;\n";
        }
    };

    /**
     * Apply the blend mode blend functions to GL
     */
    public void applyBlendFunc() {
        // Reached by every constant that does not override this method, such as MULTIPLY or
        // OVERLAY; the message carries the constant's name.
        throw new UnsupportedOperationException(this.name() + " mode cannot be done with blend functions");
    }

    /**
     * Builds a new list on each call, so callers may change it freely; NONE and the ALPHA_ and
     * BRUSH_ constants are left out, and the list keeps the order of the add calls below.
     */
    public static List<BlendMode> getLayerBlendModes() {
        List<BlendMode> blendModes = new ArrayList<>();

        blendModes.add(NORMAL);
        blendModes.add(MULTIPLY);
        blendModes.add(SCREEN);
        blendModes.add(OVERLAY);
        blendModes.add(DARKEN);
        blendModes.add(LIGHTEN);
        blendModes.add(COLOR_DODGE);
        blendModes.add(COLOR_BURN);
        blendModes.add(SOFT_LIGHT);
        blendModes.add(HARD_LIGHT);
        blendModes.add(DIFFERENCE);
        blendModes.add(EXCLUSION);

        blendModes.add(CLEAR);
        blendModes.add(COPY);
        blendModes.add(SRC_OVER);
        blendModes.add(SRC_IN);
        blendModes.add(SRC_OUT);
        blendModes.add(SRC_ATOP);
        blendModes.add(DST_OVER);
        blendModes.add(DST_IN);
        blendModes.add(DST_OUT);
        blendModes.add(DST_ATOP);
        blendModes.add(XOR);
        blendModes.add(PLUS_DARKER);
        blendModes.add(PLUS_LIGHTER);

        return blendModes;
    }

    /**
     * Linear scan over values() with a case-sensitive exact match on the constant name, stopping
     * at the first hit; "MULTIPLY" returns MULTIPLY while "Multiply" or any unknown name returns
     * null. name must be non-null, or the equals call throws NullPointerException.
     */
    public static BlendMode getBlendModeByName(String name) {
        BlendMode result = null;
        for (BlendMode mode : BlendMode.values()) {
            if (name.equals(mode.name())) {
                result = mode;
                break;
            }
        }
        return result;
    }

    /**
     * @return the snippet of the fragment shader code that implements this blend mode
     */
    public abstract String getFragmentShaderCode();

    /**
     * @return whether this blend mode is flagged as native
     */
    public abstract boolean isNative();
}
