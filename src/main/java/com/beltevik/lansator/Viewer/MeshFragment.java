/*
 * Fragment that shows a camera frame under a mesh overlay. onCreateView inflates the image and
 * draw views and builds a RenderScript blur plus a colour matrix that swaps red and blue. For each
 * frame, setImage runs the bitmap through them with blurBitmap and maps normalised mesh points to
 * draw-view pixels. On the first frame after creation or clearImage, it also fits the image to the
 * screen with a rotate-and-scale matrix. blurBitmap relies on the scripts, so it must follow
 * onCreateView.
 */
package com.beltevik.lansator.Viewer;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Matrix3f;
import android.renderscript.RenderScript;
import android.renderscript.ScriptGroup;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.helpers.UIHelper;

import beltevik.vislib.FloatVec;
import beltevik.vislib.IntVec;

/**
 * Fragment for mesh visualization
 * ImageView to show the blurred, color filtered lansator frame
 * Drawview on top of the ImageView for drawing the mesh lines
 */

public class MeshFragment extends Fragment
{
	View view = null;
	ImageView imageView = null;
	MeshDrawView drawView = null;

	private RenderScript RS_;
    private ScriptIntrinsicBlur sib_;
	private ScriptIntrinsicColorMatrix sicm_;

	/**
	 * Built on the first blurBitmap call and reset in onCreateView, so the group is rebuilt for
	 * the new RenderScript.
	 */
	private ScriptGroup.Builder sBuilder_ = null;
	private ScriptGroup sGroup_;

	private boolean didApplyTransformMatrix_;

	/**
	 * Sized from the first input and then reused, so later inputs are expected to match its size
	 * and config; every call returns this same bitmap, overwritten each time.
	 */
	private Bitmap outputBitmap_ = null;
	private Allocation tmpOut_ = null;

	public Bitmap blurBitmap(Bitmap inputBitmap) {

		if (outputBitmap_ == null) {
			outputBitmap_ = Bitmap.createBitmap(
					inputBitmap.getWidth(), inputBitmap.getHeight(), inputBitmap.getConfig());
			tmpOut_ = Allocation.createFromBitmap(RS_, outputBitmap_);
		}

		Allocation tmpIn = Allocation.createFromBitmap(RS_, inputBitmap);
		sib_.setInput(tmpIn);

		if (sBuilder_ == null) {
			sBuilder_ = new ScriptGroup.Builder(RS_);

			sBuilder_.addKernel(sib_.getKernelID());
			sBuilder_.addKernel(sicm_.getKernelID());
			// Blur output feeds the colour matrix input, so only the colour matrix writes tmpOut_.
			sBuilder_.addConnection(tmpIn.getType(), sib_.getKernelID(), sicm_.getKernelID());

			sGroup_ = sBuilder_.create();

			sGroup_.setOutput(sicm_.getKernelID(), tmpOut_);
		}

		sGroup_.execute();
		tmpIn.destroy();

		tmpOut_.copyTo(outputBitmap_);
		return outputBitmap_;
	}

	public void clearImage()
	{
		if( imageView != null ){
			imageView.setImageBitmap(null);
		}
		drawView.setAlpha(0.0f);
		didApplyTransformMatrix_ = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View layout = inflater.inflate(R.layout.mesh_fragment, container, false);

		//Avoid viewer scrolling
		layout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		
		view = layout;
		imageView = (ImageView)layout.findViewById(R.id.layout_mesg_image_view);
		drawView = (MeshDrawView)layout.findViewById(R.id.layout_mesg_draw_view);
		
		didApplyTransformMatrix_ = false;
		sBuilder_ = null;
		// Drops the previous view's output so blurBitmap allocates anew against the new
		// RenderScript.
		if (tmpOut_ != null) {
			tmpOut_.destroy();
			tmpOut_ = null;
		}
		outputBitmap_ = null;

		RS_ = RenderScript.create(AppController.getInstance().getApplicationContext());

		//Color matrix set up
		sicm_ = ScriptIntrinsicColorMatrix.create(RS_);

		//Using color matrix set up to swap red-blue channel
		Matrix3f colorMatrix = new Matrix3f(new float[]{
			0f, 0f, 1.f,
			0f, 1.f, 0f,
			1.0f, 0f, 0f});
		sicm_.setColorMatrix(colorMatrix);

		// Create RenderScript intrinsic
		sib_ = ScriptIntrinsicBlur.create(RS_, Element.U8_4(RS_));
		sib_.setRadius(1.f);

		return layout;
	}

	public void setImage( Bitmap image, IntVec pair_indices, FloatVec point_coordinats, boolean flip) {

		if(  image == null || imageView == null || getActivity() == null || drawView == null ) {
			return;
		}

		imageView.setImageBitmap(blurBitmap(image));
        drawView.resetLines();

		if (flip) {
			// Indices come in pairs, one edge per pair, and an odd trailing index is ignored. Each
			// point is stored y then x, scaled by the view size. Example: a point (y 0.25, x 0.2)
			// on a 400 by 800 view gives x 80, y 200 here, and x 320 in the other branch.
			for (int i = 0; i < pair_indices.size() / 2; i++)
			{
				int index1 = 0;
				int index2 = 1;
				try
				{
					int ind1 = pair_indices.get(i * 2 + index1);
					int ind2 = pair_indices.get(i * 2 + index2);
					float x1 = point_coordinats.get(ind1 * 2 + 1) * drawView.getWidth();
					float y1 = point_coordinats.get(ind1 * 2 + 0) * drawView.getHeight();
					float x2 = point_coordinats.get(ind2 * 2 + 1) * drawView.getWidth();
					float y2 = point_coordinats.get(ind2 * 2 + 0) * drawView.getHeight();
					drawView.addLine(x1, y1, x2, y2);
				}
				catch (IndexOutOfBoundsException e)
				{
					// A bad index stops building: edges added so far stay, but the alpha, redraw
					// and matrix steps are skipped for this frame.
					return;
				}
			}
		} else {

			for (int i = 0; i < pair_indices.size() / 2; i++)
			{
				int index1 = 0;
				int index2 = 1;
				try
				{
					int ind1 = pair_indices.get(i * 2 + index1);
					int ind2 = pair_indices.get(i * 2 + index2);
					float x1 = (1 - point_coordinats.get(ind1 * 2 + 1)) * drawView.getWidth();
					float y1 = point_coordinats.get(ind1 * 2 + 0) * drawView.getHeight();
					float x2 = (1 - point_coordinats.get(ind2 * 2 + 1)) * drawView.getWidth();
					float y2 = point_coordinats.get(ind2 * 2 + 0) * drawView.getHeight();
					drawView.addLine(x1, y1, x2, y2);
				}
				catch (IndexOutOfBoundsException e)
				{
					return;
				}
			}
		}

		if (drawView.getAlpha() != 1.f) {
			drawView.setAlpha(1.f);
		}
		drawView.forceLayout();
		drawView.invalidate();

		if (!didApplyTransformMatrix_) {

			Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point screenSize = new Point();
			display.getSize(screenSize);
			// Adds the navigation bar height so the image is fitted to the full screen height.
			screenSize.y += UIHelper.getNavBarHeight(getActivity());

			Matrix transformMatrix = new Matrix();

			// m by o image, width by height screen
			int m = image.getHeight();
			int o = image.getWidth();
			int width = screenSize.x;
			int height = screenSize.y;
			//Direct math calculation
			float scale = Math.max((float) width/ (float) m,
					(float) height / (float) o);

			// Rotating 90 degrees about the centre lets image height m span screen width; the
			// larger ratio makes the image cover the screen. Example: 640 by 480 on 1080 by 2340
			// gives max(2.25, 3.656) = 3.656. The translations move the centre to the origin, then
			// to the screen centre.
			transformMatrix.setRotate(90, o / 2, m / 2);
			transformMatrix.postScale(scale, scale, o / 2, m / 2);
			transformMatrix.postTranslate(-o / 2, -m / 2);
			transformMatrix.postTranslate(width / 2, height / 2);

			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setImageMatrix(transformMatrix);

			if (flip) {
				// Set only together with the matrix, so a change of flip takes effect after the
				// next clearImage.
				imageView.setScaleY(-1.f);
			} else {
				imageView.setScaleY(1.f);
			}

			didApplyTransformMatrix_ = true;
		}
	}
}
