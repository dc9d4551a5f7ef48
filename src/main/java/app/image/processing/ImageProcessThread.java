/*
 * Runs a worker thread that has a SurfaceFrameProcessor create its codec surface, then waits for
 * rendered frames and writes each one under the index taken from a one-slot frame queue. Callers
 * set the command under stateLock and signal commandSignal, and the worker answers through
 * readySignal on waitLock. The expected order is start, init, which blocks until the surface
 * exists, then shutdown, which drains the pending frame, stops and joins the worker, and releases
 * the surface.
 */
package app.image.processing;

import app.lansator.core.ImageSize;
import app.util.AppUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Background thread that sets up the processor's surface and extracts the queued frames.
 */
public class ImageProcessThread extends Thread {
    /**
     * Written by callers under stateLock and read by the worker, which holds stateLock except
     * while waiting on commandSignal.
     */
    public Command command;
    public final Lock stateLock;
    public final Lock waitLock;
    public final Condition commandSignal;
    public final Condition readySignal;
    public boolean stopped;
    public SurfaceFrameProcessor processor;
    public ImageSize frameSize;
    public boolean resultOk;
    public BlockingQueue<Integer> frameQueue;
    /**
     * One-slot queue that the worker clears after each frame; shutdown's blocking put uses it to
     * wait for that.
     */
    public BlockingQueue<Integer> ackQueue;

    public int surfaceWidth = 0;
    public int surfaceHeight = 0;

    public int extractedCount = 0;
    /**
     * When set, rendered frames are still consumed but not written, and shutdown does not wait on
     * ackQueue.
     */
    public boolean skipExtraction = false;

    @Override
    public void start() {
        try {
            // Holding waitLock before starting means the worker's readySignal in run cannot fire
            // until await has released the lock, so the wake-up is not lost.
            waitLock.lock();
            super.start();
            readySignal.await();
        } catch (InterruptedException ex) {
            AppUtils.logException("ProcImg", "startup problems", ex);
            throw new RuntimeException("Cannot start thread");
        }
        finally {
            waitLock.unlock();
        }
    }

    public boolean init() {
        if (stopped)
            return false;
        // stateLock is free only while the worker waits on commandSignal, so this blocks until the
        // worker is idle; waitLock is taken before stateLock is released so the reply cannot
        // arrive before await.
        stateLock.lock();
        waitLock.lock();

        boolean success = false;
        command = Command.CMD_INIT;
        frameSize = new ImageSize(surfaceWidth, surfaceHeight);
        commandSignal.signalAll();
        stateLock.unlock();
        try {
            readySignal.await();
            success=resultOk;
        } catch(InterruptedException ex) {
            AppUtils.logException("ProcImg", "Interrupted in init()", ex);
        }
        finally {
            waitLock.unlock();
        }

        if(success) {
            stateLock.lock();
            command = Command.CMD_WAIT_FOR_IMAGE;
            commandSignal.signalAll();
            stateLock.unlock();
        }

        return success;
    }

    public ImageProcessThread(SurfaceFrameProcessor processor, int width, int height) {
        command = Command.CMD_IDLE;
        stateLock = new ReentrantLock();
        waitLock = new ReentrantLock();
        commandSignal = stateLock.newCondition();
        readySignal = waitLock.newCondition();
        stopped = false;
        frameSize = null;
        resultOk = false;
        frameQueue = new ArrayBlockingQueue<>(1);
        ackQueue = new ArrayBlockingQueue<>(1);
        this.processor = processor;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

    @Override
    public void run() {
        boolean signal = false;
        setName("[Processor] ImagerThread");
        command = Command.CMD_IDLE;
        waitLock.lock();
        readySignal.signalAll();
        waitLock.unlock();
        stateLock.lock();

        try {
            // After stopped is set the loop still runs until the frame queue is empty, so a queued
            // index is processed.
            while((!stopped || !frameQueue.isEmpty()) && !isInterrupted()) {
                // In frame mode the worker never waits on commandSignal; otherwise it wakes at
                // least every 25 ms to recheck stopped.
                signal = command == Command.CMD_WAIT_FOR_IMAGE ||
                        commandSignal.await(25, TimeUnit.MILLISECONDS);
                if(signal | command != Command.CMD_IDLE) {
                    signal = false;
                    resultOk = false;
                    switch (command) {
                        case CMD_IDLE:
                            resultOk = true;
                            break;
                        case CMD_INIT:
                            // Resetting to idle first means a rejected or failed init leaves the
                            // worker idle, and signal wakes the caller in init either way.
                            command = Command.CMD_IDLE;
                            if(frameSize == null) {
                                AppUtils.logError("ProcImg", "Illegal surface size supplied, ignoring request");
                                signal = true;
                            } else {
                                resultOk = processor.createCodecSurface();
                                signal = true;
                            }
                            break;
                        case CMD_WAIT_FOR_IMAGE:
                            final FrameRenderer frd = processor.codecSurface;
                            boolean haveFrame = frd != null && frd.awaitFrame(25);

                            if(haveFrame) {
                                final int i = frameQueue.poll();
                                // Emptying ackQueue frees its slot, which lets a blocked shutdown
                                // continue.
                                ackQueue.poll();

                                if(!skipExtraction) {
                                    if (processor.writeFrame(i))
                                        ++extractedCount;
                                    else
                                        AppUtils.logWarning("ProcImg", "Could not extract/store image " + i);
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    if(signal) {
                        waitLock.lock();
                        readySignal.signalAll();
                        waitLock.unlock();
                    }
                }
            }
        } catch (InterruptedException ie) {
            // interruption ends the loop
        } catch (Exception ex) {
            AppUtils.logException("ProcImg", "Unexpected error", ex);
        } finally {
            // Set in finally so any exit counts as stopped. The final readySignal wakes a waiting
            // init or shutdown.
            stopped = true;
            stateLock.unlock();
        }

        // Sent after stateLock is released, this wakes an init or shutdown still waiting on
        // readySignal.
        waitLock.lock();
        readySignal.signalAll();
        waitLock.unlock();
    }

    public void shutdown() {
        if(!stopped && !skipExtraction) {
            try {
                // The put blocks while ackQueue still holds an entry, that is until the worker has
                // taken the in-flight frame; the poll then removes the -1 again.
                ackQueue.put(-1);
                ackQueue.poll();
            } catch(InterruptedException ie) {AppUtils.logError("ProcImg", "Interrupted");}
        }

        waitLock.lock();
        // The worker needs waitLock for its exit signal, so setting stopped while holding it
        // ensures that signal comes after await starts.
        if(!stopped) {
            stopped = true;
            try {
                try {
                    readySignal.await();
                } finally {
                    waitLock.unlock();
                }
                join();
            } catch(InterruptedException ie) {
                AppUtils.logException("ProcImg", "Interrupted", ie);
            }
        }
        else {
            waitLock.unlock();
            try {
                join();
            } catch(InterruptedException ie) {
                AppUtils.logException("ProcImg", "Noli turbare circulos meos", ie);
            }
        }
        // Called only after join, so the worker no longer uses the surface.
        processor.releaseSurface();
    }
}
