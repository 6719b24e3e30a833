package com.ralnotro.middleware.service;

import com.ralnotro.middleware.communication.ICommunicationComponent;
import com.ralnotro.middleware.protocols.IEncodingProtocol;
import com.ralnotro.middleware.system.Address;
import com.ralnotro.middleware.system.HeapMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

// Private class used only for internal purposes, corresponds to a communication component which manages connection to a server
// Server can be a subscribable component or Router Server itself
class RouterServerConnection
{
    /**
     * The circuit count is held as a byte, so the cast in addCircuit wraps once there are more
     * than 127 circuits. For example, 128 becomes -128, and the single-circuit shortcut then no
     * longer applies.
     */
    volatile byte circuitsNum = 0;

    Map<Address, RouterCircuit> circuits = new ConcurrentHashMap<Address, RouterCircuit> ();

    volatile IEncodingProtocol protocol;
    
    Timer oneSecondTimer;

    List<byte[]> constructedWriteBuffers = new ArrayList<byte[]> ();

    List<HeapMessage> processedMessages = new ArrayList<HeapMessage> ();

    boolean connected = false;

    RouterCircuit firstCircuit;

    
    volatile ICommunicationComponent communicationComponent;
    
    volatile Thread communicationComponentThread;

    RouterCircuit getCircuit(int remoteCircuitEndPointId, int remoteCircuitPortId)
    {
        // With exactly one circuit the address lookup is skipped, and that circuit is returned
        // whatever address is passed.
        if (circuitsNum == 1)
        {
            // get the only existing circuit
            return firstCircuit;
        }

        RouterCircuit routerCircuit = circuits.get(new Address(remoteCircuitEndPointId,
                remoteCircuitPortId));
        
        // fall back to firstCircuit when no circuit matches the given address
        return routerCircuit == null ? firstCircuit : routerCircuit;
    }

    List<RouterCircuit> getAllCircuits()
    {
        // Returns a snapshot copy, so callers can iterate while circuits are added or removed.
        return new ArrayList<RouterCircuit>(circuits.values());
    }

    void addCircuit(RouterCircuit routerCircuit)
    {
        // Only the circuit added to an empty map becomes firstCircuit. Later additions do not
        // change it.
        if (circuits.size() == 0)
        {
            firstCircuit = routerCircuit;
        }
        
        circuits.put(routerCircuit.getCircuitAddress(), routerCircuit);
        circuitsNum = (byte) circuits.size();
    }

    void clear()
    {
        circuits.clear();
        firstCircuit = null;
        circuitsNum = 0;
    }
    
    /**
     * Passing null throws here, because the map's remove rejects null keys. firstCircuit is reset
     * only when exactly one circuit remains and is otherwise null.
     */
    private void clearCircuit(RouterCircuit circuitToTerminate)
    {
        circuits.remove(circuitToTerminate.circuitAddress);
        circuitsNum = (byte) circuits.size();
        
        if (circuitsNum == 1)
        {
            // The only remaining circuit becomes the first circuit
            firstCircuit = circuits.values().iterator().next();
        }
        else
        {   
            firstCircuit = null;
        }
    }

    /**
     * The component is terminated before its reference is dropped. Heartbeat timers are cancelled
     * before the map is cleared, so no timer keeps firing for a removed circuit.
     */
    void terminate()
    {
        if (communicationComponent != null)
        {
            communicationComponent.terminate();
            communicationComponent = null;
        }
        communicationComponentThread = null;

        protocol = null;

        for (RouterCircuit circuit : circuits.values())
        {
            if (circuit.heartbeatTimer != null)
            {
                circuit.heartbeatTimer.cancel();
                circuit.heartbeatTimer = null;
               }

            circuit.remoteCircuitAddress = null;
            circuit.destinationAddress = null;
        }

        clear();
        
        connected = false;
    }

    // Method used to terminate single connection when many clients/publishers being active over the same communication component
    public void terminateConnection(Address clientAddress)
    {
        boolean multipleOpenConnections = false;
        RouterCircuit circuitToTerminate = null;
        
        // The connected flag is checked inside the loop. When not connected nothing matches, so
        // the whole connection is terminated below.
        for (RouterCircuit circuit : circuits.values())
        {
            if (connected)
            {
                if (circuit.clientAddress.equals(clientAddress))
                {
                    circuitToTerminate = circuit;
                    if (circuit.heartbeatTimer != null)
                    {
                        circuit.heartbeatTimer.cancel();
                        circuit.heartbeatTimer = null;
                    }
                           
                    circuit.remoteCircuitAddress = null;
                    circuit.destinationAddress = null;                    
                }
                else
                {
                    multipleOpenConnections = true;
                }
            }
        }
        
        // Only a circuit that shares the component with other clients is removed on its own, and
        // a client with no circuit among them leaves the others open. Otherwise the whole
        // connection is torn down.
        if (multipleOpenConnections)
        {
            if (circuitToTerminate != null)
            {
                clearCircuit(circuitToTerminate);
            }
        }
        else
        {
            terminate();
        }
    }
}
