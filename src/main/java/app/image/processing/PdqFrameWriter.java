/*
 * Renders stabilized frames and passes them into a PDQ compression pipeline that writes to the
 * session's stabilized PDQ file. The constructor opens the output store, initializes
 * CompressionService with the processor count, fills a pool of three PendingFrame slots and starts
 * two handler threads. writeFrame draws each frame with its stabilizing transform, reads the
 * pixels into a pooled direct buffer, runs the frame processor on it and posts a FrameWriteRequest
 * to the handler. The three counters track work in flight; releaseSurface waits for all of them to
 * reach zero before quitting both threads and closing the store.
 */
package app.image.processing;

import android.os.HandlerThread;
import android.os.Message;

import app.util.AppUtils;

import app.auth2.PdqFileHandle;
import app.pool.DirectBufferPool;

import beltevik.vislib.BoolVec;
import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorContainerType;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.mtnwrw.pdqimg.CompressionService;
import org.mtnwrw.pdqimg.PDQBuffer;

public class PdqFrameWriter extends RollingShutterExtractor {
    /**
     * Capacity 3 matches the three PendingFrame slots created in the constructor, so those puts
     * fill it exactly.
     */
    public BlockingQueue<PendingFrame> bufferPool = new ArrayBlockingQueue<PendingFrame>(3);
    public File stabilizedFile;
    public HandlerThread handlerThread = new HandlerThread("PDQHandler");
    public HandlerThread writeThread = new HandlerThread("PDQWriteHandler");
    public AtomicInteger pendingEncodes = new AtomicInteger(0);
    public AtomicInteger pendingWrites = new AtomicInteger(0);

    public FrameHandler handler;
    public FrameHandler writeHandler;

    public DirectBufferPool bufferAllocator;
    public boolean stopped = false;
    public PdqFileHandle pdqStore;
    /**
     * While this is null isValidFrame reports every frame as invalid.
     */
    public BoolVec validFrames2;
    /**
     * Added to the frame index before the BoolVec lookup; it stays 0 unless changed from outside.
     */
    public int frameOffset = 0;
    public AtomicInteger pendingJobs = new AtomicInteger(0);


    public PdqFrameWriter(Lansator srcLansator, VideoSession videoSession,
                          int start, int end,
                          int width, int height,
                          int outputRotationDegrees,
                          ProcessorHolder frameProcessor)
            throws InterruptedException, PDQBuffer.PDQBufferError {
        super(srcLansator, videoSession, start, end, width, height, outputRotationDegrees, frameProcessor);
        this.stabilizedFile = videoSession.getStabilizedPDQPath();
        this.bufferAllocator = new DirectBufferPool(2);

        this.pdqStore = new PdqFileHandle(stabilizedFile);
        pdqStore.open(PdqFileHandle.AccessMode.READ_WRITE, PdqFileHandle.OpenMode.TRUNCATE);

        CompressionService.initialize(Runtime.getRuntime().availableProcessors());
        // For a 1920x1080 output this gives 1036800 bytes per slot.
        int bufferSize = (width * height / 2);
        // put can throw InterruptedException, which is why the constructor declares it.
        for (int i = 0; i < 3; i++)
            bufferPool.put(new PendingFrame(width, height, CompressionService.quality.QUALITY_LOW, PDQBuffer.allocateBuffer(bufferSize), -1, this));

        // Each thread is started before getLooper, which returns null for a thread that is not yet
        // alive.
        handlerThread.start();
        handler = new FrameHandler(handlerThread.getLooper());


        writeThread.start();
        writeHandler = new FrameHandler(writeThread.getLooper());
    }

    public static PdqFileHandle getPdqStore(PdqFrameWriter writer) {
        return writer.pdqStore;
    }

    @Override
    public void setCompressionEnabled(boolean compressionEnabled) {
        this.transformer.compressionEnabled = compressionEnabled;
    }

    @Override
    public boolean isValidFrame(int frame) {
        // With frameOffset 0 and a BoolVec of size 100, frame 5 reads entry 5, while frame 150 or
        // a negative index falls outside and counts as valid.
        if (validFrames2 == null) return false;
        int boolvecIdx = frame + frameOffset;
        if (boolvecIdx < 0 || boolvecIdx >= validFrames2.size()) return true;
        return validFrames2.get(boolvecIdx);
    }

    @Override
    public boolean writeFrame(int srcFrame) {
        boolean submitted = false;
        prepareFrame(srcFrame);
        // Copies the 16 floats of this frame's 4x4 transform into the renderer before drawing, so
        // the frame is drawn stabilized.
        System.arraycopy(transformer.getTransform(srcFrame), 0, codecSurface.textureRender.transformMatrix, 0, 16);
        codecSurface.drawFrame(false);
        // Four bytes per pixel: 1920x1080 needs 8294400 bytes.
        final int bufferSize = width * height * 4;

        ByteBuffer buffer = (ByteBuffer) bufferAllocator.acquireBlocking(bufferSize);
        codecSurface.readPixels(buffer);
        frameProcessor.process(buffer, srcFrame);

        int w = width;
        int h = height;
        // Once stopped, the buffer goes straight back to the pool; otherwise it travels with the
        // message and pendingJobs counts it until the handler side finishes.
        if (!stopped) {
            pendingJobs.incrementAndGet();
            handler.sendMessage(Message.obtain(handler, 2, new FrameWriteRequest(this, buffer, w, h, srcFrame)));
            submitted = true;
        }

        if (!submitted) {
            bufferAllocator.release(buffer);
        }

        // Returns true even when the frame was not queued after a cancel.
        return true;
    }

    @Override
    public void setValidFrames(BoolVec validFrames) {
        this.validFrames2 = validFrames;
    }

    @Override
    public LansatorContainerType getContainerType() {
        return LansatorContainerType.PROCESSED;
    }

    @Override
    public void setFinishing(boolean finishing) {

    }

    @Override
    public File getFile() {
        return stabilizedFile;
    }

    @Override
    public void releaseSurface() {
        try {
            // Polls every 10 ms until no job, encode or write is pending; an interrupt ends the
            // wait early and shutdown continues anyway.
            while (pendingEncodes.get() > 0 ||
                    pendingWrites.get() > 0 || pendingJobs.get() > 0)
                Thread.sleep(10);
        } catch (InterruptedException e) {
            AppUtils.logException("DropStabPDQ", "Interrupted", e);
        }
        // The threads quit only after the drain, and the store is closed after them; once nulled,
        // getPdqStore returns null.
        this.handlerThread.quit();
        this.writeThread.quit();
        if (pdqStore != null)
            pdqStore.close();
        pdqStore = null;
        super.releaseSurface();
    }

    @Override
    public void cancel() {
        // Only stops later writeFrame calls from queueing frames; messages already posted still
        // run and are waited for in releaseSurface.
        this.stopped = true;
    }
}
