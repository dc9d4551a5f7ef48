package com.beltevik.lansator;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class Scheduler {
	private LinkedBlockingDeque<Runnable> queue;
	private PausableThreadPoolExecutor executor;
	
	public Scheduler() {
		int processors = Runtime.getRuntime().availableProcessors();
		DLog.i("Scheduler", "Available processors " + processors);
		queue = new LinkedBlockingDeque<>();
		// With an unbounded queue, the pool never grows past the core count. The core count
		// is capped at 10 so that it never exceeds the maximum.
		executor = new PausableThreadPoolExecutor(Math.min(processors, 10), 10, 10L, TimeUnit.SECONDS, queue);
	}
	
	public Scheduler(int count) {
		DLog.i("Scheduler", "Starting with " + count + " processors");
		queue = new LinkedBlockingDeque<>();
		executor = new PausableThreadPoolExecutor(count, 10, 10L, TimeUnit.SECONDS, queue);
	}
	
	/**
	 * Goes straight into the queue, so existing workers take it ahead of earlier tasks.
	 */
	public void addFirst(final Runnable runnable) {
		queue.addFirst(runnable);
	}
	
	public void clear() {
		queue.clear();
	}
	
	public int getQueueSize() {
		return queue.size();
	}
	
	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public void pause() {
		executor.pause();
	}
	
	public void resume() {
		executor.resume();
	}
	
	public void schedule(final Runnable runnable) {
		// submit wraps the task in a Future, so an exception it throws is kept there and never
		// surfaces.
		executor.submit(runnable);
	}
}
