/*
 * Writes and reads the monitor statistics message: the common monitor header, then the endpoint's
 * statistics, then the ping time as an unsigned little-endian integer of milliseconds.
 * Serialization and deserialization must keep this field order. Reading returns the ping time
 * through a one-element array, converted back to seconds, so precision below one millisecond is
 * lost: 0.0204 s is written as 20 and read back as 0.02.
 */
package com.ralnotro.middleware.monitor;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.activbase.MiddlewareMessageTypes;
import com.ralnotro.middleware.system.EndPoint;
import com.ralnotro.middleware.system.EndPointStats;

public class EndPointStatsMessage extends Message {
    public static void serialize(
        MessageBuilder messageBuilder, EndPoint endPoint,
        EndPointStats endPointStats, double pingTime) throws MiddlewareException {
        String systemName = "";

        Message.serialize(messageBuilder, systemName);
        endPointStats.serialize(messageBuilder, endPoint);
        messageBuilder.appendUInt((long)(1000*pingTime), MessageHandler.Endian.ENDIAN_LITTLE);
    }

    public static void deserialize(MessageValidator messageValidator,
            EndPointStats endPointStats, double[] pingTime) throws MiddlewareException {
        Message.deserialize(messageValidator);
        endPointStats.deserialize(messageValidator);
        pingTime[0]= messageValidator.validateUnsignedBinaryIntegralInt(MessageHandler.Endian.ENDIAN_LITTLE);
        pingTime[0]/=1000;
    }

    public final static char MESSAGE_TYPE = MiddlewareMessageTypes.MONITOR_MESSAGE_ENDPOINT_STATS;
}
