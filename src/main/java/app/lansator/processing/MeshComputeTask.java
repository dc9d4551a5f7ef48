package app.lansator.processing;

import android.graphics.Matrix;

import beltevik.vislib.FloatVec;
import beltevik.vislib.IntVec;
import beltevik.vislib.MeshData;
import beltevik.vislib.MeshRendering;

/**
 * This task computes the edge information for creating the mesh.  And sets a mesh image on the preview.
 * The mesh data is requested for the frame ID before the given one.
 */
public class MeshComputeTask implements Runnable {
    public final LansatorPreview lansatorPreview;
    public final int frameId;
    public final Matrix matrix;

    public MeshComputeTask(LansatorPreview lansatorPreview, int frameId, final Matrix matrix) {
        this.lansatorPreview = lansatorPreview;
        this.frameId = frameId;
        this.matrix = matrix;
    }

    @Override
    public void run() {
        // Stops before the native mesh computation once the preview is disposed. dispose()
        // recycles and clears the bitmap that would be passed below, so this is checked again
        // after the computation.
        if (lansatorPreview.disposed) {
            return;
        }

        // With frameId 0, the requested ID is -1.
        final MeshData meshData = MeshRendering.computeMeshDataForFrameId(frameId - 1, lansatorPreview.dataPath);
        final IntVec meshPointPairIndices = meshData.getEdge_pair_indices();
        final FloatVec meshPointVertices = meshData.getMesh_point_coordinates();

        // Under the lock dispose() takes, so the bitmap can't be recycled while it is handed over.
        synchronized (lansatorPreview.lock) {
            final android.graphics.Bitmap bitmap = lansatorPreview.bitmap;
            if (lansatorPreview.disposed || bitmap == null || bitmap.isRecycled()) {
                return;
            }

            lansatorPreview
                    .processor
                    .setImage(
                            bitmap,
                            meshPointPairIndices,
                            meshPointVertices,
                            lansatorPreview.frontCamera,
                            lansatorPreview.gravityX,
                            matrix);
        }
    }
}
