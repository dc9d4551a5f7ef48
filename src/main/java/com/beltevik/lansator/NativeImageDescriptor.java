/*
 * Derives the byte layout of a YUV 4:2:0 frame from a MediaFormat: strides and row spans of the
 * luma and chroma planes, their sizes and offsets, and the total byte count. The constructor reads
 * width, height, stride and slice height, gets the color format from HardwareAbstractionLayer,
 * then passes itself to one layout routine that fills in the derived fields. Planar layouts pack
 * planes without padding, while semi-planar ones round an absent stride or slice height up to
 * per-format alignments. NativeImage uses expectedFileLength to size its reads and writes, and the
 * renderer uses the strides, spans and offsets to upload textures.
 */
package com.beltevik.lansator;

import android.media.MediaFormat;
import androidx.annotation.NonNull;

/**
 * Semi-complete descriptor of how to interpret a layout of the data in NativeImage, all of these packing routines calculate the
 * values in the same way.
 **/
public class NativeImageDescriptor {

	private static final String TAG = "NativeImageDescriptor";
	private static final boolean VERBOSE = false;


	/**
	 * Missing width or height keys count as 0, and a missing stride or slice height stays 0, which
	 * the layout routines take as "derive from width and height".
	 */
	NativeImageDescriptor(@NonNull MediaFormat mediaFormat) {
		this.mediaFormat = mediaFormat;

		int width, height;

		if(this.mediaFormat.containsKey(MediaFormat.KEY_WIDTH))
			width = this.mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
		else
			width = 0;

		if(this.mediaFormat.containsKey(MediaFormat.KEY_HEIGHT))
			height = this.mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
		else
			height = 0;

		HardwareAbstractionLayer.ColorFormatEnum cfe = HardwareAbstractionLayer.colorFormat(this.mediaFormat);

		// Orders the sides so width is the larger; a 1080x1920 format is described as 1920x1080,
		// and equal sides come out the same either way.
		if(width > height) {
			this.width = width;
			this.height = height;
		} else {
			this.width = height;
			this.height = width;
		}

		this.stride = 0;
		if(this.mediaFormat.containsKey(MediaFormat.KEY_STRIDE))
			this.stride = this.mediaFormat.getInteger(MediaFormat.KEY_STRIDE);

		this.sliceHeight = 0;
		if(this.mediaFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT))
			this.sliceHeight = this.mediaFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);

		// -1 marks a format for which the HAL gave no color format; such formats and any color
		// format not listed fall back to the planar layout.
		this.colorFormat = -1;
		if(cfe != null) {
			this.colorFormat = cfe.getValue();
			switch (cfe) {
				case COLOR_FormatYUV420Planar:
					planar(this);
					break;
				case COLOR_FormatYUV420SemiPlanar:
					// COLOR_FormatYUV420SemiPlanar aligns to 16 and 1, so 1920x1080 with no stride
					// key gives a 1920 stride, 1080 luma rows and 540 chroma rows: 2,073,600 +
					// 1,036,800 = 3,110,400 bytes.
					semiPlanarAligned(this, horizontalAlignment(cfe), verticalAlignment(cfe));
					break;
				case OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar32m:
					// With alignments 64 and 32, 1920x1080 gives a 1920 stride and 1088 rows, so
					// luma takes 2,088,960 bytes and the 544 chroma rows 1,044,480, 3,133,440 in
					// all.
					semiPlanarAligned(this, horizontalAlignment(cfe), verticalAlignment(cfe));
					break;
				case COLOR_FormatYUV420PlanarVU:
					planar(this);
					// Set after planar because planar resets orderVU to 0.
					orderVU = 1;
					break;
				default:
					planar(this);

			}
		} else {
			planar(this);
		}
	}

	/**
	 * Simplest format. Each plane is sequential data in the buffer, without alignment.
	 * @param nativeImageDescriptor
	 */
	private void planar(@NonNull NativeImageDescriptor nativeImageDescriptor) {
		// The fields read unqualified below are this object's own, which is the same object since
		// every caller passes this.
		if(nativeImageDescriptor.stride == 0)
			nativeImageDescriptor.yHorizontalStride = nativeImageDescriptor.width;
		else
			nativeImageDescriptor.yHorizontalStride = nativeImageDescriptor.stride;

		if(nativeImageDescriptor.sliceHeight == 0)
			nativeImageDescriptor.yVerticalSpan = nativeImageDescriptor.height;
		else
			nativeImageDescriptor.yVerticalSpan = nativeImageDescriptor.sliceHeight;

		// The luma size uses the slice height when present, but the span is then reset to the
		// visible height, so padding rows count toward the chroma offset without appearing in
		// yVerticalSpan.
		nativeImageDescriptor.yBufferSize = yHorizontalStride * yVerticalSpan;
		nativeImageDescriptor.yVerticalSpan = nativeImageDescriptor.height;

		// The U and V planes each have half the stride and half the rows; stacked, they take half
		// the stride over the full height. For 640x480 with no stride, chroma is 320x480 = 153,600
		// bytes at offset 307,200.
		nativeImageDescriptor.uvHorizontalStride = nativeImageDescriptor.yHorizontalStride / 2;
		nativeImageDescriptor.uvVerticalSpan = nativeImageDescriptor.height;

		nativeImageDescriptor.yBufferOffset = 0;
		nativeImageDescriptor.uvBufferSize = nativeImageDescriptor.uvHorizontalStride * nativeImageDescriptor.uvVerticalSpan;
		nativeImageDescriptor.uvBufferOffset = nativeImageDescriptor.yBufferSize;
		nativeImageDescriptor.expectedFileLength = nativeImageDescriptor.yBufferSize + nativeImageDescriptor.uvBufferSize;
		nativeImageDescriptor.orderVU = 0;
		nativeImageDescriptor.layout = layoutPlanar;
		nativeImageDescriptor.colorspace = colorspaceYUV;

	}

	/**
	 * Round up to next higher value that the alignment factor divides into evenly
	 * @param x value to align
	 * @param m alignment factor
	 * @return
	 */
	private int roundUp(int x, int m) {
		// Integer division truncates toward zero, so roundUp(1080, 16) is (1079/16+1)*16 = 1088,
		// and an exact multiple stays put; x = 0 gives m when m > 1 but 0 when m is 1.
		return ((x-1)/m+1)*m;
	}

	/**
	 * Semi-planar buffer where the stride and height are rounded up to the given alignments and the UV values are on the second plane
	 * @param nativeImageDescriptor
	 * @param widthAlignment
	 * @param heightAlignment
	 */
	private void semiPlanarAligned(NativeImageDescriptor nativeImageDescriptor, int widthAlignment, int heightAlignment) {
		if(nativeImageDescriptor.stride == 0)
			nativeImageDescriptor.yHorizontalStride = roundUp(nativeImageDescriptor.width, widthAlignment);
		else
			nativeImageDescriptor.yHorizontalStride = nativeImageDescriptor.stride;

		if(nativeImageDescriptor.sliceHeight == 0)
			nativeImageDescriptor.yVerticalSpan = roundUp(nativeImageDescriptor.height, heightAlignment);
		else
			nativeImageDescriptor.yVerticalSpan = nativeImageDescriptor.sliceHeight;

		// Chroma rows interleave U and V bytes, so they span the full luma stride but only half
		// the luma rows; an odd span such as 1081 gives 540 chroma rows.
		nativeImageDescriptor.uvHorizontalStride = nativeImageDescriptor.yHorizontalStride;
		nativeImageDescriptor.uvVerticalSpan = nativeImageDescriptor.yVerticalSpan / 2;

		nativeImageDescriptor.yBufferSize = nativeImageDescriptor.yHorizontalStride * nativeImageDescriptor.yVerticalSpan;
		nativeImageDescriptor.uvBufferSize = nativeImageDescriptor.uvHorizontalStride * nativeImageDescriptor.uvVerticalSpan;

		nativeImageDescriptor.yBufferOffset = 0;
		nativeImageDescriptor.uvBufferOffset = nativeImageDescriptor.yBufferSize;
		nativeImageDescriptor.expectedFileLength = nativeImageDescriptor.yBufferSize + nativeImageDescriptor.uvBufferSize;
		nativeImageDescriptor.orderVU = 0;
		nativeImageDescriptor.layout = layoutSemiplanar;
		nativeImageDescriptor.colorspace = colorspaceYUV;

	}

	/**
	 * Tiled semi-planar layout.
	 * @param nativeImageDescriptor
	 * @param widthAlignment
	 * @param heightAlignment
	 */
	private void semiPlanarTiled(NativeImageDescriptor nativeImageDescriptor, int widthAlignment, int heightAlignment) {
		// Tiles are widthAlignment by heightAlignment pixels, and the luma size below is rounded
		// up to a multiple of 4*pixelsPerTile bytes.
		int pixelsPerTile = widthAlignment * heightAlignment;
		int bytesPerTile = 4 * pixelsPerTile;

		nativeImageDescriptor.yBufferOffset = 0;

		// Tile columns are rounded up to an even count; with 64x32 tiles and 1920x1080 this gives
		// 30 columns, 34 luma tile rows and, for height 540, 17 chroma tile rows.
		nativeImageDescriptor.numTilesX = roundUp( (nativeImageDescriptor.width - 1) / widthAlignment+1, 2);

		nativeImageDescriptor.numTilesY_Y = (nativeImageDescriptor.height - 1) / heightAlignment + 1;
		nativeImageDescriptor.numTilesY_UV = (nativeImageDescriptor.height/2 - 1) / heightAlignment + 1;

		// For that 1920x1080 case this is 34*30*2048 = 2,088,960, already a multiple of 8,192,
		// which yields a 1920 stride and 1088 rows below.
		nativeImageDescriptor.yBufferSize = nativeImageDescriptor.numTilesY_Y * nativeImageDescriptor.numTilesX * pixelsPerTile;
		if (nativeImageDescriptor.yBufferSize % bytesPerTile  != 0)
			nativeImageDescriptor.yBufferSize = bytesPerTile * ((nativeImageDescriptor.yBufferSize - 1) / bytesPerTile + 1);

		// deduce stride from size
		nativeImageDescriptor.yHorizontalStride = nativeImageDescriptor.numTilesX * widthAlignment;
		nativeImageDescriptor.yVerticalSpan = nativeImageDescriptor.yBufferSize / nativeImageDescriptor.yHorizontalStride;

		nativeImageDescriptor.uvVerticalSpan = roundUp( (nativeImageDescriptor.height/2), heightAlignment);

		// Unlike the luma size, the chroma size is not rounded: 2048*30*17 = 1,044,480 in the
		// 1920x1080 case.
		nativeImageDescriptor.uvBufferSize = pixelsPerTile * (nativeImageDescriptor.numTilesX * nativeImageDescriptor.numTilesY_UV);

		nativeImageDescriptor.uvBufferOffset = nativeImageDescriptor.yBufferSize;

		nativeImageDescriptor.expectedFileLength = nativeImageDescriptor.yBufferSize + nativeImageDescriptor.uvBufferSize;
		nativeImageDescriptor.orderVU = 0;
		nativeImageDescriptor.layout = layoutSemiplanarTiled;
		nativeImageDescriptor.colorspace = colorspaceYUV;

}

	/**
	 * Horizontal alignment for the color format: 64 for the Qualcomm 32m format, 16 otherwise.
	 * @param colorFormat
	 * @return
	 */
	public static int horizontalAlignment(HardwareAbstractionLayer.ColorFormatEnum colorFormat) {
		int horizontalAlignment = 16;
		// A null color format throws NullPointerException at the enum switch; the constructor only
		// calls these with a non-null value.
		switch(colorFormat) {
			case OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar32m:
				horizontalAlignment = 64;
				break;
		}
		return horizontalAlignment;
	}

	/**
	 * Vertical alignment for the color format: 32 for the Qualcomm 32m format, 1 otherwise.
	 * @param colorFormat
	 * @return
	 */
	public static int verticalAlignment(HardwareAbstractionLayer.ColorFormatEnum colorFormat) {
		int verticalAlignment = 1;
		switch(colorFormat) {
			case OMX_QCOM_COLOR_FormatYUV420PackedSemiPlanar32m:
				verticalAlignment = 32;
				break;
		}
		return verticalAlignment;
	}

	/**
	 * Returns pretty printed string of the fields in NativeImageDescriptor.
	 * @return
	 */
	@Override
	public String toString() {
			// Appears in NativeImage's log messages; the tile counts and slice height are not
			// included.
			return "colorFormat " + colorFormat +
			" width " + width + " height " + height + " stride " + stride +
			" yHorizontalStride " + yHorizontalStride + " yVerticalSpan " + yVerticalSpan +
			" uvHoriztonalStride " + uvHorizontalStride + " uvVerticalSpan " + uvVerticalSpan +
			" yBufferSize " + yBufferSize + " uvBufferSize " + uvBufferSize +
			" yBufferOffset " + yBufferOffset + " uvBufferOffset " + uvBufferOffset +
			" expectedFileLength " + expectedFileLength +
			" orderVU " + orderVU + " colorspace " + colorspace + " layout " + layout;
	}

	/**
	 * Values stored in layout; the renderer uploads chroma as two-byte texels for either
	 * semi-planar value.
	 */
	public static final int layoutPlanar = 0;
	public static final int layoutSemiplanar = 1;
	public static final int layoutSemiplanarTiled = 2;

	/**
	 * Values stored in colorspace; the layout routines set only colorspaceYUV.
	 */
	public static final int colorspaceRGB = 0;
	public static final int colorspaceYUV = 1;
	public static final int colorspaceYCrCb = 2;

	public MediaFormat mediaFormat;

	public int yHorizontalStride;
	public int yVerticalSpan;
	public int uvHorizontalStride;
	public int uvVerticalSpan;

	/**
	 * After the constructor's swap, width is the larger side; stride and sliceHeight are the
	 * format's raw values, 0 when absent.
	 */
	public int width;
	public int height;
	public int stride;
	public int sliceHeight;

	/**
	 * Byte counts and offsets into the image buffer; in each layout routine luma starts at 0 and
	 * chroma follows directly after the luma size.
	 */
	public int yBufferSize;
	public int uvBufferSize;
	public int yBufferOffset;
	public int uvBufferOffset;

	// this is how many bytes to grab after decoding the format
	public int expectedFileLength;

	// 1 for VU plane order, otherwise 0
	public int orderVU;
	public int colorspace; // 0=rgb;1=yuv;2=ycrcb
	/**
	 * The HAL enum's value, or -1 when there is none.
	 */
	public int colorFormat;
	public int layout; // 0=planar, 1=semi_planar, 2=semi_planar_tiled

	/**
	 * Filled only by semiPlanarTiled and left at 0 otherwise.
	 */
	public int numTilesX;
	public int numTilesY_Y;
	public int numTilesY_UV;

}
