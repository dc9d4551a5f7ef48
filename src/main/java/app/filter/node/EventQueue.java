package app.filter.node;

import android.opengl.GLES20;

/**
 * A render target slot in a filter graph: the GL texture a node reads from or writes to. Copies
 * share the texture id; release deletes the texture.
 */
public class EventQueue {
   public int id;

   public EventQueue(int id) {
      this.id = id;
   }

   public EventQueue(EventQueue other) {
      this.id = other.id;
   }

   public void set(EventQueue other) {
      this.id = other.id;
   }

   public void release() {
      if (id > 0) {
         GLES20.glDeleteTextures(1, new int[]{id}, 0);
      }
      id = -1;
   }
}
