/*
 * Checks the SBD protocol definitions without any sockets. An initialize request round trips
 * through MessageBuilder and HeapMessage. SbdV0 and SbdV1 header bit fields are set and read
 * against each other. Sequence-number arithmetic wraps at 16 bits for version 0 and 24 bits for
 * version 1. A retransmit request is read once as a generic back-channel header and once as the
 * full request.
 */
package com.ralnotro.middleware.communication.udp;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.MiddlewareMessageTypes;
import com.ralnotro.middleware.communication.udp.SbdProtocolDefinitions.SbdV0;
import com.ralnotro.middleware.communication.udp.SbdProtocolDefinitions.SbdV1;
import com.ralnotro.middleware.communication.udp.SbdRetransmitRequest.SequenceNumberRange;
import com.ralnotro.middleware.system.HeapMessage;

public class UdpDefinitionsTest {

    @Test
    public void initializeRequestRoundTrips() throws MiddlewareException {
        MessageBuilder messageBuilder = new MessageBuilder();
        // The null address comes back as an empty string; each other argument is compared with its
        // field below, except the 0.
        RouterRequestUdpInitialize.serialize(messageBuilder, null, 9001, 65536, 0, -1, "127.0.0.1", 9002, true);
        RouterRequestUdpInitialize request = new RouterRequestUdpInitialize();
        request.deserialize(new HeapMessage(messageBuilder.getMessage(), messageBuilder.getLength()));
        assertEquals("", request.address);
        assertEquals(9001, request.port);
        assertEquals(65536, request.rxBufferSize);
        assertEquals(-1, request.ttl);
        assertEquals("127.0.0.1", request.multicastGroup);
        assertEquals(9002, request.groupPort);
        assertEquals(true, request.isReceiver);
    }

    @Test
    public void headerFieldsAndSequenceNumbers() {
        byte header = 0;
        header = SbdV1.Start.sourceMachine.set(header, 3);
        header = SbdV1.Start.initialDatagram.set(header, 1);
        header = SbdV1.Start.retransmission.set(header, 1);
        header = SbdV1.Start.version.set(header, 1);
        // Reading the version through the SbdV0 field gives the same value, so both versions keep
        // the version bits in one place.
        assertEquals(1, SbdV0.Start.version.getShifted(header));
        assertEquals(3, SbdV1.Start.sourceMachine.getShifted(header));
        assertEquals(0, SbdV1.Start.noCriticalData.getUnshifted(header));
        assertEquals(0, SbdV1.Start.mpuPaddedFormat.getUnshifted(header));
        // version 0 leaves the retransmission bit free
        byte header0 = SbdV0.Start.noCriticalData.set(SbdV0.Start.mpuPaddedFormat.set((byte)0, 1), 1);
        // Version 0's noCriticalData and mpuPaddedFormat bits do not overlap version 1's
        // retransmission bit.
        assertEquals(0, SbdV1.Start.retransmission.getUnshifted(header0));
        // Setting the retransmission bit leaves the version at 0, so that bit does not collide
        // with the version field either.
        assertEquals(0, SbdV0.Start.version.getShifted(SbdV1.Start.retransmission.set(header0, 1)));

        // Version 0 wraps 0xFFFF to 0, and version 1 wraps 0xFFFFFF to 0.
        assertEquals(0, SbdV0.getNextSequenceNumber(0xFFFF));
        assertEquals(0, SbdV1.getNextSequenceNumber(0xFFFFFF));
        // Going from 0xFFFF to 1 takes two steps, 0xFFFF to 0 and 0 to 1.
        assertEquals(2, SbdV0.getSequenceNumberGap(0xFFFF, 1));
        assertEquals(2, SbdV1.getSequenceNumberGap(0xFFFFFF, 1));
        // Going backwards from 1 to 0 counts as 0xFFFFFF forward steps modulo 2^24.
        assertEquals(0xFFFFFF, SbdV1.getSequenceNumberGap(1, 0));
        // 0xFFFFFE + 3 = 0x1000001, which is 1 modulo 2^24.
        assertEquals(1, SbdV1.getIncrementedSequenceNumber(0xFFFFFE, 3));
    }

    @Test
    public void retransmitRequestRoundTrips() throws MiddlewareException {
        List<SequenceNumberRange> ranges = new ArrayList<SequenceNumberRange>();
        SequenceNumberRange range = new SequenceNumberRange();
        // This range crosses the 24-bit wrap, and both ends must survive the round trip unchanged.
        range.first = 0xFFFFFE;
        range.second = 2;
        ranges.add(range);
        MessageBuilder messageBuilder = new MessageBuilder();
        SbdRetransmitRequest.serialize(messageBuilder, ranges);

        SbdBackChannelMessage header = new SbdBackChannelMessage();
        // The same bytes are read twice; the header view only needs the message type to pick the
        // request kind.
        header.deserialize(new MessageValidator(messageBuilder.getMessage(), messageBuilder.getLength()));
        assertEquals(MiddlewareMessageTypes.UDP_MESSAGE_RETRANSMIT, header.messageType);
        SbdRetransmitRequest request = new SbdRetransmitRequest();
        request.deserialize(new MessageValidator(messageBuilder.getMessage(), messageBuilder.getLength()));
        assertEquals(1, request.sequenceNumberRangeList.size());
        assertEquals(0xFFFFFE, request.sequenceNumberRangeList.get(0).first);
        assertEquals(2, request.sequenceNumberRangeList.get(0).second);
    }
}
