package com.ralnotro.middleware.service;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MiddlewareException;

/**
 * RouterRequestSyn is a placeholder for a Client SYN serializable type (syn when connecting to the router from a client)
 */
public class RouterRequestSyn
{
    /**
     * The current version (up to 0xff)
     */
    public final static byte currentVersion = 2;
    
    /**
     * The source end point id of last connected client circuit
     */
    public int endPointId;
    
    /**
     * The source port id of last connected client circuit
     */
    public int portId;
    
    /**
     * The path to a subscribable service.  Used in the event that the subscriber already connected and needs to pick up a new service
     */
    public String path = "";

    /**
     * Serialization
     * 
     * @param messageBuilder
     *            Builder object to append serialization parts into
     * @throws
     *            MiddlewareException in case of serialization error
     */
    void serialize(MessageBuilder messageBuilder) throws MiddlewareException
    {
        // version
        messageBuilder.appendUByte(currentVersion);

        // last or null port
        messageBuilder.appendUShort((char)endPointId, MessageHandler.Endian.ENDIAN_LITTLE);
        // Casting to char keeps only the low 16 bits, so ids above 65535 wrap. For example, 65537
        // is written as 1.
        messageBuilder.appendUShort((char)portId, MessageHandler.Endian.ENDIAN_LITTLE);

        // and path
        messageBuilder.appendString(path);

        // empty 16-byte identifier
        byte[] uid = new byte[16];
        // Sixteen zero bytes fill the identifier slot, so the message layout stays fixed in size
        // after the path.
        messageBuilder.appendBytes(uid, 0, uid.length);
    }

}
