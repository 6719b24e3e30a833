package com.ralnotro.middleware.protocols;

import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.service.RouterService;
import com.ralnotro.middleware.system.HeapMessage;

import java.util.List;

/**
 * This interface represents Encoding Protocol
 * 
 * Encoding Protocol layer is above Transport Protocol layer and is used for
 * serialization & de-serialization of ActivMessage object. It provides
 * functionality related to constructing of RxMessages, TX buffers,
 * authentication, heartbeats and protocol switching. Encoding Protocol
 * interface contains part of the Protocol interface
 */
public interface IEncodingProtocol
{
    /**
     * Initializes this Protocol instance
     * 
     * @param param
     *            The structure containing protocol parameters
     */
    void initialize(ProtocolParams param);

    /**
     * Returns the EncodingProtocolType of this Protocol instance
     * 
     * @return
     *         EncodingProtocolType of this Protocol instance
     */
    EncodingProtocolType getType();

    /**
     * Creates new TX buffer
     * 
     * @param txMessage
     *            HeapMessage to be sent
     * @param constructedWriteBuffers
     *            List of buffers for storing data to be sent
     */
    void constructTxBuffers(HeapMessage txMessage, List<byte[]> constructedWriteBuffers);

    /**
     * Processes RX buffer
     * 
     * @param buffer
     *            Buffer with received data
     * @param size
     *            Size of receivedBuffer
     * 
     * @throws
     *            MiddlewareException If error occurs while processing RX
     *            buffer
     */
    void onRxBuffer(byte[] buffer, int size)
        throws MiddlewareException;

    /**
     * Get HeapMessages
     * 
     * @param processedMessages
     *            List of processed messages to get
     */
    void getProcessedMessages(List<HeapMessage> processedMessages);

    /**
     * Constructs a heartbeat message
     * 
     * @param buffer
     *            Buffer where heartbeat message will be stored
     * @param offset
     *            Offset in the buffer at which the heartbeat message starts
     * 
     * @return
     *            Size of the constructed heartbeat message
     */
    int buildHeartbeatMessage(byte[] buffer, int offset);

    /**
     * Processes heartbeat messages
     * 
     * @param routerService
     *            Router service to process heartbeat messages
     */
    void processHeartbeats(RouterService routerService);
}
