package beltevik.vislib;

import proguard.KeepNative;

/**
 * Mesh of one frame as computed by vislib: point coordinates (x, y pairs) and the index pairs of
 * the edges between them.
 */
@KeepNative
public class MeshData {
  public transient long cPtr;
  public transient boolean cMemOwn;

  public MeshData(long cPtr, boolean cMemoryOwn) {
    this.cPtr = cPtr;
    cMemOwn = cMemoryOwn;
  }

  public IntVec getEdge_pair_indices() {
    IntVec indices = new IntVec();
    getEdge_pair_indices(cPtr, indices);
    return indices;
  }

  public FloatVec getMesh_point_coordinates() {
    FloatVec coordinates = new FloatVec();
    getMesh_point_coordinates(cPtr, coordinates);
    return coordinates;
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        delete(cPtr);
      }
      cPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public static native void getEdge_pair_indices(long cPtr, IntVec out);
  public static native void getMesh_point_coordinates(long cPtr, FloatVec out);
  public static native void delete(long cPtr);
}
