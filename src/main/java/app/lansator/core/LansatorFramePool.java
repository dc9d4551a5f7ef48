package app.lansator.core;

import com.beltevik.sdk.common.ext.LansatorCameraFrame;

import app.util.AppUtils;

import app.pool.SyncPool;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class implements a dynamic pool for {@link LansatorCameraFrame} objects. The resize based on
 * {@link Runtime#maxMemory()} and the size of the frames being allocated
 * <p>
 * This class synchronizes the methods and sets the max size to a static value (MAX_POOL_SIZE=6)
 */
public class LansatorFramePool {
    public SyncPool<LansatorCameraFrame> pool;
    public int poolSize = 0;
    private static final int MAX_POOL_SIZE = 6;
    // frames that may still be allocated when the pool is empty
    public AtomicInteger spareCount = new AtomicInteger();
    public static LansatorFramePool instance;

    /**
     * The shared instance is created lazily on first call.
     */
    public static LansatorFramePool getInstance() {
        if (instance == null) {
            instance = new LansatorFramePool();
        }
        return instance;
    }

    public LansatorFramePool() {
        setPoolSize(MAX_POOL_SIZE);
    }

    public synchronized LansatorCameraFrame acquireFrame() {
        // drainPool leaves poolSize at 0, which triggers a rebuild at MAX_POOL_SIZE here.
        if (poolSize == 0) {
            // the pool was drained, set it up again
            setPoolSize(MAX_POOL_SIZE);
        }
        LansatorCameraFrame frame = pool.get();
        // When the pool is empty, a new frame is created only while spareCount is positive.
        // Otherwise null is returned, and callers must handle it.
        if (frame == null) {
            //create more frame if you can
            if (spareCount.get() > 0) {
                spareCount.decrementAndGet();
                return new LansatorCameraFrame();
            } else {
                return null;
            }
        } else if (frame.getNativeImage() != null) {
            throw new IllegalStateException("Illegal state, the image on the pool was not recycled.");
        } else {
            return frame;
        }
    }

    public final synchronized void setPoolSize(int poolSize) {
        if (this.poolSize != poolSize) {
            //try get frames for moving to new pool
            int oldPoolSize = this.poolSize;
            int recycledFrames = drainPool();
            int missedFrames = oldPoolSize - recycledFrames;
            this.poolSize = poolSize;
            pool = new SyncPool<>(poolSize);
            int toAdd = poolSize - missedFrames;
            for (int i = 0; i < toAdd; i++) {
                pool.put(new LansatorCameraFrame());
            }
            AppUtils.logInfo("FyIPo", "Setup pool to: " + poolSize + "(recycled:" + recycledFrames + ", missed: " + missedFrames + ")");
        }
    }

    public synchronized void releaseFrame(LansatorCameraFrame frame) {
        if (frame != null) {
            try {
                pool.put(frame);
            } catch (Exception e) {
                //this is condition where we try to add one frame twice, dont fail but log error
                AppUtils.logError("FyIPo", "LansatorCameraFrame already recycled, check for double recycling.");
            }
        }
    }

    /**
     * Updates pool size based on {@link Runtime#maxMemory()} (half of Memory) and
     * {@link LansatorCameraFrame#getEstimatedSize(int, int)}
     *
     * @param w - frame width
     * @param h - frame height
     * @return - true if pool size was changed
     */
    public boolean updatePoolSize(int w, int h) {
        // The budget is half the maximum heap divided by one frame's estimated size, clamped to
        // 1..6. For example, 256 MB over a 12 MB estimate gives 21, clamped to 6.
        long maxMem = Runtime.getRuntime().maxMemory() / 2L;
        long estPoolSize = LansatorCameraFrame.getEstimatedSize(w, h);
        int computedMax = (int) (maxMem / estPoolSize);
        int newVal = AppUtils.clamp(computedMax, 1, MAX_POOL_SIZE);
        if (newVal < poolSize) {
            AppUtils.logInfo("FyIPo", "Shrink pool to: " + newVal + "(" + computedMax + ")");
            setPoolSize(newVal);
            return true;
        }
        if (newVal > poolSize) {
            AppUtils.logInfo("FyIPo", "Grow pool to: " + newVal + "(" + computedMax + ")");
            setPoolSize(newVal);
            return true;
        }
        return false;
    }

    public int drainPool() {
        int ret = 0;
        if (pool != null) {
            while (true) {
                LansatorCameraFrame frame = pool.get();
                if (frame == null) {
                    break;
                }
                // Each pooled frame is recycled. poolSize becomes 0 even when there is no pool.
                frame.recycleInternal();
                ret++;
            }
        }
        poolSize = 0;
        return ret;
    }

}
