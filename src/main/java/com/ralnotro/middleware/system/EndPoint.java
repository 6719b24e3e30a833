/*
 * Message queue identified by an id: producers post HeapMessages and one consumer takes or polls
 * them. By default the queue is an ArrayBlockingQueueEx, but a system property can name another
 * class. When the queue is a BlockingQueueEx, batch put and take are used. ActivSystem reuses
 * instances through reset.
 */
package com.ralnotro.middleware.system;

import com.ralnotro.middleware.system.concurrent.ArrayBlockingQueueEx;
import com.ralnotro.middleware.system.concurrent.BlockingQueueEx;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class EndPoint
{
    /** Default EndPoint message queue size. */
	public static final int DEFAULT_QUEUE_SIZE = 50000;
	
	private int id;

	public int getId()
	{
		return id;
	}

	public EndPoint(int id)
	{
		this(id, DEFAULT_QUEUE_SIZE);
	}
	
	/**
	 * Read once when the class loads, so a change to the property later does not affect new
	 * endpoints.
	 */
	private static String blockingQueueClass = System.getProperty("activ.middleware.system.EndPointBlockingQueueClass");
	public EndPoint(int id, int queueSize)
	{
		this.id = id;	
	    // initialize queue
	    if(blockingQueueClass == null) 
	    {
			blockingQueue = new ArrayBlockingQueueEx<HeapMessage>(queueSize);   
		} 
	    else 
	    {
	    	// Override queue if user wants
	        try 
	        {
				// The named class needs a public constructor taking the capacity as an int; on any
				// failure the stack trace is printed and the default queue is used.
				Class queueClass = Class.forName(blockingQueueClass);
		        Constructor queueConstructor = queueClass.getConstructor(int.class);        
		        blockingQueue = (BlockingQueue<HeapMessage>) queueConstructor.newInstance(queueSize);
			} catch (Exception e) {
				e.printStackTrace();
				blockingQueue = new ArrayBlockingQueueEx<HeapMessage>(queueSize); 
			}			
		}
	    if(blockingQueue instanceof BlockingQueueEx)
	    {
    		blockingQueueEx = (BlockingQueueEx<HeapMessage>)blockingQueue;
	    } 
	    else 
	    {
    		blockingQueueEx = null;
	    }
	    // Fixed at construction; it decides whether postMessages puts in bulk and whether
	    // takeMessages can be used.
	    supportsBulkOperations = blockingQueueEx != null;
        applicationId = -1;
		this.queueSize = queueSize;
	}
	
	public void postMessage(HeapMessage msg)
	{
		// put blocks while the queue is full; on interrupt the message is dropped and the thread's
		// interrupt flag is restored.
		try
		{
			// blockingQueue will throw NPE if msg == null
			blockingQueue.put(msg);
		} catch (InterruptedException e)
		{				
			Thread.currentThread().interrupt();
		}
	}
	
	public void postMessages(List<HeapMessage> list)
	{
		try
		{
			// In the element-by-element path, an interrupt stops the loop and the remaining
			// messages are not posted.
			if (supportsBulkOperations)
				blockingQueueEx.putAll(list);
			else
				for (int i = 0; i < list.size(); i++)
					blockingQueue.put(list.get(i));
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
	
	public HeapMessage takeMessage() throws InterruptedException
	{		
		return blockingQueue.take();
	}
	
	public void takeMessages(List<HeapMessage> list) throws InterruptedException
	{
		// Callers must check supportsBulkOperations first, since blockingQueueEx is null for other
		// queue types.
		blockingQueueEx.takeAll(list);
	}

	public int size()
	{
		return blockingQueue.size();
	}
		
	public void getMessages(long timeoutPeriod, List<HeapMessage> list)
	{
		// Waits up to timeoutPeriod ms for a first message, then drains whatever else is queued
		// into the list; for example, 3 messages queued give a list of 3 at once, and a timeout
		// leaves the list empty.
		list.clear();
        try
        {
        	HeapMessage heapMessage = blockingQueue.poll(timeoutPeriod, TimeUnit.MILLISECONDS);
        	if (heapMessage != null) {
	            list.add(heapMessage);
	            if (blockingQueue.size() != 0 )
	                blockingQueue.drainTo(list);            	
        	}
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}	
	
	public HeapMessage getMessage(long timeoutPeriod)
	{
		try
		{
			// Returns null both on timeout and on interrupt.
			return blockingQueue.poll(timeoutPeriod, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) 
		{
			Thread.currentThread().interrupt();
		}
		
		return null;
	}
	
	public void reset(int id)
	{
		// Gives a cached endpoint its new id and discards any messages left in its queue.
		this.id = id;
		this.clear();
	}
	
	public void clear()
	{
		blockingQueue.clear();
	}

	public void setWaitInterruptable(boolean waitInterruptable) { this.waitInterruptable = waitInterruptable; }
	public boolean isWaitInterruptable() { return waitInterruptable; }
    private boolean waitInterruptable;
    
    private final BlockingQueueEx<HeapMessage> blockingQueueEx;
    private final boolean supportsBulkOperations;
    private BlockingQueue<HeapMessage> blockingQueue;
    
	public void setApplicationId(long applicationId) { this.applicationId = applicationId; }
	public long getApplicationId() { return applicationId; }
	private long applicationId;

	private int queueSize;
	public int getQueueSize() { return queueSize; }
	/** Harvest metrics from this endpoint */
	public void getStats(EndPointStats stats)
	{
		// Updates the running peaks: with messageCount 5, messageCountLastHigh 3 and
		// messageCountHigh 4, both peaks become 5.
		stats.messageCount = this.size();
		if (stats.messageCount > stats.messageCountLastHigh)
			stats.messageCountLastHigh = stats.messageCount;
		if (stats.messageCountLastHigh > stats.messageCountHigh)
			stats.messageCountHigh = stats.messageCountLastHigh;
	}
	
	public boolean supportsBulkOperations() 
	{
		return supportsBulkOperations;
	}
}
