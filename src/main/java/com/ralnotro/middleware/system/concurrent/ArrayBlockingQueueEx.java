package com.ralnotro.middleware.system.concurrent;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Bounded array queue that also moves whole batches (the default EndPoint queue).
 */
public class ArrayBlockingQueueEx<E> extends ArrayBlockingQueue<E> implements BlockingQueueEx<E> {
	private static final long serialVersionUID = 1L;

	public ArrayBlockingQueueEx(int capacity) {
		super(capacity);
	}

	/**
	 * Blocks until one message is there, then drains the rest into the batch.
	 */
	public void takeAll(Collection<? super E> messages) throws InterruptedException {
		messages.add(take());
		drainTo(messages);
	}

	/**
	 * Puts each message in order, blocking while the queue is full.
	 */
	public void putAll(List<E> messages) throws InterruptedException {
		for (E message : messages)
			put(message);
	}
}
