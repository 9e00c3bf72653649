/*
 * Collects transformed rectangles as textured quads: four vertices of position and texture
 * coordinate each, plus six indices per quad for two triangles. addQuad maps a centered w by h
 * rectangle through a Matrix, appends it and returns its bounding box. The buffer getters copy
 * only the first quadCount quads and rewind them. clear resets the count, so later adds overwrite
 * old data.
 */
package garteto.batch;

import android.graphics.Matrix;

import com.renlenex.draw.util.BufferFactory;
import com.renlenex.draw.util.math.MathUtils;
import com.renlenex.draw.util.math.Rectangle;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class TexturedQuadBatch
{
   private float[] vertices = new float[16000]; // four vertices with x, y, u, v
   private short[] indices = new short[6000];
   private float[] corners = new float[8];

   private int quadCount = 0;

   private FloatBuffer vertexBuffer;
   private ShortBuffer indexBuffer;
   private Rectangle bounds = new Rectangle();

   public Rectangle addQuad(float w, float h, Matrix matrix)
   {
      // Corners run (-w/2,-h/2), (-w/2,h/2), (w/2,h/2), (w/2,-h/2); for w = 10, h = 4 and an
      // identity matrix they are (-5,-2), (-5,2), (5,2), (5,-2).
      corners[0] = -w / 2;
      corners[1] = -h / 2;
      corners[2] = -w / 2;
      corners[3] = h / 2;
      corners[4] = w / 2;
      corners[5] = h / 2;
      corners[6] = w / 2;
      corners[7] = -h / 2;
      matrix.mapPoints(corners);
      // Capacity is checked before quadCount is used for offsets. Quads are added one at a time,
      // so a single doubling always makes room for the write below.
      ensureCapacity();

      final int v = quadCount * 4;
      final int i = quadCount * 6;
      // 16 floats per quad; quadCount 5 gives b = 80 and vertex numbers 20 to 23.
      final int b = quadCount * 16;
      vertices[b] = corners[0];
      vertices[b + 1] = corners[1];
      // u follows the x side and v the y side of the unmapped corner, so texture coordinate (0,0)
      // sits on (-w/2,-h/2) and (1,1) on (w/2,h/2).
      vertices[b + 2] = 0;
      vertices[b + 3] = 0;
      vertices[b + 4] = corners[2];
      vertices[b + 5] = corners[3];
      vertices[b + 6] = 0;
      vertices[b + 7] = 1;
      vertices[b + 8] = corners[4];
      vertices[b + 9] = corners[5];
      vertices[b + 10] = 1;
      vertices[b + 11] = 1;
      vertices[b + 12] = corners[6];
      vertices[b + 13] = corners[7];
      vertices[b + 14] = 1;
      vertices[b + 15] = 0;

      final float minX = MathUtils.min(corners[0], corners[2], corners[4], corners[6]);
      final float maxX = MathUtils.max(corners[0], corners[2], corners[4], corners[6]);
      final float minY = MathUtils.min(corners[1], corners[3], corners[5], corners[7]);
      final float maxY = MathUtils.max(corners[1], corners[3], corners[5], corners[7]);
      // This is the exact axis-aligned box of the mapped corners, stored in one Rectangle that
      // each call overwrites.
      bounds.set(minX, minY, maxX - minX, maxY - minY);

      // Triangles (v, v+1, v+2) and (v+2, v+3, v) cover the quad; the short cast wraps vertex
      // numbers above 32767.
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
      // The buffer is rebuilt only once the arrays outgrow it; quadCount × 16 floats are copied
      // and the position is rewound to 0.
      if (vertexBuffer == null || vertexBuffer.limit() < vertices.length)
      {
         vertexBuffer = BufferFactory.createFloatBuffer(vertices.length);
      }
      ((Buffer) vertexBuffer).position(0);
      vertexBuffer.put(vertices, 0, quadCount * 16);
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
      // Six indices per quad are copied, matching getIndexCount.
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
      quadCount = 0;
   }

   private void ensureCapacity()
   {
      // vertex buffer capacity
      if ((quadCount + 1) * 16 > vertices.length)
      {
         // 1000 quads fill 16000 floats, so the 1001st quad doubles the array to 32000.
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
