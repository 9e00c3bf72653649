/*
 * Collects transformed rectangles into one vertex array and one index array for drawing as indexed
 * triangles, pairing each emitted quad with the corners of an earlier one. addQuad maps a centered
 * w by h rectangle through a Matrix and passes the corners to addQuadData. There a pixelSize of 0
 * only records the corners in savedCorners, while a positive value writes a quad whose four
 * vertices carry both the new corners and those saved ones. getVertexBuffer, getIndexBuffer and
 * getIndexCount expose the first quadCount quads. reset empties the batch and re-seeds
 * savedCorners from the most recent corners, so the next positive pass pairs with them.
 */
package garteto.batch;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.renlenex.draw.util.BufferFactory;
import com.renlenex.draw.util.math.MathUtils;
import com.renlenex.draw.util.math.Rectangle;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class CornerQuadBatch
{

   /**
    * Seven floats per vertex and four vertices per quad: position x and y, shade, saved corner x
    * and y, then u and v. ensureCapacity grows the array by doubling.
    */
   private float[] vertices;
   private short[] indices;
   private final int stride;
   private int quadCount;

   private FloatBuffer vertexBuffer;
   private ShortBuffer indexBuffer;
   private Rectangle bounds;

   /**
    * Corners recorded by the last pass-0 call, or copied in by reset; every positive pass reads
    * them, so one pass-0 call can serve many quads.
    */
   private PointF[] savedCorners;
   private float[] corners;
   /**
    * Corners of the most recent call of any pass, including 0 and negative; reset copies them into
    * savedCorners.
    */
   private PointF savedTopLeft, savedTopRight, savedBottomRight, savedBottomLeft;

   public CornerQuadBatch()
   {
      // The initial arrays hold 1000 quads: 28 × 1000 floats and 6 × 1000 indices.
      stride = 28;
      vertices = new float[stride * 1000];
      indices = new short[6000];
      quadCount = 0;
      bounds = new Rectangle();
      corners = new float[8];
      savedCorners = new PointF[4];
      savedCorners[0] = new PointF();
      savedCorners[1] = new PointF();
      savedCorners[2] = new PointF();
      savedCorners[3] = new PointF();
      savedTopLeft = new PointF();
      savedTopRight = new PointF();
      savedBottomRight = new PointF();
      savedBottomLeft = new PointF();
   }

   public Rectangle addQuad(float w, float h, Matrix matrix, float shadeAmount, int pixelSize) {
      // Before mapping, the corners are (-w/2,-h/2), (-w/2,h/2), (w/2,h/2), (w/2,-h/2), and the u,
      // v values written later follow this order; w = 4, h = 2 gives (-2,-1), (-2,1), (2,1),
      // (2,-1).
      corners[0] = -w / 2;
      corners[1] = -h / 2;
      corners[2] = -w / 2;
      corners[3] = h / 2;
      corners[4] = w / 2;
      corners[5] = h / 2;
      corners[6] = w / 2;
      corners[7] = -h / 2;
      // mapPoints transforms the eight floats in place as four x, y pairs.
      matrix.mapPoints(corners);
      return addQuadData(corners, pixelSize, shadeAmount);
   }

   private Rectangle addQuadData(float[] quadData, int pass, float shadeAmount) {
      ensureCapacity();

      final int v = quadCount * 4;
      final int i = quadCount * 6;
      // pixelSize arrives here as pass, and the branches below pick on its sign.
      if (pass == 0) {
         savedCorners[0].set(quadData[0], quadData[1]);
         savedCorners[1].set(quadData[2], quadData[3]);
         savedCorners[2].set(quadData[4], quadData[5]);
         savedCorners[3].set(quadData[6], quadData[7]);
      }
      if (pass > 0) {

         // b is the first float of this quad; quadCount 3 gives b = 84 and vertex numbers 12 to
         // 15.
         final int b = quadCount * stride;

         vertices[b + 0] = quadData[0];
         vertices[b + 1] = quadData[1];
         vertices[b + 2] = shadeAmount;
         vertices[b + 3] = savedCorners[0].x;
         vertices[b + 4] = savedCorners[0].y;
         vertices[b + 5] = 0;
         vertices[b + 6] = 0;

         vertices[b + 7] = quadData[2];
         vertices[b + 8] = quadData[3];
         vertices[b + 9] = shadeAmount;
         vertices[b + 10] = savedCorners[1].x;
         vertices[b + 11] = savedCorners[1].y;
         vertices[b + 12] = 0;
         vertices[b + 13] = 1;

         vertices[b + 14] = quadData[4];
         vertices[b + 15] = quadData[5];
         vertices[b + 16] = shadeAmount;
         vertices[b + 17] = savedCorners[2].x;
         vertices[b + 18] = savedCorners[2].y;
         vertices[b + 19] = 1;
         vertices[b + 20] = 1;

         vertices[b + 21] = quadData[6];
         vertices[b + 22] = quadData[7];
         vertices[b + 23] = shadeAmount;
         vertices[b + 24] = savedCorners[3].x;
         vertices[b + 25] = savedCorners[3].y;
         vertices[b + 26] = 1;
         vertices[b + 27] = 0;

         // The bounds are the axis-aligned box around the four mapped corners. They are held in
         // one Rectangle that each call overwrites, so a caller that keeps it must copy it.
         final float minX = MathUtils.min(quadData[0], quadData[2], quadData[4], quadData[6]);
         final float maxX = MathUtils.max(quadData[0], quadData[2], quadData[4], quadData[6]);
         final float minY = MathUtils.min(quadData[1], quadData[3], quadData[5], quadData[7]);
         final float maxY = MathUtils.max(quadData[1], quadData[3], quadData[5], quadData[7]);
         bounds.set(minX, minY, maxX - minX, maxY - minY);

         // Two triangles, (v, v+1, v+2) and (v+2, v+3, v), share the diagonal from v to v+2. The
         // short cast wraps vertex numbers above 32767, which starts at quadCount 8192 (v =
         // 32768).
         indices[i] = (short) (v);
         indices[i + 1] = (short) (v + 1);
         indices[i + 2] = (short) (v + 2);
         indices[i + 3] = (short) (v + 2);
         indices[i + 4] = (short) (v + 3);
         indices[i + 5] = (short) v;

         ++quadCount;
      } else {
         // Pass 0 or a negative pass adds no quad and returns an empty rectangle.
         bounds.set(0, 0, 0, 0);
      }
      // These are recorded on every call, so that reset can carry the last corners into
      // savedCorners.
      savedTopLeft.set(quadData[0], quadData[1]);
      savedTopRight.set(quadData[2], quadData[3]);
      savedBottomRight.set(quadData[4], quadData[5]);
      savedBottomLeft.set(quadData[6], quadData[7]);

      return bounds;
   }

   public FloatBuffer getVertexBuffer()
   {
      // The buffer is rebuilt only when the arrays have grown past it. Only quadCount × 28 floats
      // are copied, and the position is rewound to 0 for the reader. Calling position through
      // Buffer binds to Buffer.position(int) rather than the covariant override that newer JDKs
      // declare on FloatBuffer.
      if (vertexBuffer == null || vertexBuffer.limit() < vertices.length)
      {
         vertexBuffer = BufferFactory.createFloatBuffer(vertices.length);
      }
      ((Buffer) vertexBuffer).position(0);
      vertexBuffer.put(vertices, 0, quadCount * stride);
      ((Buffer) vertexBuffer).position(0);
      return vertexBuffer;
   }

   public ShortBuffer getIndexBuffer()
   {
      // Same rebuild, copy and rewind rule as the vertex buffer, with six indices per quad.
      if (indexBuffer == null || indexBuffer.limit() < indices.length)
      {
         indexBuffer = BufferFactory.createShortBuffer(indices.length);
      }
      ((Buffer) indexBuffer).position(0);
      indexBuffer.put(indices, 0, quadCount * 6);
      ((Buffer) indexBuffer).position(0);
      return indexBuffer;
   }

   public int getIndexCount()
   {
      return quadCount * 6;
   }

   /**
    * Older quads stay in the arrays until later adds overwrite them.
    */
   public void reset() {
      quadCount = 0;
      savedCorners[0].set(savedTopLeft);
      savedCorners[1].set(savedTopRight);
      savedCorners[2].set(savedBottomRight);
      savedCorners[3].set(savedBottomLeft);
   }

   private void ensureCapacity()
   {
      // vertex buffer capacity
      if ((quadCount + 1) * stride > vertices.length)
      {
         // At quadCount 1000, the next quad needs 1001 × 28 = 28028 floats, more than 28000, so
         // the array doubles to 56000 with the old contents copied to the front.
         final float[] vertices = new float[this.vertices.length * 2];
         System.arraycopy(this.vertices, 0, vertices, 0, this.vertices.length);
         this.vertices = vertices;
      }

      // index buffer capacity
      if ((quadCount + 1) * 6 > indices.length)
      {
         final short[] indices = new short[this.indices.length * 2];
         System.arraycopy(this.indices, 0, indices, 0, this.indices.length);
         this.indices = indices;
      }
   }

}
