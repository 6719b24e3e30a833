/*
 * Tracks one in-flight ping: reused message, start nanoTime and worst round-trip seconds.
 */
package com.ralnotro.middleware.monitor;

import com.ralnotro.middleware.system.HeapMessage;

public class EndPointPing {
    public boolean isOutstanding;
    public HeapMessage heapMessage;
    public long startTimeStamp;
    public double lastPingTime;
}
