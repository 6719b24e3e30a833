/*
 * Runs one worker thread that takes messages from a bounded queue and passes each to an
 * IProcessor, printing and skipping any Throwable it throws. Producers call add or offer.
 * terminate, suspend and resume set volatile flags and interrupt the worker, so that a blocked
 * take or wait returns and the loop rechecks those flags.
 */
package com.ralnotro.middleware.system.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class MessageProcessor<T> {
	private final BlockingQueue<T> blockingQueue;
	private Thread thread;
	private volatile boolean done;
	private volatile boolean suspended;
	private final Object suspendedLock = new Object();
	
	public void terminate() {
		suspended = false;
		done = true;
		// The interrupt wakes a worker blocked in take or wait; it then sees done and leaves the
		// loop.
		thread.interrupt();
	}

	public void suspend() {
		suspended = true;
		thread.interrupt();
	}
	
	public void resume() {
		suspended = false;
		thread.interrupt();
	}

	public void add(T msg) {
		if (!done) {
			try {
				blockingQueue.put(msg);
			} catch (InterruptedException e) {
				// Restores the interrupt status; the message is not queued.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	public boolean offer(T msg) {
		if (!done) {
			return blockingQueue.offer(msg);
		}
		return false;
	}

	public MessageProcessor(final IProcessor<T> processor) {
		this(processor, "ACTIV Message processor", 5000);
	}

	public MessageProcessor(final IProcessor<T> processor, final String threadName) {
		this(processor, threadName, 5000);
	}

	public MessageProcessor(final IProcessor<T> processor, final String threadName, final int queueSize) {
		blockingQueue = new ArrayBlockingQueue<T>(queueSize);

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!done) {
					try {
						if (suspended) { 
							synchronized (suspendedLock) {
								// Wakes on the interrupt from resume or terminate; continue then
								// rechecks both flags.
								suspendedLock.wait(); // Suspend
								continue;
							}
						}
						if (!done) {
							T message = blockingQueue.take();
							try {
								processor.process(message);
							} catch (Throwable e) {
								// Continue processing
								e.printStackTrace();
							}
						}
					} catch (InterruptedException e) {
					}
				}
			}
		});
		
		thread.setName(threadName);
		thread.start();
	}
	
	public int getQueueSize() {
		return blockingQueue.size();
	}
}
