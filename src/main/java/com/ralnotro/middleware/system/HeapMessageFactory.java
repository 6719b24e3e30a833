/*
 * Creates HeapMessages with a buffer of the requested size and no request id, ignoring the message
 * type; disposal does nothing.
 */
package com.ralnotro.middleware.system;

public class HeapMessageFactory implements IHeapMessageFactory 
{
	@Override
	public HeapMessage createHeapMessage(char messageType, int length)
	{
		return new HeapMessage(length, false);
	}
	
	@Override
	public void disposeHeapMessage(HeapMessage heapMessage)
	{
	}
}
