package com.ralnotro.middleware.protocols;

import com.ralnotro.middleware.fieldtypes.UInt;

/**
 * Protocol parameters
 */
public class ProtocolParams
{
    /**
     * Indicates whether or not remote application can set Nagle
     */
    public boolean canRemoteEndSetNagle = true;

    /**
     * Nagle algorithm mode to be used on remote side
     */
    public UInt remoteNagleMode = new UInt();

    /**
     * Set no heartbeat break timeout interval
     */
    public UInt noHeartbeatBreakInterval = new UInt();

    /**
     * Name of the outgoing compression algorithm to be used
     */
    public String outgoingCompression;

    /**
     * Name of the incoming compression algorithm to be used
     */
    public String incomingCompression;
}
