/*
 * Cuts a recording into H.264 MP4 slices of consecutive frames. sliceLansator plans the slices
 * around the thumbnail frame and names each one. sliceVideoFile then passes each planned range to
 * createSlice, which copies the matching samples of the raw file's AVC track into a new MP4 file.
 * The methods share no state beyond their arguments.
 */
package com.beltevik.lansator.MJPEGUtils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.LansatorClass;
import com.beltevik.lansator.GlobalConstants;

import beltevik.vislib.LansatorSlice;
import beltevik.vislib.LansatorSliceVec;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class MPEGSlicer {

    private Context mContext = null;

    /**
     * The sample buffer holds 256 KiB, and the first 100 bytes are kept free by the read offset
     * used in createSlice.
     */
    private static final int MAX_SAMPLE_SIZE = 1024 * 256;

    /**
     * This is the location that is finally stored in the muxer output, (0, -180).
     */
    private static final float LATITUDE = 0.0000f;
    private static final float LONGITUDE = -180.0000f;

    /**
     * Each value is just outside its valid range: latitude above 90 and longitude below -180.
     */
    private static final float BAD_LATITUDE = 91f;
    private static final float BAD_LONGITUDE = -181f;
    private static final float TOLERANCE = 0.0002f;

    private static final boolean VERBOSE = false;

    public MPEGSlicer(Context c) {
        mContext = c;
    }

    /**
     * Copies the samples whose zero-based read index falls in frame_start..frame_end, both ends
     * included, from the first "video/avc" track of source into a new MP4 at target. It returns
     * early without writing anything if the file is missing, has no descriptor, or cannot be
     * opened.
     */
    private void createSlice(String source, String target, int frame_start, int frame_end) throws IOException {
        // source and target file cannot be the same.

        MediaExtractor extractor = new MediaExtractor();

        FileInputStream inputStream = null;

        MediaMuxer muxer = null;

        try {
        File inputFile = new File(source);

        if (!inputFile.exists()) {
            DLog.e("MPEGSlicer", "createSlice: Input file does not exist!");
            return;
        }

        inputStream = new FileInputStream(inputFile);
        FileDescriptor fd = inputStream.getFD();

        if (fd != null) {
            try {
                extractor.setDataSource(fd);
            } catch (IOException e) {
                DLog.e("MPEGSlicer", "Error opening file: " + source);
                DLog.printErrorWithStackTrace(e);
                return;
            }
        } else {
            DLog.e("MPEGSlicer", "createSlice: File descriptor could not be created!");
            return;
        }

        int trackCount = extractor.getTrackCount();

        // The muxer has to exist before the loop because MediaMuxer only accepts addTrack before
        // start().
        muxer = new MediaMuxer(target, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        for (int ii = 0; ii < trackCount; ii++) {

            MediaFormat format = extractor.getTrackFormat(ii);

            String mime = format.getString(MediaFormat.KEY_MIME);

            // Only the first AVC track is selected and added, so the extractor returns samples
            // from that track alone and it becomes muxer track 0.
            if (mime.equals("video/avc")) {

                extractor.selectTrack(ii);

                muxer.addTrack(format);

                break;
            } else {
                DLog.e("MPEGSlicer", "Current track: " + ii);
            }

        }

        ByteBuffer inputBuffer = ByteBuffer.allocate(MAX_SAMPLE_SIZE);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        int i = 0;

        // Each of the first two setLocation calls passes one out-of-range coordinate. A call that
        // succeeds is only logged. Location has to be set before start().
        try {
            muxer.setLocation(BAD_LATITUDE, LONGITUDE);
            DLog.e("MPEGSlicer", "setLocation succeeded with bad argument: [" + BAD_LATITUDE + "," + LONGITUDE + "]]");
        } catch (IllegalArgumentException ex) {
            // expected
        }

        try {
            muxer.setLocation(LATITUDE, BAD_LONGITUDE);
            DLog.e("MPEGSlicer", "setLocation succeeded with bad argument: [" + LATITUDE + "," + BAD_LONGITUDE + "]");
        } catch (IllegalArgumentException ex) {
            // expected
        }
        muxer.setLocation(LATITUDE, LONGITUDE);

        muxer.start();

        int index = 0;

        boolean sawEOS = false;

        // The whole file is read to the end, not just up to frame_end, and index counts every
        // sample read from the selected track.
        while (!sawEOS) {
            // info.offset must match the offset given to readSampleData so that the muxer reads
            // the sample from where the extractor wrote it.
            info.offset = 100;

            if (inputBuffer == null)
                DLog.e("MPEGSlicer", "Destination buffer is NULL!");

            info.size = extractor.readSampleData(inputBuffer, 100);

            // readSampleData returns a negative size when no samples are left, and that ends the
            // loop.
            if (info.size < 0) {

                sawEOS = true;

                info.size = 0;

            } else {
                if (index >= frame_start && index <= frame_end) {

                    info.presentationTimeUs = extractor.getSampleTime();

                    info.flags = extractor.getSampleFlags();

                    int trackIndex = extractor.getSampleTrackIndex();

                    muxer.writeSampleData(0, inputBuffer, info);

                }

                // Samples outside the range are still advanced past, so index stays in step with
                // the frame number.
                extractor.advance();

                index++;

            }

            i++;
        }

        muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            extractor.release();
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Plans slices of about 75 frames that cover startFrame..end, with a seed slice centred on the
     * thumbnail. The returned slices are ordered by frame and numbered from 0. Example: start 0,
     * end 299, thumbnail 150 gives a seed of 113..187, then 38..112 and 0..37 going backward, then
     * 188..262 and 263..299 going forward.
     */
    public LansatorSliceVec sliceLansator(LansatorClass lansator_, String lansator_path_) {

        LansatorSliceVec slice_vec = new LansatorSliceVec();

        int num_of_processed_frames = lansator_.getNumberOfProcessedFrames();

        // A negative end frame means the last processed frame is used instead.
        int end_frame_orig = (lansator_.getEndFrame() >= 0) ? lansator_.getEndFrame() : num_of_processed_frames - 1;

        LansatorSlice seed_slice = new LansatorSlice();

        seed_slice.setStart_frame((int) Math.max(lansator_.getThumbnailIndex() - 37.0, lansator_.getStartFrame()));

        seed_slice.setEnd_frame((int) Math.min(lansator_.getThumbnailIndex() + 37.0, end_frame_orig));

        // If the seed is clamped at the first frame, it is extended forward to 75 frames. For
        // example, thumbnail 10 and start 0 give 0..74.
        if (seed_slice.getStart_frame() == lansator_.getStartFrame()) {
            seed_slice.setEnd_frame(Math.min(seed_slice.getStart_frame() + 74, end_frame_orig));
        }

        if (seed_slice.getEnd_frame() == end_frame_orig) {
            seed_slice.setStart_frame(Math.max( seed_slice.getEnd_frame() - 74, lansator_.getStartFrame()));
        }

        // Boundaries within 3 frames of the head or tail are snapped to the extremities

        if (seed_slice.getStart_frame() <= lansator_.getStartFrame() + 3) {

            seed_slice.setStart_frame(lansator_.getStartFrame());

        }

        if (seed_slice.getEnd_frame() >= end_frame_orig-3 ) {

            seed_slice.setEnd_frame(end_frame_orig);

        }

        int proxy_start_frame = seed_slice.getStart_frame();

        int proxy_end_frame = seed_slice.getEnd_frame();

        LinkedList<Integer> order = new LinkedList<Integer>();

        LansatorSliceVec processed_slice_vec = new LansatorSliceVec();

        // Slices are built backward from the seed, so each new index goes to the front of order.
        // This keeps order in ascending frame order.
        while (proxy_start_frame > lansator_.getStartFrame()) {

            LansatorSlice new_slice = new LansatorSlice();

            new_slice.setEnd_frame(proxy_start_frame - 1);

            new_slice.setStart_frame(Math.max(proxy_start_frame - 75, lansator_.getStartFrame()));

            if (new_slice.getStart_frame() <= lansator_.getStartFrame() + 3) { // add 3 frames padding

                new_slice.setStart_frame(lansator_.getStartFrame());

            }

            if (new_slice.getEnd_frame() >= end_frame_orig -3 ) {

                new_slice.setEnd_frame(end_frame_orig);

            }

            proxy_start_frame = new_slice.getStart_frame();

            // order keeps the position in processed_slice_vec of each slice, sorted by frame.
            // Backward slices are prepended and the seed and forward slices are appended.
            order.addFirst((int) processed_slice_vec.size());

            processed_slice_vec.add(new_slice);
        }

        order.addLast((int) processed_slice_vec.size());

        processed_slice_vec.add(seed_slice);

        while (proxy_end_frame < end_frame_orig) {

            LansatorSlice new_slice = new LansatorSlice();

            new_slice.setStart_frame(proxy_end_frame + 1);

            new_slice.setEnd_frame(Math.min(proxy_end_frame + 75, end_frame_orig));

            if (new_slice.getStart_frame() <= lansator_.getStartFrame() + 3) {

                new_slice.setStart_frame(lansator_.getStartFrame());

            }

            if (new_slice.getEnd_frame() >= end_frame_orig -3 ) {

                new_slice.setEnd_frame(end_frame_orig);

            }

            proxy_end_frame = new_slice.getEnd_frame();

            order.addLast((int) processed_slice_vec.size());

            processed_slice_vec.add(new_slice);

        }


        // Index i follows frame order, so slice numbers and file names rise with the frame
        // position.
        for (int i=0; i < processed_slice_vec.size(); i ++) {

            LansatorSlice slice = processed_slice_vec.get(order.get(i));

            slice.setIndex(i);

            slice.setMjpeg_file_name("lansator_mjpeg_slice" + i + ".mp4");

            slice.setIndex_file_name("lansator_mjpeg_slice" + i + ".index");

            slice.setH264_file_name("lansator_h264_slice" + i + ".mp4");

            slice_vec.add(slice);

        }

        return slice_vec;
    }

    /**
     * Cuts each planned slice into its own H.264 file in the lansator directory. An IOException is
     * logged and the next slice is still processed.
     */
    public void sliceVideoFile (String lansator_path_, LansatorSliceVec lansator_slice_vec) {

        for (int i=0; i < lansator_slice_vec.size(); i++) {

            int frame_start = lansator_slice_vec.get(i).getStart_frame();

            int frame_end = lansator_slice_vec.get(i).getEnd_frame();

            // Every slice is cut from the same raw source in the lansator directory.
            String lansator_source_path = lansator_path_ + File.separator + GlobalConstants.g_LANSATOR_RAW;

            String lansator_slice_path_target = lansator_path_ + File.separator + lansator_slice_vec.get(i).getH264_file_name();

            try {

                long start_time = System.nanoTime();

                createSlice(lansator_source_path, lansator_slice_path_target, frame_start, frame_end);

                long encoding_time = System.nanoTime() - start_time;

                // The elapsed nanoseconds are divided by 10^6, so the time is logged in
                // milliseconds.
                DLog.e("MPEGSlicer", "Time to slice: " + encoding_time / 1000000.f);

            } catch (IOException e) {
                DLog.printErrorWithStackTrace(e);
            }
        }
    }

}
