/*
 * Writes and skips the header that starts the monitor messages: a version byte (currently 7), a
 * system name and the local host name. The host name is looked up once when the class loads, and
 * it is an empty string if the lookup fails. Reading checks and discards all three fields without
 * comparing the version.
 */
package com.ralnotro.middleware.monitor;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Message {
    public static void serialize(MessageBuilder messageBuilder,
            String systemName) throws MiddlewareException {
        messageBuilder.appendUByte(CURRENT_VERSION);
        messageBuilder.appendString(systemName);
        messageBuilder.appendString(hostName);
    }

    public static void deserialize(MessageValidator messageValidator) throws MiddlewareException {
        messageValidator.validateUnsignedBinaryIntegralByte();
        messageValidator.validateString();
        messageValidator.validateString();
    }

    final static byte CURRENT_VERSION = 7;
    private static String hostName="";
    static {
        try {
            InetAddress localMachine = InetAddress.getLocalHost();
            hostName=localMachine.getHostName();
        } catch (UnknownHostException e) {
            hostName = "";
        }
    }
}
