package com.ralnotro.middleware.system;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory used when no custom factory is set on ActivSystem: plain threads, each named after
 * the runnable's owner with a running number.
 */
public class DefaultThreadFactory implements ThreadFactory
{
	private static int threadNumber;

	public Thread newThread(Runnable runnable)
	{
		synchronized (DefaultThreadFactory.class)
		{
			return new Thread(runnable, "activ-" + (++threadNumber));
		}
	}
}
