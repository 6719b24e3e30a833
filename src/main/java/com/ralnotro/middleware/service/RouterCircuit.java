package com.ralnotro.middleware.service;

import com.ralnotro.middleware.protocols.ProtocolParams;
import com.ralnotro.middleware.system.ActivSystem;
import com.ralnotro.middleware.system.Address;
import com.ralnotro.middleware.system.EndPoint;
import com.ralnotro.middleware.system.PortGenerator;
import com.ralnotro.middleware.system.Url;

import java.util.Timer;

// Private class used only for internal purposes, corresponds to a circuit on which a client communicates with remote service
class RouterCircuit
{
    /**
     * These final fields fix the circuit's owning connection and its client for its whole
     * lifetime. The remote and destination addresses are cleared to null on termination.
     */
    final RouterServerConnection serverConnection;

    final EndPoint clientEndPoint;

    final Address clientAddress;

    Address remoteCircuitAddress;

    Address destinationAddress;

    OpenServiceRequest openServiceRequest;

    OpenServiceResponse openServiceResponse;

    // Map service URL to Url structure
    Url url;

    // -------------------------------------------------------------------------
    // Temporary variables used by heartbeat timer (should not be used outside)
    ProtocolParams protocolParams = new ProtocolParams();

    /**
     * This is a fixed 17-byte scratch area for heartbeat messages. It is reused on every tick, so
     * it must not be shared outside the heartbeat timer.
     */
    byte[] txSerializedHeartbeatBuffer = new byte[17];
    
    Timer heartbeatTimer;

    // middleware circuit address
    Address circuitAddress;

    /**
     * This is volatile because the login flag is set and read from different threads, such as the
     * timer and the receiving side.
     */
    volatile boolean isLoginReceived;

    RouterCircuit(RouterServerConnection serverConnection, int circuitEndPointId, OpenServiceRequest openServiceRequest, OpenServiceResponse openServiceResponse, Address clientAddress)
    {
        this.serverConnection = serverConnection;

        // The circuit's own address pairs the given end point with a newly generated port. This
        // address is the key under which RouterServerConnection stores the circuit.
        circuitAddress = new Address(circuitEndPointId, PortGenerator.generateNewPort(circuitEndPointId));

        this.openServiceRequest = openServiceRequest;
        this.openServiceResponse = openServiceResponse;

        // The client end point is looked up once at construction, from the end point id in
        // clientAddress. A null clientAddress fails here.
        this.clientEndPoint = ActivSystem.getInstance().getEndPoint(clientAddress.getEndPointId());
        this.clientAddress = clientAddress;
    }

    boolean isLoginReceived()
    {
        return isLoginReceived;
    }

    void setLoginReceived(boolean isReceived)
    {
        isLoginReceived = isReceived;
    }

    Address getRemoteCircuitAddress()
    {
        return remoteCircuitAddress;
    }

    void setRemoteCircuitAddress(Address circuitAddress)
    {
        this.remoteCircuitAddress = circuitAddress;
    }

    Address getDestinationAddress()
    {
        return destinationAddress;
    }

    void setDestinationAddress(Address endPointAddress)
    {
        this.destinationAddress = endPointAddress;
    }

    // returns connection through which client sends messages over circuit
    RouterServerConnection getServerConnection()
    {
        return serverConnection;
    }

    // returns end point id of end point on which circuit is created
    int getCircuitEndPointId()
    {
        return circuitAddress.getEndPointId();
    }

    int getCircuitPort()
    {
        return circuitAddress.getPortId();
    }

    Address getCircuitAddress()
    {
        return circuitAddress;
    }
}
