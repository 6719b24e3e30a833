/*
 * Creates HeapMessages by type and buffer size, and takes them back when done.
 */
package com.ralnotro.middleware.system;

public interface IHeapMessageFactory
{
	HeapMessage createHeapMessage(char messageType, int length);
	void disposeHeapMessage(HeapMessage heapMessage);
}
