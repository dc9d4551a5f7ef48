/*
 * Shrinks each full frame to a one-eighth size copy. It then pairs that copy, on the UI thread,
 * with the mesh computed for the frame from stabilisation data, and hands both to the
 * MeshFragment. The stabilisation data is loaded once, in the constructor.
 */
package com.beltevik.lansator.Viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.IOHelper;

import beltevik.vislib.FloatVec;
import beltevik.vislib.ISDJavaHelper;
import beltevik.vislib.IntVec;
import beltevik.vislib.MeshData;
import beltevik.vislib.MeshRendering;

import java.io.File;

/**
 * Helper class for mesh
 */

public class MeshHelper
{
	private static final String TAG = "MeshHelper";

	ImageView mMeshImageView = null;
	Matrix mMatrix = null;

	Bitmap mDisplayBmp = null;
	Canvas mDisplayCanvas = null;

	private Paint mPaint = null;
		
	ISDJavaHelper isd_java_helper = null;

	Activity activity = null;
	MeshFragment meshFragment = null;

	String lansatorId = null;

	public MeshHelper( Activity ctx, MeshFragment frag, String meshDir )
	{
		// Stabilisation data is loaded once, from the temp folder of meshDir under the lansator
		// directory.
		isd_java_helper = MeshRendering.load_isd_java( IOHelper.getLansatorDirectory() + File.separator + meshDir + File.separator + "temp" + File.separator + GlobalConstants.g_INTERMEDIATE_STABILIZATION_DATA );
		activity = ctx;
		meshFragment = frag;
		lansatorId = meshDir;
	}

	public void destroy()
	{
		mMeshImageView = null;

		mMatrix = null;

		mDisplayBmp = null;
		mDisplayCanvas = null;

		mPaint = null;

		isd_java_helper = null;

		meshFragment = null;
		lansatorId = null;
	}

	public void displayMesh( final int frameNumber, Bitmap bitmap, final boolean shouldFlipMeshVisualization )
	{
		// Initialize the displayCanvas if necessary
		if (mDisplayBmp == null || mDisplayCanvas == null || mDisplayBmp.getWidth() != bitmap.getWidth()/8 || mDisplayBmp.getHeight() != bitmap.getHeight()/8) {
			// Recreated whenever the frame size changes. The canvas is scaled by 0.125, so drawing
			// the full frame at the origin fills the small bitmap. Example: 1920 by 1080 gives 240
			// by 135; integer division makes 1000 wide into 125.
			mDisplayBmp = Bitmap.createBitmap(bitmap.getWidth()/8, bitmap.getHeight()/8, bitmap.getConfig());
			mDisplayCanvas = new Canvas(mDisplayBmp);
			mDisplayCanvas.scale( 0.125f, 0.125f );
		}

		// Draw the scaled bitmap
		mDisplayCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
		// The UI thread gets a copy because the next call redraws mDisplayBmp, possibly before the
		// runnable runs.
		final Bitmap frameBmp = mDisplayBmp.copy(mDisplayBmp.getConfig(), false);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Mesh computation runs on the UI thread; any exception is logged and that frame
				// is skipped.
				try {
					// Edge pair indices index into the mesh point coordinates, which are stored in y-x order
					MeshData singleMesh = MeshRendering.computeMeshDataForFrameId( frameNumber, isd_java_helper );
					IntVec edge_pair_indices = singleMesh.getEdge_pair_indices();
					FloatVec mesh_point_coordinates = singleMesh.getMesh_point_coordinates();

					meshFragment.setImage(frameBmp, edge_pair_indices, mesh_point_coordinates, shouldFlipMeshVisualization );
				} catch (Exception e) {
					DLog.e(TAG, e.toString());
				}
			}
		});
	}
}
