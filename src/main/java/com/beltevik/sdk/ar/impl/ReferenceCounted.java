/*
 * Defines retain/release counting together with a Notifiable callback. Default keeps the count in
 * an AtomicInteger and changes it while holding the counter's lock. For example, after two retains
 * the first release leaves 1, and the second release reaches 0 and calls
 * notifyAllReferencesReleased. finalize throws if the count is not zero.
 */
package com.beltevik.sdk.ar.impl;

import java.util.concurrent.atomic.AtomicInteger;

import proguard.KeepNative;

@KeepNative
public interface ReferenceCounted
	{
	public void retain();
	public void release();

	@KeepNative
	public static interface Notifiable
		{
		void notifyAllReferencesReleased();
		}

	@KeepNative
	abstract class Default implements ReferenceCounted, ReferenceCounted.Notifiable
		{
		public static final String TAG = "ReferenceCounted";

		public final AtomicInteger locks = new AtomicInteger(0);

		@Override
		public void retain()
			{
			synchronized(locks)
				{
				locks.incrementAndGet();
				}
			}

		@Override
		public void release() 
			{
			synchronized(locks)
				{
				// Only the step that lands exactly on zero notifies; a release with no retain
				// takes the count to -1 without a notice.
				if(locks.decrementAndGet() == 0)
					notifyAllReferencesReleased();
				}
			}

		@Override
		public void finalize()
			{
			// Any nonzero count, negative included, raises an exception that reports the count.
			if(locks.get() != 0)
				throw new IllegalStateException(new StringBuilder()
						.append("Finalize was called with refCount of ")
						.append(locks.get())
						.toString());
			}
		}
	}
