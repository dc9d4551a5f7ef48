/*
 * Turns the captured frames of a lansator into either a half-resolution animated GIF or an H.264
 * video packed into an MP4. Both methods ask VideoExporter for a list of tweened frame indices and
 * decode the matching high-resolution JPEGs through a JPEGFrameExtractor set up on the archive.
 * They then rotate the frames according to the rotation mode from getMagic() and feed them to an
 * encoder. Each method returns a boolean status, and failures caught during encoding are logged or
 * turned into false.
 */
package com.beltevik.lansator.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.CamcorderProfile;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.DpaWorkItem;
import com.beltevik.lansator.LansatorCameraProfile;
import com.beltevik.lansator.LansatorDescriptor;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.IOHelper;
import com.beltevik.lansator.MJPEGUtils.JPEGFrameExtractor;
import com.beltevik.lansator.MJPEGUtils.VideoEncoder;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;

import beltevik.vislib.FloatVec;
import beltevik.vislib.VideoExporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*
 * High level functions to export fyuses to a hi-res video and gifs.
 */
public class ExportUtil {

    private static final String TAG = ExportUtil.class.getSimpleName();
/*
* Encodes a lansator to a gif file at half resolution.
* */
    public static boolean exportLansatorAsGIFToGallery(final LansatorDescriptor fd, final String lansatorArchivePath,
                                                    final String extractImagePrefix, final String filePath) {
        // The thumb slice index is only logged here; the GIF covers frames 0 to endFrame.
        final int thumbSliceIndex = fd.getMagic().getThumbSlice();
        DLog.d("thumbSliceIndex", "" + thumbSliceIndex);

        // Select frames.
        final int endFrame;

        endFrame = fd.getMagic().getEndFrame();

        FloatVec frameIndices = new FloatVec() ;
        VideoExporter videoExporter = new VideoExporter();
        // Fills frameIndices with the frames to use between 0 and endFrame; the arguments 12 and 2
        // match the named output and input frame rates in exportLansatorToGallery.
        videoExporter.selectFramesForTweenedVideoOfLength(12,0,endFrame,frameIndices,2) ;
        // Spreads three seconds over the selected frames: 30 indices give 3000 / 30 = 100 ms per
        // frame.
        final int delayInMs = (int)(3000L/ frameIndices.size()) ;

        final int width = fd.getMagic().getWidth();
        final int height = fd.getMagic().getHeight() ;

        DLog.d(TAG, "Start: "+ 0 + " endFrame: " +endFrame + " width: " + width +
                " height: " + height + " rotation: " +fd.getMagic().getRotation_mode());

        final String externalDirectory = IOHelper.getVideoDirectory();
        // Returns false before any work when IOHelper.getVideoDirectory() returns null; the GIF
        // itself is written to the picture directory under the lansatorId.
        if (externalDirectory == null) {
            return false;
        }

        final String outputGifPath = IOHelper.getPictureDirectory() + File.separator + fd.lansatorId + ".gif";
        DLog.d(TAG, "Saving gif: " + outputGifPath);


        JPEGFrameExtractor jpegExtractor = new JPEGFrameExtractor();
        jpegExtractor.initWithFileName(lansatorArchivePath, IOHelper.getCacheDirectory(), extractImagePrefix);

        AnimatedGifEncoder e = new AnimatedGifEncoder();
        e.setRepeat(0);
        e.setQuality(100);

        // Rotation mode 2 swaps the halved sides because those frames are turned by 90 degrees
        // below: 1280 x 720 frames give a 360 x 640 GIF, while other modes give 640 x 360.
        if(fd.getMagic().getRotation_mode() != 2){
            e.setSize(width/2,height/2);
        }else{
            e.setSize(height/2,width/2);
        }

        e.setFrameRate(15);
        e.setDelay(delayInMs);
        // One full-size bitmap is created up front and passed to every getJpegFromPath call.
        Bitmap bmp = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_4444);
        Bitmap rotatedBmp  ;


        Matrix matrix = new Matrix();
        matrix.postRotate(90);


        FileOutputStream fout = null;
        try{
            fout = new FileOutputStream(outputGifPath);
            e.start(fout);
            for(int i=0;i<frameIndices.size();i++) {
                // Each selected index is cast down to an int and read from its HIGH resolution
                // image path.
                Bitmap bmpOriginal =jpegExtractor.getJpegFromPath(fd.pathToCompressedImage((int)frameIndices.get(i), DpaWorkItem.Resolution.HIGH),bmp,width,height);
                // Frames are halved before rotation, so the rotated bitmap matches the swapped
                // size set on the encoder.
                Bitmap bmpScaled = Bitmap.createScaledBitmap(bmpOriginal,width/2,height/2,true);

                if(fd.getMagic().getRotation_mode() == 2){
                    rotatedBmp = Bitmap.createBitmap(bmpScaled, 0,0 ,bmpScaled.getWidth(),bmpScaled.getHeight(), matrix, true);
                }else {
                    rotatedBmp = bmpScaled;
                }
                e.addFrame(rotatedBmp);
            }
            e.finish();

        }catch(Exception ex){
            // Any exception while writing returns false; the finally block still closes the
            // stream, and the partly written GIF file is left in place.
            return false;
        }finally{

            if(fout != null)
                try {
                    fout.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

        }
        return true;


    }
    /*
    * Creates a hi-resolution video from a lansator slice.
    * */
    public static boolean exportLansatorToGallery(final LansatorDescriptor fd, final String lansatorArchivePath,
                                            final String extractImagePrefix, final boolean shouldContainVideo, final String filePath) {
        final int thumbSliceIndex = fd.getMagic().getThumbSlice();
        DLog.d("thumbSliceIndex", "" + thumbSliceIndex);

        // Select frames.
        final int sliceEndFrame = fd.getMagic().getSliceEndFrame(thumbSliceIndex);
        // The video covers only the thumb slice, from its start frame to its end frame.
        final int sliceStartFrame = fd.getMagic().getSliceStartFrame(thumbSliceIndex);
        FloatVec frameIndices = new FloatVec() ;
        int outputFrameRate = 12,fromTime = sliceStartFrame,toTime = sliceEndFrame;
        int inputFrameRate = 2 ;

        VideoExporter videoExporter = new VideoExporter();
        videoExporter.selectFramesForTweenedVideoOfLength(outputFrameRate,fromTime,toTime,frameIndices,inputFrameRate) ;

        final int width = fd.getMagic().getWidth();
        final int height = fd.getMagic().getHeight() ;

        // Starts from the 720p profile and overrides its frame rate with two thirds of
        // g_H264_UPLOAD_VIDEO_FPS, cast to int, and its bit rate with g_H264_UPLOAD_BITRATE; the
        // same frame rate is later given to the MP4 track.
        final CamcorderProfile profile = LansatorCameraProfile.get(CamcorderProfile.QUALITY_720P);
        profile.videoFrameRate = (int)(GlobalConstants.g_H264_UPLOAD_VIDEO_FPS*2/3);
        profile.videoBitRate = GlobalConstants.g_H264_UPLOAD_BITRATE;

        DLog.d(TAG, "Start: "+ sliceStartFrame + " endFrame: " +sliceEndFrame + " width: " + width +
                " height: " + height + " rotation: " +fd.getMagic().getRotation_mode());

        final String externalDirectory = IOHelper.getVideoDirectory();
        if (externalDirectory == null) {
            return false;
        }

        final String outputVideoPath = filePath;
        DLog.d(TAG, "Saving video: " + outputVideoPath);
        DLog.d(TAG, "Profile: " + profile.toString());

        // The frame size is swapped for rotation mode 2 because those frames pass through
        // rotateImageCW before encoding.
        if(fd.getMagic().getRotation_mode() == 2){
            profile.videoFrameWidth = height;
            profile.videoFrameHeight = width;
        }else{
            profile.videoFrameWidth = width;
            profile.videoFrameHeight = height;
        }
        // Holds one frame at 1.5 bytes per pixel after colorConvert, so 1280 x 720 gives 1,382,400
        // bytes; videoBuffer holds 3 bytes per pixel, which is 2,764,800 bytes for the same size.
        final byte[] uncompressedVideoBuffer = new byte[height*width*3/2];
        byte[] videoBuffer = new byte[width*height*3];
        byte[] rotatedBuffer = null;
        VideoEncoder encoder = new VideoEncoder(profile, outputVideoPath, true, true, false);

        JPEGFrameExtractor jpegExtractor = new JPEGFrameExtractor();
        jpegExtractor.initWithFileName(lansatorArchivePath, IOHelper.getCacheDirectory(), extractImagePrefix);

        boolean success = false;
        // success is only set by colorConvert, so if frameIndices is empty or every frame is
        // skipped it stays false, and the outer loop stops after one pass.
        int remainingLoops = 3;

        // The frames are encoded up to three times in a row; encoding stops at the first failure.
        while(remainingLoops>0) {
            remainingLoops--;
            for (int i = 0; i< frameIndices.size(); i++) {
                videoBuffer = jpegExtractor.getImage(fd.pathToCompressedImage((int) frameIndices.get(i), DpaWorkItem.Resolution.HIGH),
                        videoBuffer, fd.getMagic().getWidth(), fd.getMagic().getHeight());

                // A frame that cannot be decoded is skipped, and success keeps its previous value.
                if (videoBuffer == null) {
                    Log.e(TAG, "inputData is NULL");
                    continue;
                }
                //try encodeFrame
                try {
                    success = encoder.colorConvert(uncompressedVideoBuffer, videoBuffer, width, height);
                    if (!success) {
                        Log.e(TAG, "color conversion failed");
                        // A failed conversion leaves the inner loop with success false, which also
                        // ends the outer loop below.
                        break;
                    }
                } catch (Exception ex) {
                    DLog.printErrorWithStackTrace(ex);
                    // An exception from colorConvert only skips that frame.
                    continue;
                }
                if(fd.getMagic().getRotation_mode() == 2){
                    if(rotatedBuffer == null) rotatedBuffer = new byte[height*width*3/2];
                    encoder.rotateImageCW(uncompressedVideoBuffer,rotatedBuffer,width,height);
                    // The rotated frame is copied back so that encodeFrame always reads
                    // uncompressedVideoBuffer; rotatedBuffer is allocated once at the same size
                    // and reused.
                    System.arraycopy(rotatedBuffer.clone(),0,uncompressedVideoBuffer,0,rotatedBuffer.length);
                }else if(fd.getMagic().getRotation_mode() == 1) {
                    if (rotatedBuffer == null) rotatedBuffer = new byte[height * width * 3 / 2];
                    encoder.rotateImage180(uncompressedVideoBuffer, rotatedBuffer, width, height);
                    System.arraycopy(rotatedBuffer.clone(), 0, uncompressedVideoBuffer, 0, rotatedBuffer.length);
                }
                encoder.encodeFrame(uncompressedVideoBuffer,profile,true);
            }

            if (!success) {
                break;
            }

        }

        DLog.d("VideoExport", "Encoding finished: " + fd.lansatorId);
        // The encoder is stopped even after a failed pass, before any MP4 is built.
        encoder.stopEncoding();

        // Only when the caller wants a video and encoding succeeded is the raw stream at
        // outputVideoPath plus ".h264" packed into an MP4 that is written to outputVideoPath.
        if (shouldContainVideo) {
            if (success) {
                //exportMp4
                try {
                    FileDataSourceImpl h264Source = new FileDataSourceImpl(outputVideoPath + ".h264");
                    try {
                        H264TrackImpl h264Track = new H264TrackImpl(h264Source, "eng", profile.videoFrameRate, 1);
                        Movie movie = new Movie();
                        movie.a(h264Track);
                        Container container = new DefaultMp4Builder().a(movie);

                        // The nested finally blocks close the output stream and then the H.264
                        // source, even when writing fails.
                        FileOutputStream outStream = new FileOutputStream(new File(outputVideoPath));
                        try {
                            container.b(outStream.getChannel());
                        } finally {
                            outStream.close();
                        }
                    } finally {
                        h264Source.close();
                    }
                } catch (FileNotFoundException e) {
                    // Packing errors are only logged and leave success unchanged, so the method
                    // can return true without a finished MP4.
                    DLog.printErrorWithStackTrace(e);
                } catch (IOException e) {
                    DLog.printErrorWithStackTrace(e);
                }

            }
        }

        DLog.d(TAG, "Export has finished with status: " + success);
        return success;


    }

    private static final boolean VERBOSE = false;
};
