/*
 * Builds a one-directional Gaussian blur shader at construction time: the static factory derives a
 * tap radius from sigma, computes weights, and writes them as constants into generated GLSL.
 * Neighbouring taps are merged in pairs so each pair costs one texture read at a weighted offset.
 * dx and dy give the step per tap, so one instance blurs along a single axis, and a full blur
 * needs two passes.
 */
package garteto.shader;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class GaussianBlurProgram extends ShaderProgram {
    private float sigma;
    private float radius;

    public static GaussianBlurProgram create(float sigma, float dx, float dy) {
        // The radius covers three standard deviations; sigma 1 gives radius 3, sigma 1.2 gives
        // ceil(3.6) = 4.
        int radius = (int) Math.ceil(3.0f * sigma);
        GaussianBlurProgram program = new GaussianBlurProgram(
                vertexShaderSource(),
                buildFragmentShader(sigma, radius, dx, dy));
        // The fields are assigned after the super constructor has already linked the program.
        program.radius = radius;
        program.sigma = sigma;
        return program;
    }

    private GaussianBlurProgram(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public float getSigma() {
        return sigma;
    }
    public float getRadius() {
        return radius;
    }

    /**
     * Vertices are interleaved x,y,u,v at 16 bytes each, with the texture coordinate starting at
     * float 2.
     */
    public void setVertexPointers(FloatBuffer vertexBuffer) {
        ((Buffer) vertexBuffer).position(0);
        setVertexAttribute(
                "a_Position",
                2,
                GLES20.GL_FLOAT,
                16,
                vertexBuffer);

        ((Buffer) vertexBuffer).position(2);
        setVertexAttribute(
                "a_TextureCoordinate",
                2,
                GLES20.GL_FLOAT,
                16,
                vertexBuffer);
    }

    public void setMatrix(float[] matrix) {
        setUniformMatrix3("u_Matrix", matrix);
    }

    public void disableAttributes() {
        disableVertexAttribute("a_Position");
        disableVertexAttribute("a_TextureCoordinate");
    }

    private static String vertexShaderSource() {
        return "" +
                "precision highp float;\n" +
                "uniform mat3 u_Matrix;\n" +
                "attribute vec2 a_Position;\n" +
                "attribute vec2 a_TextureCoordinate;\n" +
                "varying vec2 v_TextureCoordinate;\n" +

                "void main() {\n" +
                "\tv_TextureCoordinate = a_TextureCoordinate;\n" +
                "\tgl_Position = vec4(u_Matrix * vec3(a_Position, 1.0), 1.0);\n" +
                "}";
    }

    private static String buildFragmentShader(float sigma, int radius, float dx, float dy) {
        // Linear-sampling Gaussian blur: neighbouring taps are merged into pairs read with one lookup each

        final double twoSigma2 = 2.0 * sigma * sigma;

        // calculate weights (for all offsets) and use them to calculate weights and off-sets of each pair of off-sets
        double normal_factor = 1.0 / Math.sqrt(Math.PI * twoSigma2);
        float[] weights = new float[radius + 1];
        // Taps 1..radius are paired, giving (radius+1)/2 pairs; radius 3 gives 2 pairs and radius
        // 4 gives 2 pairs with the last tap unpaired.
        float[] offsets = new float[(radius + 1) / 2];
        float[] pair_weights = new float[(radius + 1) / 2];
        for(int i = 0; i <= radius; i++)
        {
            weights[i] = (float)(normal_factor * Math.exp(-(i * i) / twoSigma2));
        }
        float total_weight = weights[0];
        for(int i = 0; i < pair_weights.length; i++)
        {
            // Pair i starts at tap 2i+1, so pairs cover taps (1,2), (3,4) and so on.
            int iodd = (i << 1) + 1;
            // When a second tap exists, the pair offset is the weight-averaged position, so a
            // linear-filtered read between the two taps returns their weighted sum; sigma 1 gives
            // pair 0 at (w1+2*w2)/(w1+w2).
            if(iodd < weights.length - 1)
            {
                pair_weights[i] = weights[iodd] + weights[iodd + 1];
                float o1 = (float) iodd * weights[iodd];
                float o2 = (float) (iodd + 1) * weights[iodd + 1];
                offsets[i] = (o1 + o2) / pair_weights[i];
            }
            else
            {
                // An odd tap left without a partner is sampled at its own integer offset with its
                // own weight; with sigma 1, pair 1 is tap 3 alone.
                pair_weights[i] = weights[iodd];
                offsets[i] = (float) iodd;
            }
            // Each pair is read on both sides of the centre, so its weight is counted twice in the
            // total.
            total_weight += 2.0f * pair_weights[i];
        }

        //build shader text
        StringBuilder sb = new StringBuilder();
        sb.append("precision highp float;\n");
        sb.append("uniform sampler2D u_Texture2D;\n");
        sb.append("varying vec2 v_TextureCoordinate;\n");
        sb.append("void main() {\n");
        sb.append("  vec4 color0 = texture2D(u_Texture2D, v_TextureCoordinate);\n");
        // color0 is the centre sample; for each pair, an odd-numbered colour is read at +offset
        // and an even-numbered one at -offset, with the offset scaled by dx and dy.
        for(int i = 0; i < pair_weights.length; i++) {
            sb.append("  vec4 color").append((1 + i)*2-1).append(" = texture2D(u_Texture2D, v_TextureCoordinate + vec2(").append(offsets[i] * dx).append(", ").append(offsets[i] * dy).append("));\n");
            sb.append("  vec4 color").append((1 + i)*2).append(" = texture2D(u_Texture2D, v_TextureCoordinate - vec2(").append(offsets[i] * dx).append(", ").append(offsets[i] * dy).append("));\n");
        }

        sb.append("  vec3 sumColor = ");
        sb.append(" color0.rgb * ").append(weights[0]).append(" + ");
        for(int i = 0; i < pair_weights.length; i++) {
            sb.append("color").append((1 + i)*2-1).append(".rgb * ").append(pair_weights[i]).append(" + ");
            sb.append("color").append((1 + i)*2).append(".rgb * ").append(pair_weights[i]);

            if(i != pair_weights.length - 1) {
                sb.append(" + ");
            } else {
                sb.append(";\n");
            }
        }
        sb.append("  float sumAlpha = ");
        sb.append("color0.a * ").append(weights[0]).append(" + ");
        for(int i = 0; i < pair_weights.length; i++) {
            sb.append("color").append((1 + i)*2-1).append(".a * ").append(pair_weights[i]).append(" + ");
            sb.append("color").append((1 + i)*2).append(".a * ").append(pair_weights[i]);

            if(i != pair_weights.length - 1) {
                sb.append(" + ");
            } else {
                sb.append(";\n");
            }
        }
        // The alpha sum is divided by the accumulated weight total before it is written out.
        sb.append("  gl_FragColor = vec4(sumColor, sumAlpha / ").append(total_weight).append(");\n");
        sb.append("}");

        return sb.toString();
    }
}
