/*
 * Runs submitted Runnable tasks on a fixed set of worker threads that the constructor starts at
 * once, all taking work from one shared unbounded queue. A stop flag shared with the workers ends
 * their loops after shutdown, which also drops every task still waiting.
 */
package com.melnemex.games.thevoltbrothers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadWorkQueue {
	private final int mCountThreads;
	private final PoolWorker[] mThreads;
	private final LinkedBlockingQueue<Runnable> mQueue;
	private final AtomicBoolean mQuit = new AtomicBoolean(false);

	public ThreadWorkQueue(
			final int CountThreads) {
		mCountThreads = CountThreads;
		mQueue = new LinkedBlockingQueue<Runnable>();
		mThreads = new PoolWorker[mCountThreads];

		for (int i = 0; i < mCountThreads; i++) {
			mThreads[i] = new PoolWorker();
			mThreads[i].start();
		}
	}

	public void execute(
			final Runnable r) {
		// A task already waiting in the queue (matched by equals) is not queued twice; once a
		// worker has taken it off, it can be queued again.
		if (!mQueue.contains(r)) {
			mQueue.add(r);
		}
	}

	public void executeForce(
			final Runnable r) {
		mQueue.add(r);
	}

	public void shutdown() {
		mQuit.set(true);
		mQueue.clear();
	}

	private class PoolWorker extends Thread {
		@Override
		public void run() {
			Runnable r;
			while (!mQuit.get()) {
				try {
					// The one-second timeout lets the loop re-check mQuit, so an idle worker ends
					// within about a second of shutdown; a task already running still finishes.
					r = mQueue.poll(1000, TimeUnit.MILLISECONDS);
					if (r != null) {
						try {
							r.run();
						} catch (RuntimeException e) {
							// A failing task must not stop the worker
						}
					}
				} catch (InterruptedException ie) {
					// Keep polling until shutdown
				}
			}
		}
	}
}
