package com.beltevik.lansator.MJPEGUtils;

import android.content.Context;
import android.graphics.Bitmap;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.NativeImage;
import com.beltevik.lansator.MJPEGUtils.LansatorMovieProcessor.CodecOutputSurface;
import com.beltevik.lansator.MJPEGUtils.LansatorMovieProcessor.CodecOutputSurface.BitmapObject;
import com.beltevik.lansator.MJPEGUtils.MJPEGUtility.MJPEGIndexTable;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Consumer class handles the post-processing of incoming bitmap images:
 * jpeg compression (or saving in the native image format) as well as writing to disk.
 * Several objects of this type run in parallel, each on its own thread.
 *
 * For creating a Lansator, the process includes:
 * <ul>
 * <li>Taking the next bitmap object from the processing queue</li>
 * <li> Compressing the image and building the IndexTable {@link #compressImageToJPEGAndSaveToFile}</li>
 * <li>Writing the compressed image to disk (write {@link #writeJPEGToDisk} and write table {@link #writeTableEntry})</li>
 * </ul>
 */
class Consumer implements Runnable {

    /**
     * The Thread ID
     */

    private int threadId;

    /**
     * Whether to compress the images with the JPEG transcoder (legacy path)
     * or to save them in their native image format
     */

    private boolean useLegacyPath = false;

    /**
     * The file directory where the MJPEG and corresponding Index table is stored
     */

    private String mjpegFileDir;

    /**
     * The process stream queue storing the incoming bitmap objects to be processed
     */

    private final BlockingQueue<BitmapObject> procQ;

    /**
     * The data queue receiving the bitmap objects once they have been processed
     */

    private final BlockingQueue<BitmapObject> dataQ;

    /**
     * The MJPEG file name
     */

    private String mjpegFilename;

    /**
     * The Index Table file name
     */

    private String indexFilename;

    /**
     * Whether the thread is currently running or not
     */

    private  boolean running;

    /**
     * Current state of the thread
     */

    ConsumerState threadState;

    private Object compressionLock;
    private Object writeToDiskLock;
    private Object terminationCheck;

    private  Context context = null;

    /**
     * Whether the MJPEG file is currently open and being written to
     */

    private  volatile boolean mjpegFileOpened = false;

    /**
     * The pointer to the file_stream
     */

    private volatile long filestreamPointer = -1;

    /**
     * Whether the frame has been written to the MJPEG stream completely yet
     */

    private boolean dataNotWritten = false;

    /**
     * Whether compression for this frame is in progress or not
     */

    private boolean compressionDone = true;

    /**
     * Whether to swap red and blue when encoding
     */

    private boolean swapRedAndBlue = false;

    /**
     * Whether the index table has been reloaded
     */

    private  boolean tableReloaded = false;

    /**
     * The final encoded frame number
     */

    int encodedFrameNumber = -1;

    private boolean encodeToBuffer = true;

    /**
     * Storing the number of bytes written with every frame
     */

    int bytesWritten = 0;

    /**
     * Stores the JPEG Transcoder for compressing images (old path)
     */

    JPEGTranscoder jpe = null;

    /**
     * Stores the IndexTable for the MJPEG images (old path)
     */

    MJPEGIndexTable table = null;

    /**
     * Stores the MJPEG utility methods for storing images and generating index tables (old path)
     */

    MJPEGUtility mMjpegUtility = null;

    /**
     * The MJPEG Output Stream
     */

    FileOutputStream outputFile;

    /**
     * The output surface associated with this consumer
     */
    final CodecOutputSurface surface;

    /**
     * Constructor for the Consumer class
     * @param surface the surface associated with this consumer
     * @param context the context associated with this file
     * @param processedBitmapQ process stream queue storing the incoming bitmap objects
     * @param dataQ the data queue receiving the processed bitmap objects
     * @param filename the MJPEG file name
     * @param indexName the Index Table file name
     * @param mSwapRedAndBlue whether or not to swap red and blue when encoding
     * @param mCompressionInProgress lock notified once all compression threads are done
     * @param mWriteFinished lock for writing to disk
     * @param mTerminate lock guarding the count of terminated threads
     * @param threadId the thread id associated with the Consumer
     * @param mUseLegacy if it needs to use the legacy path
     */
    Consumer(CodecOutputSurface surface, Context context,
             BlockingQueue processedBitmapQ, BlockingQueue dataQ, String filename, String indexName,
             boolean mSwapRedAndBlue, Object mCompressionInProgress, Object mWriteFinished, Object mTerminate,
             int threadId, boolean mUseLegacy) {
        this.surface = surface;
        this.running = true;
        this.procQ = processedBitmapQ;
        this.dataQ = dataQ;
        mjpegFilename = filename;
        indexFilename = indexName;
        compressionLock = mCompressionInProgress;
        writeToDiskLock = mWriteFinished;
        terminationCheck = mTerminate;
        swapRedAndBlue = mSwapRedAndBlue;
        this.threadId = threadId;
        this.context = context;
        useLegacyPath = mUseLegacy;
        // Directory holding the MJPEG file; the same parent directory is used again in deinit to
        // place the saved index table.
        mjpegFileDir = new File(mjpegFilename).getParent();
        // The index table and its utility exist only for local fyuses; deinit checks the same flag
        // before using mMjpegUtility.
        if (surface.isLocalLansator) {
            table = new MJPEGIndexTable();
            mMjpegUtility = new MJPEGUtility(table);
        }
    }

    /**
     * Method that handles the JPEG compression for each frame
     *
     * @param srcBmp the bitmap being compressed
     * @param outputFileName the path to where the image is to be stored
     *                       (only if compressing to file and not memory)
     * @param mSwapRedAndBlue whether or not to swap red and blue
     * @return the number of bytes written
     */
    private int compressBitmapToJPEG(Bitmap srcBmp, String outputFileName, boolean mSwapRedAndBlue){
        return compressUsingLibJPEGMethod(srcBmp, outputFileName, mSwapRedAndBlue,false);
    }

    /*Compress a bitmap image to jpeg format and write to disk if necessary*/
    private void compressImageToJPEGAndSaveToFile(BitmapObject bitmapObject){

        // Local frames encode the output bitmap straight to a per-frame file, e.g. filename
        // "a.mjpeg" and frame 7 give "a.mjpeg_7". Other frames encode the input bitmap to the
        // transcoder's buffer.
        encodedFrameNumber = bitmapObject.frameNumber;
        long preCompressionTime = System.nanoTime();
        if(bitmapObject.isLocal)
            bytesWritten = compressUsingLibJPEGMethod(bitmapObject.output,mjpegFilename + "_" +encodedFrameNumber, swapRedAndBlue, true);
        else
            bytesWritten = compressBitmapToJPEG(bitmapObject.input,mjpegFilename, swapRedAndBlue);
        long postCompressionTime = System.nanoTime();
        // Buffered frames are written out in three ordered steps: open the per-frame file, write
        // the buffer through its stream pointer, then close it. The pointer must be fetched after
        // getFilePointer and closed only after the write.
        if(!bitmapObject.isLocal) {
            String mOutputFileName = mjpegFilename + "_" + bitmapObject.frameNumber;

            jpe.getFilePointer(mOutputFileName);

            /*Retrieve pointer to the file stream,  save for later*/
            filestreamPointer = jpe.getFP();
            postCompressionTime = System.nanoTime();
            /*Write to disk using the stored file pointer*/
            writeJPEGToDisk(filestreamPointer);
            long postWriteTime = System.nanoTime();

            /*Close the filestream*/
            jpe.closeFilestream(filestreamPointer);
        }
    }


    private int compressUsingLibJPEGMethod(Bitmap bitmap, String outputFileName, boolean mSwapRedAndBlue,boolean isFinalAPI){
        int numBytesWritten = 0;
        /*If the jpe transcoder has not been initialized yet, then initialize*/
        if(jpe == null) {
            jpe = new JPEGTranscoder();
            jpe.CreateCompressor();
        }
        /*Final images are encoded to file, all others to the buffer*/
        if(isFinalAPI)
            numBytesWritten = jpe.encodeJPEGtoFile(bitmap,outputFileName, 85, false,mSwapRedAndBlue,false);
        else {
            numBytesWritten = jpe.encodeJPEGtoBuffer(bitmap, null, 85, false);
        }
        // The index table records the unadjusted byte count, before the first-frame correction
        // below.
        if(isFinalAPI) {
            mMjpegUtility.setImageDimensions(bitmap.getWidth(), bitmap.getHeight());
            mMjpegUtility.addImage(numBytesWritten, false);
        }
        // jpegFrameNumber is shared by the whole surface, so only the very first frame encoded by
        // any consumer, with no reloaded table, reports one byte less. For example, 1000 bytes
        // written gives 1000 in the table but returns 999.
        synchronized (surface) {
            if(surface.jpegFrameNumber == 0  && !tableReloaded)
                numBytesWritten -= 1;
            surface.jpegFrameNumber++;
        }
        return numBytesWritten;
    }

    private void saveImageToFileInNativeFormat(BitmapObject bitmapObject){

        ByteBuffer bb = bitmapObject.sourceBuffer;
        NativeImage nativeImage = new NativeImage(bb,bitmapObject.mediaFormat);
        // The size is the buffer's limit, counted from index 0 and ignoring its position. A limit
        // of 4096 gives 4096.
        bytesWritten = bb.limit();
        nativeImage.saveNativeImageToFile(bitmapObject.filePath);

        encodedFrameNumber = bitmapObject.frameNumber;

    }

    /**Marks this thread as finished if it is no longer running**/

    private  boolean terminateIfNotRunning(){
        if(!running){
            threadState = ConsumerState.COMPRESSION_FINISHED;
            surface.threadsFinished ++;
            return  true;
        }
        return false;
    }

    public void deinit() {
        // Finishing the encoder before saving the index table releases the transcoder even when no
        // table is kept.
        if (jpe != null) {
            jpe.finishEncode();
            jpe = null;
        }
        if(surface.isLocalLansator) {
            // The table is saved under the fixed index name in the MJPEG directory, not under
            // indexFilename.
            MJPEGIndexTable table = mMjpegUtility.getIndexTable();
            MJPEGUtility.saveIndexTable(
                    new File(mjpegFilename).getParent() + File.separator
                            + GlobalConstants.g_LANSATOR_MJPEG_INDEX, table, true);
        }
    }

    public boolean hasReachedEnd(){
        return !running;
    }
    public void run() {

        try {
            threadState = ConsumerState.THREAD_READY;
            DLog.d("consumer", "Consumer: " + threadId +" THREAD_READY");
            while (running) {
                // Waits at most 2 s for a frame. An empty queue after the timeout, or a kill
                // object, ends this consumer the same way as setRunning(false). A kill object is
                // never passed on to dataQ.
                BitmapObject bitmapObject = procQ.poll(2000, TimeUnit.MILLISECONDS);
                if(bitmapObject==null || bitmapObject.kill){
                    break;
                }
                threadState = ConsumerState.COMPRESSION_IN_PROGRESS;
                // Cleared whenever any consumer starts a frame. Only the last consumer to
                // terminate sets it back to true.
                surface.compressionThreadsDone = false;
                if (useLegacyPath) {
                    compressImageToJPEGAndSaveToFile(bitmapObject);
                } else {
                    saveImageToFileInNativeFormat(bitmapObject);
                }
                // put blocks while dataQ is full. An interrupt there, or in poll, leaves the loop
                // through the catch and still reaches the cleanup below.
                dataQ.put(bitmapObject);
                dataNotWritten = true;
                threadState = ConsumerState.COMPRESSION_FINISHED;
            }
        }
        catch (InterruptedException e) {
            DLog.printErrorWithStackTrace(e);
        }
        catch (RuntimeException e) {
            DLog.printErrorWithStackTrace(e);
        }
        // Every exit path reaches this point, so each consumer counts itself in terminatedThreads
        // exactly once.
        threadState = ConsumerState.THREAD_TERMINATING;
        deinit();
        boolean allThreadsDone = false;
        // Counting under terminationCheck makes sure the thread whose increment reaches
        // consumerMap.size() sees the final count.
        synchronized (terminationCheck) {
            surface.terminatedThreads++;
            allThreadsDone = (surface.terminatedThreads >= surface.consumerMap.size());
        }
        if(allThreadsDone){
            // Progress is saved with the highest frame any consumer encoded, or -1 if none encoded
            // one. Every other consumer has counted itself above, so its last frame is final.
            int highestFrame = encodedFrameNumber;
            for (Consumer consumer : surface.consumerMap.values())
                highestFrame = Math.max(highestFrame, consumer.encodedFrameNumber);
            LansatorMovieProcessor.saveProgressToFile(highestFrame, surface.mjpegIndexTableFilename);
            // notifyAll under compressionLock wakes anyone waiting for all compression threads to
            // finish.
            synchronized (compressionLock) {
                surface.compressionThreadsDone = true;
                compressionLock.notifyAll();
            }
        }
    }

    /**
     * running is checked only between frames, so a consumer blocked in poll may take up to 2 s to
     * stop.
     */
    public void setRunning(boolean action){
        running = action;
    }

    public void writeJPEGToDisk(long filePtr){
        jpe.writeUsingFilestream(filePtr);
    }

    public void writeTableEntry(){
        // The entry carries tableReloaded and the size of this consumer's most recent frame. It is
        // skipped when the surface has no index utility.
        if(surface.mjpegIndexTableUtility != null)
            surface.mjpegIndexTableUtility.addImage(bytesWritten, tableReloaded);
    }
}
