package com.ralnotro.middleware.service;

import com.ralnotro.middleware.communication.udp.SbdProtocolDefinitions;

import java.util.LinkedList;

/**
 * RXDatagramQueue implements a queue for incoming UDP datagrams.
 * Each datagram is identified by a sequence number.
 */
public class RxDatagramQueue
{
    /**
     * Rx datagram information type queue
     */
    public static class DatagramInfoType
    {
        // Used for datagram timeout
        private long tickCount;
        
        // Count of timeouts
        private int count;
        
        // Holds copy of received datagram data
        private byte[] datagramBuffer;

        /**
         * A slot starts with no data, and getLength asserts until copy has filled it.
         */
        public DatagramInfoType(long tickCount)
        {
            this.tickCount = tickCount;
        }

        // Get datagram tick count 
        public long getTickCount()
        {
            return tickCount;
        }

        // Get datagram timeout count
        public int getCount()
        {
            return count;
        }

        // Get datagram data buffer 
        public byte[] getData()
        {
            return datagramBuffer;
        }

        // Get datagram data length 
        public int getLength()
        {
            assert datagramBuffer != null;
            
            return datagramBuffer.length;
        }

        // Increments count of timeouts 
        public void incrementCount()
        {
            ++count;
        }

        // Copy the datagram data (If datagram is already copied (in progress), the previous copy is discarded)
        public boolean copy(byte[] data, int length)
        {            
        	// Each copy allocates a fresh array of exactly length bytes, replacing any earlier
        	// copy. A length larger than data.length makes arraycopy throw.
        	datagramBuffer = new byte[length];            
            System.arraycopy(data, 0, datagramBuffer, 0, length);
            return true;
        }
    }
    
    // Holds information about received datagrams and pointers to buffer data
    private LinkedList<DatagramInfoType> deque;
    
    // Sequence number of the first datagram in the queue
    private int headSequenceNumber;
    
    // Maximum queue size limit
    private int maxQueueSize;

    // Highest queue size
    private int highestQueueSize;

    /**
     * Constructor. Inits headSequenceNumber to 0
     */
    public RxDatagramQueue(int maxQueueSize)
    {
        deque = new LinkedList<DatagramInfoType>();
        this.maxQueueSize = maxQueueSize;
        this.highestQueueSize = 0;
    }

    /**
     * Gets head sequence number
     * 
     * @return
     *            Head sequence number
     */
    public int getHeadSequenceNumber()
    {
        return headSequenceNumber;
    }

    /**
     * Sets head sequence number
     * 
     * WARNING: This only can be called if there are no datagrams in the queue
     * 
     * @param sequenceNumber
     *            Head sequence number which shall be set
     */    
    public void setHeadSequenceNumber(int sequenceNumber)
    {
        // WARNING: The head sequence number only can be changed while queue is empty

        if (!isEmpty())
        {
            // For now, assert...
            assert false;
            // When assertions are disabled, the call is silently ignored on a non-empty queue and
            // the head stays unchanged.
            return;
        }

        // Set the head sequence number
        headSequenceNumber = sequenceNumber;
    }

    /**
     * Returns if queue is empty
     * 
     * @return
     *            true if queue is empty
     */ 
    public boolean isEmpty()
    {
        return deque.isEmpty();
    }

    /**
     * Removes the first element from the queue
     * Also, increments headSequenceNumber
     */ 
    public void popFront()
    {
        assert !isEmpty();

        deque.removeFirst();
        // The head advances using the protocol's sequence rule, so wraparound follows SbdV1 rather
        // than plain int increment.
        headSequenceNumber = SbdProtocolDefinitions.SbdV1.getNextSequenceNumber(headSequenceNumber);
    }
    
    /**
     * Gets datagram information with given sequence number from the queue
     * 
     * @param sequenceNumber
     *
     * @return
     *            datagram information for given sequence number
     */ 
    public DatagramInfoType getDatagram(int sequenceNumber)
    {
        // The index is the gap from the head. For example, head 10 and sequence 13 give index 3.
        assert isInRange(sequenceNumber);
        
        int index = SbdProtocolDefinitions.SbdV1.getSequenceNumberGap(headSequenceNumber, sequenceNumber);
        return deque.get(index);
    }    

    /**
     * Resets the queue and sets new head sequence number
     * 
     * @param sequenceNumber
     *               head sequence number
     */ 
    public void clear(int sequenceNumber)
    {
        deque.clear();
        headSequenceNumber = sequenceNumber;
    }

    /**
     * Returns if sequence number is in queue range
     * 
     * @param sequenceNumber
     *               sequence number
     *               
     * @return
     *               true if sequence number is in queue range
     */ 
    
    public boolean isInRange(int sequenceNumber)
    {
        if (deque.isEmpty())
            return false;
            
        // An empty queue is never in range, even when the sequence number equals the head.
        int index = SbdProtocolDefinitions.SbdV1.getSequenceNumberGap(headSequenceNumber, sequenceNumber);

        if (index >= deque.size())
            return false;

        return true;
    }

    /**
     * Gets the size of the queue
     * 
     * @return
     *               size of the queue
     */ 
    public int getSize()
    {
        return deque.size();
    }

    // Insert a copy of the datagram (e.g. in case of reordering)
    /**
     * Insert datagram
     * 
     * @param tickCount
     *               tick count
     * @param sequenceNumber
     *               sequence number
     * @param data
     *               data
     * @param dataLength
     *               data length
     *
     * @return
     *               true if the datagram was inserted, false if it falls outside the maximum queue size
     */     
    public boolean insertCopy(long tickCount, int sequenceNumber, byte[] data, int dataLength)
    {
        // A datagram may arrive ahead of earlier ones. Missing slots up to its index are filled
        // with empty placeholders stamped with this datagram's tick count.
        int originalSize = deque.size();

        // Calculate index for datagram in rx queue
        int index = SbdProtocolDefinitions.SbdV1.getSequenceNumberGap(headSequenceNumber, sequenceNumber);

        // Reject datagrams that would grow the queue beyond its maximum size
        if (index < 0 || index >= maxQueueSize)
            return false;

        // Grow the queue up to the index
        if (originalSize <= index)
        {
            while (deque.size() < index + 1)
                deque.add(new DatagramInfoType(tickCount));                
        }

        DatagramInfoType datagramInfo = deque.get(index);
        // A duplicate sequence number overwrites the earlier copy in the same slot.
        datagramInfo.copy(data, dataLength);
        
        // This tracks the peak queue length seen, for statistics only.
        if (deque.size() > highestQueueSize)
            highestQueueSize = deque.size();
        
        return true;
    }
}
