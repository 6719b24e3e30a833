/*
 * Callback that MessageProcessor's worker thread calls once per dequeued message.
 */
package com.ralnotro.middleware.system.concurrent;

public interface IProcessor<T> {
	void process(T message);
}
