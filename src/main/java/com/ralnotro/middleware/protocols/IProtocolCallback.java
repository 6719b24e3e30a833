package com.ralnotro.middleware.protocols;

/**
 * This interface represents Protocol Callback interface.
 * Protocol Callback allows bi-directional communication between
 * Protocol layer and other layers of Middleware framework
 */
public interface IProtocolCallback
{
    /**
     * Callback used to inform Middleware of remote endpoint capabilities.
     *
     * !! Required for BMS protocol compatibility only !!
     *
     * @param tcpNoDelayStatus
     *            TCP_NODELAY option value supported by remote endpoint
     */
    void setTcpNoDelay(int tcpNoDelayStatus);
}
