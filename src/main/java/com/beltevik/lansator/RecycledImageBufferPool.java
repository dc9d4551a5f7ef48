package com.beltevik.lansator;

import java.nio.ByteBuffer;

public class RecycledImageBufferPool {
	private static final String TAG = "RecycledImageBufferPool";
	private final boolean VERBOSE = false;

	private ByteBuffer pool = null;
	private int poolCapacity;
	private boolean[] inUse;
	private volatile int numInUse;

	public RecycledImageBufferPool() {
		this(16);
	}

	public RecycledImageBufferPool(int capacity) {
		// The default 16 slots reserve 49766400 bytes; above 690 slots the product no longer fits
		// in an int.
		pool = ByteBuffer.allocate((int) (capacity * 3110400L));
		poolCapacity = capacity;
		inUse = new boolean[capacity];
		numInUse = 0;
	}

	public RecycledImageBuffer allocate(final int sizeBytes, String tag) {
		// Find the first available and allocate it.  As it's marked as 'in use' it's not longer in
		// the pool of available RecycledImageBuffer's and so won't be considered next time.
		// block if we don't have any available buffers
		boolean warned=false;
		// Polls every millisecond while numInUse equals capacity, warning once per call;
		// interrupts are ignored.
		while (numInUse ==poolCapacity){
			try{
				// looks like we don't have this buffer available, warn so we can adjust how much mem we are requiring.
				if(!warned){
					DLog.w(TAG, "blocking in RecycledImageBuffer.allocate indicates not enough buffer capacity, capacity is " + poolCapacity);
					DLog.printErrorWithStackTrace(new Throwable());
					warned = true;
				}
				Thread.sleep(1,0);
			}catch (InterruptedException e){
			}
		}
		
		synchronized (inUse)
		{

			// The first free slot wins; if every flag is set, the method returns null.
			for (int i = 0; i < poolCapacity; i++)
			{
				if (!inUse[i])
				{
					inUse[i] = true;
					numInUse++;
					return new RecycledImageBuffer(pool, i, sizeBytes, tag);
				}
				
			}
		}

		return null;
	}

	public void deallocate(final RecycledImageBuffer rb) throws Throwable {
		synchronized (inUse) {
			// Only the slot's flag is cleared; its bytes are left as they were.
			inUse[rb.index()] = false;
			numInUse--;
		}
	}
}
