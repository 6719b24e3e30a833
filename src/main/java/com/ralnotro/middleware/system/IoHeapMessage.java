/*
 * A HeapMessage that also records the network address and port it relates to; the bytes are copied
 * by the superclass constructor, and address and port cannot change afterwards.
 */
package com.ralnotro.middleware.system;

import java.net.InetAddress;

public class IoHeapMessage extends HeapMessage {

    private final InetAddress ipAddress;
    private final int ipPort;
    
    public InetAddress getIpAddress() {
		return ipAddress;
	}

	public int getIpPort() {
		return ipPort;
	}
	
	public IoHeapMessage(byte[] message, int length, InetAddress address, int port)
	{
		super(message, length);
		ipAddress = address;
		ipPort = port;
	}
}
