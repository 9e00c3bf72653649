/*
 * Builds one vertex array and one index array of transformed rectangles, where each vertex carries
 * a shade value, a corner coordinate and the rectangle's unmapped size. addQuad maps a centered w
 * by h rectangle through a Matrix. addQuadData then writes its four vertices and two triangles and
 * returns a padded bounding box. The buffer getters copy only the first quadCount quads for
 * drawing, and clear only resets the count.
 */
package garteto.batch;

import android.graphics.Matrix;

import com.renlenex.draw.util.BufferFactory;
import com.renlenex.draw.util.math.MathUtils;
import com.renlenex.draw.util.math.Rectangle;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ShadedQuadBatch
{
   private float[] vertices = new float[28000]; // four vertices with x, y, shade, u, v, width, height
   private short[] indices = new short[6000];
   private int quadCount = 0;
   private float[] corners = new float[8];

   private FloatBuffer vertexBuffer;
   private ShortBuffer indexBuffer;

   private Rectangle bounds = new Rectangle();

   public Rectangle addQuad(float w, float h, Matrix matrix, float shadeAmount)
   {
      // Corners are taken in the order (-w/2,-h/2), (-w/2,h/2), (w/2,h/2), (w/2,-h/2) and mapped
      // in place.
      corners[0] = -w / 2;
      corners[1] = -h / 2;
      corners[2] = -w / 2;
      corners[3] = h / 2;
      corners[4] = w / 2;
      corners[5] = h / 2;
      corners[6] = w / 2;
      corners[7] = -h / 2;
      matrix.mapPoints(corners);

      return addQuadData(corners, shadeAmount, w, h);
   }

   private Rectangle addQuadData(float[] quadData, float shadeAmount, float w, float h)
   {
      ensureCapacity();

      final int v = quadCount * 4;
      final int i = quadCount * 6;

      // 28 floats per quad; quadCount 2 gives b = 56 and vertex numbers 8 to 11.
      final int b = quadCount * 28;

      vertices[b] = quadData[0];
      vertices[b + 1] = quadData[1];
      vertices[b + 2] = shadeAmount;
      // u is 0 on the -w/2 side and 1 on the +w/2 side, and v does the same for -h/2 and +h/2.
      // They are set from the unmapped corners, so they stay tied to the rectangle whatever the
      // matrix does.
      vertices[b + 3] = 0;
      vertices[b + 4] = 0;
      // w and h are the sizes before mapping, repeated unchanged on all four vertices.
      vertices[b + 5] = w;
      vertices[b + 6] = h;

      vertices[b + 7] = quadData[2];
      vertices[b + 8] = quadData[3];
      vertices[b + 9] = shadeAmount;
      vertices[b + 10] = 0;
      vertices[b + 11] = 1;
      vertices[b + 12] = w;
      vertices[b + 13] = h;

      vertices[b + 14] = quadData[4];
      vertices[b + 15] = quadData[5];
      vertices[b + 16] = shadeAmount;
      vertices[b + 17] = 1;
      vertices[b + 18] = 1;
      vertices[b + 19] = w;
      vertices[b + 20] = h;

      vertices[b + 21] = quadData[6];
      vertices[b + 22] = quadData[7];
      vertices[b + 23] = shadeAmount;
      vertices[b + 24] = 1;
      vertices[b + 25] = 0;
      vertices[b + 26] = w;
      vertices[b + 27] = h;

      final float minX = MathUtils.min(quadData[0], quadData[2], quadData[4], quadData[6]);
      final float maxX = MathUtils.max(quadData[0], quadData[2], quadData[4], quadData[6]);
      final float minY = MathUtils.min(quadData[1], quadData[3], quadData[5], quadData[7]);
      final float maxY = MathUtils.max(quadData[1], quadData[3], quadData[5], quadData[7]);
      // The box is widened by 1 on every side: corners spanning x 10 to 30 and y 5 to 15 give (9,
      // 4, 22, 12). Every call returns the same Rectangle, so keep a copy if it is needed past the
      // next add.
      bounds.set(minX-1, minY-1, maxX - minX +2, maxY - minY+2);

      // Two triangles share the diagonal from v to v+2; the short cast wraps vertex numbers above
      // 32767.
      indices[i] = (short) (v);
      indices[i + 1] = (short) (v + 1);
      indices[i + 2] = (short) (v + 2);
      indices[i + 3] = (short) (v + 2);
      indices[i + 4] = (short) (v + 3);
      indices[i + 5] = (short) v;

      ++quadCount;

      return bounds;
   }

   public FloatBuffer getVertexBuffer()
   {
      // Only quadCount × 28 floats are copied, and the position goes back to 0 so the reader
      // starts at the first quad.
      if (vertexBuffer == null || vertexBuffer.limit() < vertices.length)
      {
         vertexBuffer = BufferFactory.createFloatBuffer(vertices.length);
      }
      ((Buffer) vertexBuffer).position(0);
      vertexBuffer.put(vertices, 0, quadCount * 28);
      ((Buffer) vertexBuffer).position(0);
      return vertexBuffer;
   }

   public ShortBuffer getIndexBuffer()
   {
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

   public int getQuadCount()
   {
      return quadCount;
   }

   public void clear()
   {
      // Old vertex data stays in place and is overwritten by later adds.
      quadCount = 0;
   }

   private void ensureCapacity()
   {
      // vertex buffer capacity
      if ((quadCount + 1) * 28 > vertices.length)
      {
         // At 1000 quads the next one needs 28028 floats, so the array doubles to 56000.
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
