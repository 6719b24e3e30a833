package com.ralnotro.middleware.system.concurrent;

import java.util.Collection;
import java.util.List;

/**
 * Queue extension that moves whole batches in one call; both methods may block and honour thread
 * interruption.
 */
public interface BlockingQueueEx<E> {
	/**
	 *  Retrieves all messages and puts them into the messages parameter batch.
	 * @throws InterruptedException
	 */
	void takeAll(Collection<? super E> messages) throws InterruptedException;

	/**
	 *  Puts messages parameter in the queue.
	 * @throws InterruptedException
	 */
	void putAll(List<E> messages) throws InterruptedException;
}
