/*
 * Benchmark that pushes one million strings through a MessageProcessor. It pauses the worker for
 * two seconds before every 100,000th message, waits on a latch until the last message is
 * processed, then prints the elapsed seconds.
 */
package com.ralnotro.middleware.system.concurrent;

import java.util.concurrent.CountDownLatch;

public class MessageProcessorTest {
	private static MessageProcessor<String> messageProcessor;
	private static int MESSAGES = 1000000;

	public static void main(String[] args) {
		final CountDownLatch latch = new CountDownLatch(1);
		long start = System.currentTimeMillis();
		messageProcessor = new MessageProcessor<String>(new IProcessor<String>() {
			private int consumed;

			public void process(String message) {
				// Only the worker thread calls process, so one thread uses this counter.
				if (this.consumed % 100000 == 0) {
					System.out.println("consumed " + this.consumed);
				}
				this.consumed++;
				if (this.consumed == MESSAGES) {
					System.out.println("consumed total " + this.consumed);
					latch.countDown();
				}
			}
		}, "");

		for (int produced = 0; produced < MESSAGES; produced++) {
			if ((produced % 100000) == 0) {
				messageProcessor.suspend();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				messageProcessor.resume();
				System.out.println("produced " + produced);
			}
			// add blocks while the 5000-slot default queue is full, which throttles this loop.
			messageProcessor.add("test");
		}
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println((System.currentTimeMillis() - start) / 1000d);
		messageProcessor.terminate();
	}
}
